/*
 * Plays a product video in a VideoView. The video comes either from a URL passed in the arguments,
 * when page is "shop", or from a URL looked up by product id through a POST request. While shown,
 * the fragment hides the host activity's menu bar and acts as its back handler. Closing first
 * leaves full screen if it is on, and otherwise restores the bar and removes the fragment.
 * setupPlayer starts playback once prepared and builds the controller when the video size is
 * known. onDestroyView hands control back to the product fragment left in nav_frame.
 */
package app.belvira.leather.fragments;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.belvira.leather.R;
import app.belvira.leather.base.MainApplication;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.callback.OrderActionListener;
import app.belvira.leather.utils.FragmentNavigator;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoFragment extends Fragment implements OrderActionListener {

    private VideoView videoView;
    private RelativeLayout progressBarRl, menuRl, barRl;
    private View connectionBlock;
    private LinearLayout nothingLayout, closeBtnLl;
    private TextView nameBar;
    private Button tryAgainBtn;
    private FrameLayout videoFl;
    private ImageView fullScreenIv;
    private FragmentNavigator fragmentNavigator;
    /**
     * Set to false in onCreateView before any listener can read it. It is flipped by the
     * full-screen icon, by handleClose and by the controller's back key, which all keep it in step
     * with orientation, window flag and icon.
     */
    private Boolean fullScreen;
    /**
     * page decides the source: "shop" plays videoUrl from the arguments directly, and any other
     * value triggers loadVideoStatus.
     */
    private String productId, productName, videoUrl, page;

    private MediaController mediaController;

    private String videoStatusUrl = "https://api.store.example/sample/getVideoStatus.php";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_view, container, false);

        videoView = view.findViewById(R.id.videoview);
        progressBarRl = view.findViewById(R.id.progressBar_rl);
        connectionBlock = view.findViewById(R.id.connection_block);
        nothingLayout = view.findViewById(R.id.nothing_layout);
        closeBtnLl = view.findViewById(R.id.actionbar_close_btn);
        nameBar = view.findViewById(R.id.name_bar);
        tryAgainBtn = view.findViewById(R.id.try_again_btn);
        videoFl = view.findViewById(R.id.video_fl);
        fullScreenIv = view.findViewById(R.id.full_screen_iv);
        barRl = view.findViewById(R.id.bar);

        // Toolbar In Activity
        menuRl = getActivity().findViewById(R.id.relativeLayout_menu);
        if (menuRl.getVisibility() == View.VISIBLE)
            menuRl.setVisibility(View.GONE);

        progressBarRl.setVisibility(View.VISIBLE);
        nameBar.setText("");
        fragmentNavigator = new FragmentNavigator(getContext());
        fullScreen = false;
        productId = "";
        productName = "";
        videoUrl = "";
        page = "";

        // Retrieving arguments from bundle
        Bundle mArgs = getArguments();
        if (mArgs != null) {
            // Keys other than the five listed are ignored. Both "product_name" and "store_name"
            // write productName, so if both are present, whichever key the loop reaches last wins.
            for (String key : getArguments().keySet()) {
                switch (key) {
                    case "product_id":
                        productId = mArgs.getString(key);
                        break;
                    case "product_name":
                        productName = mArgs.getString(key);
                        break;
                    case "video_url":
                        videoUrl = mArgs.getString(key);
                        break;
                    case "store_name":
                        productName = mArgs.getString(key);
                        break;
                    case "page":
                        page = mArgs.getString(key);
                        break;
                }
            }
        }
        nameBar.setText(productName);

        closeBtnLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleClose();
            }
        });
        fullScreenIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!fullScreen) {
                    barRl.setVisibility(View.GONE);
                    // Entering full screen hides the in-layout bar, forces landscape, sets the
                    // window's FLAG_FULLSCREEN and swaps the icon. The else branch undoes each of
                    // these steps.
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    fullScreen = true;
                    fullScreenIv.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_fullscreen_exit_24));
                }
                else {
                    barRl.setVisibility(View.VISIBLE);
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    fullScreen = false;
                    fullScreenIv.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_fullscreen_24));
                }
            }
        });
        tryAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shop path sends no request, so retrying only makes sense for a lookup by
                // product id.
                if (!page.equals("shop"))
                    loadVideoStatus(productId);
            }
        });
        if (page.equals("shop")) {
            // An empty URL skips the player and shows the empty-state layout instead.
            if (!videoUrl.equals("")) {
                videoView.setVideoURI(Uri.parse(videoUrl));
                videoView.requestFocus();
                setupPlayer();
            }
            else {
                progressBarRl.setVisibility(View.GONE);
                nothingLayout.setVisibility(View.VISIBLE);
            }
        }
        else {
            loadVideoStatus(productId);
        }

        // Registered after setup so the activity's back press reaches onBackPressed and then
        // handleClose.
        attachMenuListener();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Runs after this view is gone, so findFragmentById returns the fragment that now occupies
        // nav_frame. The matching product fragment is then asked to take over the menu again.
        Fragment fragment = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.nav_frame);
        if (fragment instanceof ProductDetailFragment) {
            ((ProductDetailFragment) fragment).attachToMenu();
        }
        else if (fragment instanceof ProductListFragment) {
            ((ProductListFragment) fragment).updateToolbarListener();
        }
    }

    @Override
    public void onBackPressed() {
        handleClose();
    }

    /**
     * Closing takes two steps: with full screen on, the first back press or close tap only
     * restores portrait and the bar, and a second press removes the fragment.
     */
    private void handleClose() {
        if (fullScreen) {
            barRl.setVisibility(View.VISIBLE);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            fullScreen = false;
            fullScreenIv.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_fullscreen_24));
        }
        else {
            // Showing action bar in host activity
            if (menuRl.getVisibility() == View.GONE)
                menuRl.setVisibility(View.VISIBLE);
            ((MenuActivity) getActivity()).setBackPressHandler(null);
            // The handler is cleared before removal, so back presses are no longer routed to this
            // fragment.
            fragmentNavigator.removeFragment(this);
        }
    }

    private void setupPlayer() {
        progressBarRl.setVisibility(View.VISIBLE);
        // Playback starts as soon as the media is prepared. The loading overlay stays until the
        // first size callback, when frames can be shown.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        progressBarRl.setVisibility(View.GONE);
                        // A fresh controller is built and attached to the VideoView on each
                        // size-change callback, replacing the previous one.
                        mediaController = new MediaController(getContext()) {
                            @Override
                            public boolean dispatchKeyEvent(KeyEvent event) {
                                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                    super.hide();
                                    attachMenuListener();
                                    if (!fullScreen) {
                                        handleClose();
                                    }
                                    else {
                                        // Closing full screen
                                        barRl.setVisibility(View.VISIBLE);
                                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                        fullScreen = false;
                                        fullScreenIv.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_fullscreen_24));
                                    }
                                }
                                return true;
                            }
                        };
                        // The controller is anchored to the video container, so it is laid out
                        // over the video area rather than the whole window.
                        mediaController.setAnchorView(videoFl);
                        mediaController.setPadding(0, 50, 0, 0); // For position of controller
                        mediaController.setMediaPlayer(videoView);
                        videoView.setMediaController(mediaController);

                        mp.start();
                        mediaController.show();
                    }
                });
            }
        });
        // Returning true marks the error as handled, so VideoView skips its own error handling and
        // the empty-state layout is shown instead.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                progressBarRl.setVisibility(View.GONE);
                nothingLayout.setVisibility(View.VISIBLE);
                return true;
            }
        });
    }

    public void loadVideoStatus(final String productId) {
        // Both message layouts are cleared first, so a retry from the try-again button starts from
        // the loading state.
        connectionBlock.setVisibility(View.GONE);
        nothingLayout.setVisibility(View.GONE);
        progressBarRl.setVisibility(View.VISIBLE);

        StringRequest strReq = new StringRequest(Request.Method.POST, videoStatusUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);

                    String videoStatus = result.getString("m_status");
                    // "exist-video" plays m_video_url, or shows the empty state if that URL is
                    // blank. "dont-exist-video" shows the empty state.
                    if (videoStatus.equals("exist-video")) {
                        videoUrl = result.getString("m_video_url");
                        if (!videoUrl.equals("")) {
                            videoView.setVideoURI(Uri.parse(videoUrl));
                            videoView.requestFocus();
                            setupPlayer();
                        }
                        else {
                            progressBarRl.setVisibility(View.GONE);
                            nothingLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    else if (videoStatus.equals("dont-exist-video")) {
                        progressBarRl.setVisibility(View.GONE);
                        nothingLayout.setVisibility(View.VISIBLE);
                    }
                }
                catch (JSONException e) { // JSON error
                    progressBarRl.setVisibility(View.GONE);
                    connectionBlock.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBarRl.setVisibility(View.GONE);
                connectionBlock.setVisibility(View.VISIBLE);
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("product_id", productId);
                return params;
            }
        };

        // Same policy as elsewhere: a 20000 ms timeout and one retry with multiplier 1, so up to
        // about 40 s before the error listener runs.
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
        strReq.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(strReq);
    }

    /**
     * The cast throws ClassCastException unless getActivity() returns a MenuActivity. Also called from the
     * controller's back handling to register this fragment again.
     */
    public void attachMenuListener() {
        // Define the listener of the interface type
        ((MenuActivity) getActivity()).setBackPressHandler(this);
    }

}
