/*
 * Shows a list of image URLs full screen in a ViewPager2 with a count-down counter, and restores
 * the host's layout when its view is destroyed. onCreateView reads the URL list, hides the host's
 * menu bar, switches to landscape and fullscreen, builds the pager and registers for back presses.
 * Every way out goes through closeScreen. onDestroyView then also calls attachToMenu on a
 * ProductDetailFragment found in nav_frame.
 */
package app.belvira.leather.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.adapter.ImageSliderAdapter;
import app.belvira.leather.callback.OrderActionListener;
import app.belvira.leather.utils.FragmentNavigator;

import java.util.ArrayList;
import java.util.Set;

/**
 * Full-screen, landscape pager over the image URLs passed in "full_screen_imageurl_list".
 * onCreateView hides the menu bar and sets the fullscreen flag. onDestroyView() puts both back and returns to
 * portrait.
 */
public class FullscreenImageFragment extends Fragment implements OrderActionListener {

    private ImageView backImage, exitImage;
    private FragmentNavigator navigator;
    private ArrayList<String> imageUrls;
    private ViewPager2 viewPager;
    private TextView imageCountText, imageCounterText;
    /**
     * menuLayout belongs to the host activity's layout, not to this fragment's view.
     */
    private RelativeLayout imageCountLayout, menuLayout;

    /**
     * Clears the host's back-press handler before removeFragment(this). The back icon, the exit icon
     * and a back press all come here.
     */
    private void closeScreen() {
        clearMenuListener();
        navigator.removeFragment(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // menuLayout is assigned in onCreateView, which this method therefore relies on having
        // run.
        if (menuLayout.getVisibility() == View.GONE) {
            menuLayout.setVisibility(View.VISIBLE);
        }
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Looks up the fragment in R.id.nav_frame and calls attachToMenu only when it is a
        // ProductDetailFragment.
        Fragment f = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.nav_frame);
        if (f instanceof ProductDetailFragment) {
            ((ProductDetailFragment) f).attachToMenu();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_fullscreen_image, container, false);

        backImage = rootView.findViewById(R.id.back_img);
        exitImage = rootView.findViewById(R.id.exit_fullscreen_img);
        viewPager = rootView.findViewById(R.id.viewPager);
        imageCountText = rootView.findViewById(R.id.image_count_tv);
        imageCounterText = rootView.findViewById(R.id.image_counter_tv);
        imageCountLayout = rootView.findViewById(R.id.image_count_rl);
        menuLayout = getActivity().findViewById(R.id.relativeLayout_menu);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        if (menuLayout.getVisibility() == View.VISIBLE) {
            menuLayout.setVisibility(View.GONE);
        }
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        navigator = new FragmentNavigator(getContext());

        imageUrls = new ArrayList<>();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Only the "full_screen_imageurl_list" key is read. Without it the list stays empty,
            // both counters show 0 and the count row is hidden.
            Set<String> keys = this.getArguments().keySet();
            for (String key : keys) {
                switch (key) {
                    case "full_screen_imageurl_list":
                        imageUrls = bundle.getStringArrayList(key);
                        break;
                }
            }
        }

        int imageCount = imageUrls.size();
        imageCountText.setText(String.valueOf(imageCount));
        imageCounterText.setText(String.valueOf(imageCount));

        // The count row is shown only for two or more images.
        if (imageUrls.size() > 1) {
            imageCountLayout.setVisibility(View.VISIBLE);
        } else {
            imageCountLayout.setVisibility(View.GONE);
        }

        ImageSliderAdapter adapter = new ImageSliderAdapter(getContext(), imageUrls, "");
        viewPager.setAdapter(adapter);
        // A limit equal to the image count keeps every page built, so swiping back does not reload
        // an image. The pager takes no limit of 0, so without images it keeps its default.
        if (imageCount > 0) viewPager.setOffscreenPageLimit(imageCount);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Counts down. With 5 images, page 0 shows 5 and the last page (position 4) shows
                // 1, matching the initial value set above.
                imageCounterText.setText(String.valueOf(imageCount - position));
            }
        });


        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeScreen();
            }
        });

        exitImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeScreen();
            }
        });

        // Registers this fragment as the back-press handler, so a back press runs closeScreen.
        setMenuListener();

        return rootView;
    }


    @Override
    public void onBackPressed() {
        closeScreen();
    }

    public void clearMenuListener() {
        // Casts the host to MenuActivity, so this fragment must be hosted by one or the cast
        // throws ClassCastException.
        MenuActivity menuActivity = (MenuActivity) getActivity();
        menuActivity.setBackPressHandler(null);
    }

    public void setMenuListener() {
        MenuActivity menuActivity = (MenuActivity) getActivity();
        menuActivity.setBackPressHandler(this);
    }
}
