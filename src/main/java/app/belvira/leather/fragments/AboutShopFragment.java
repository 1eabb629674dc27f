/*
 * Shows the shop's "about" text from the fragment arguments and takes over back presses while it
 * is on screen. onCreateView registers this fragment with MenuActivity as the back-press handler.
 * onBackPressed clears that handler and removes the fragment through FragmentNavigator.
 * onDestroyView then hands back presses to a SupportFragment if one sits in the navigation frame.
 */
package app.belvira.leather.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.callback.OrderActionListener;
import app.belvira.leather.utils.FragmentNavigator;

public class AboutShopFragment extends Fragment implements OrderActionListener {
    FragmentNavigator fragmentNavigator;

    TextView aboutTextView;
    private String aboutShopText;

    @Override
    public void onDestroyView() {
        // Lets the fragment currently shown in the navigation frame take back presses again.
        Fragment fragment = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.nav_frame);
        if (fragment instanceof SupportFragment) {
            ((SupportFragment) fragment).attachMenuListener();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_shop, container, false);

        aboutTextView = view.findViewById(R.id.about_shop_tv);
        // Starts empty so the view shows no text when there are no arguments; a Bundle that lacks
        // the "about_shop" key yields null instead.
        aboutShopText = "";
        Bundle args = getArguments();
        if (args != null) {
            aboutShopText = args.getString("about_shop");
        }
        aboutTextView.setText(aboutShopText);

        // onBackPressed uses this navigator to remove the fragment, so it must be created before
        // the fragment is registered as the handler on the next line.
        fragmentNavigator = new FragmentNavigator(getContext());
        ((MenuActivity) getActivity()).setBackPressHandler(this);
        return view;
    }

    @Override
    public void onBackPressed() {
        ((MenuActivity) getActivity()).setBackPressHandler(null);
        fragmentNavigator.removeFragment(this);
    }
}
