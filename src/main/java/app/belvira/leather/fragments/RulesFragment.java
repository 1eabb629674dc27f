/*
 * Shows a rules page with a fixed title and two links that open URLs taken from string resources
 * through NetworkHelper. While it is shown it is MenuActivity's back-press handler. Both the
 * system back key and the bar's back button therefore reach goBack, which unregisters it and
 * removes the fragment.
 */
package app.belvira.leather.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.callback.OrderActionListener;
import app.belvira.leather.utils.FragmentNavigator;
import app.belvira.leather.utils.NetworkHelper;

public class RulesFragment extends Fragment implements OrderActionListener {
    private TextView titleText, privacyLink, ugcLink;
    private LinearLayout backButton;
    private FragmentNavigator fragmentNavigator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rule, container, false);
        titleText = rootView.findViewById(R.id.name_bar);
        backButton = rootView.findViewById(R.id.actionbar_back_btn);
        privacyLink = rootView.findViewById(R.id.privacy_policy_link_tv);
        ugcLink = rootView.findViewById(R.id.UGC_link_tv);

        fragmentNavigator = new FragmentNavigator(getContext());
        OtherFragment otherFragment = new OtherFragment();

        titleText.setText(getResources().getString(R.string.privacy_policy_rules));

        privacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new NetworkHelper and opens the privacy_policy_url resource;
                // the UGC link does the same with UGC_url.
                new NetworkHelper(getContext()).openUrl(getResources().getString(R.string.privacy_policy_url));
            }
        });

        ugcLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new NetworkHelper(getContext()).openUrl(getResources().getString(R.string.UGC_url));
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });



        // Requires MenuActivity as the host; from here on, back presses call onBackPressed below.
        MenuActivity mainActivity = (MenuActivity) getActivity();
        mainActivity.setBackPressHandler(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * The handler is cleared before removal, so later back presses are not routed to a removed
     * fragment.
     */
    private void goBack() {
        MenuActivity mainActivity = (MenuActivity) getActivity();
        mainActivity.setBackPressHandler(null);

        fragmentNavigator.removeFragment(this);

    }
}
