/*
 * Lets the user pick one of three layouts, "list", "grid" or "slide", from a centered PopupWindow
 * and reports the choice. show marks the type passed in with a check image and dims the activity
 * behind the popup until it is dismissed. Tapping a row dismisses the popup and then calls
 * onTypeSelected with that row's fixed string. setListener must be called before any row is
 * tapped, because the row handlers call the listener without a null check. context must be an
 * Activity, since show casts it to one.
 */
package app.belvira.leather.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import app.belvira.leather.R;

public class ViewTypeDialog {


    private Context context;

    OnTypeSelectedListener listener;

    /**
     * clear removes every drawable in the overlay, including any that other code added to the same
     * decor view.
     */
    public static void clearOverlay(ViewGroup container) {
        ViewGroupOverlay overlay = container.getOverlay();
        overlay.clear();
    }

    /**
     * The drawable is opaque black. Alpha is 255 * dim, so 0.7 gives 178. Bounds are
     * fixed to the container's size at call time.
     */
    public static void dimBackground(ViewGroup container, float dim) {
        @SuppressLint("ResourceType") Drawable dimDrawable = new ColorDrawable(Color.BLACK);
        dimDrawable.setBounds(0, 0, container.getWidth(), container.getHeight());
        dimDrawable.setAlpha((int) (0xff * dim));

        ViewGroupOverlay overlay = container.getOverlay();
        overlay.add(dimDrawable);
    }

    /**
     * Receives only "list", "grid" or "slide", the strings passed by the three row handlers.
     */
    public interface OnTypeSelectedListener {
        void onTypeSelected(String type);
    }

    public void setListener(OnTypeSelectedListener listener) {
        this.listener = listener;
    }

    public ViewTypeDialog(Context context) {
        this.context = context;
    }

    /**
     * type only decides which check image is visible. Any other value, such as "table", falls to
     * the default and marks list. A null type throws NullPointerException at the switch.
     */
    public void show(String type) {

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, because setContentView attaches it to the popup.
        @SuppressLint("InflateParams") View popUpView = layoutInflater.inflate(R.layout.show_type_dialog, null);

        RelativeLayout list_view_rl = popUpView.findViewById(R.id.list_view_rl);
        RelativeLayout grid_view_rl = popUpView.findViewById(R.id.grid_view_rl);
        RelativeLayout slide_view_rl = popUpView.findViewById(R.id.slide_view_rl);

        ImageView list_check_img = popUpView.findViewById(R.id.list_check_img);
        ImageView grid_check_img = popUpView.findViewById(R.id.grid_check_img);
        ImageView slide_check_img = popUpView.findViewById(R.id.slide_check_img);

        Animation animScale = AnimationUtils.loadAnimation(context, R.anim.scale_in);
        animScale.setDuration(250);
        // The scale-in animation runs for 250 ms, replacing the duration set in the animation
        // resource.
        popUpView.startAnimation(animScale);
        final PopupWindow popup = new PopupWindow(context);

        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // The width is the display width minus 50 raw pixels. For example, a display 720 pixels
        // wide gives a popup 670 pixels wide.
        popup.setWidth(width - 50);

        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focus, outside touch and a background drawable let the back key or a tap outside close
        // the popup. That path also runs the dismiss listener, but reports no type.
        popup.setFocusable(true);
        popup.setContentView(popUpView);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);

        popup.showAtLocation(popUpView, Gravity.CENTER, 0, 0);

        // From JELLY_BEAN_MR2 (API 18), dimming is a black overlay at alpha 178, which is 0.7 of
        // 255. Below that, the popup's container window is given FLAG_DIM_BEHIND with a dimAmount
        // of 0.7.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            dimBackground((ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView(), 0.7f);
        } else {
            View container = (View) popup.getContentView().getParent();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            p.dimAmount = 0.7f;
            wm.updateViewLayout(container, p);
        }

        // Runs on every dismissal, whether from a row tap, the back key or an outside tap, so the
        // overlay is removed each time.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    clearOverlay((ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView());
                }
            }
        });

        // In every case exactly one check image is VISIBLE and the other two are GONE.
        switch (type){
            case "list":
                list_check_img.setVisibility(View.VISIBLE);
                grid_check_img.setVisibility(View.GONE);
                slide_check_img.setVisibility(View.GONE);
                break;
            case "grid":
                list_check_img.setVisibility(View.GONE);
                grid_check_img.setVisibility(View.VISIBLE);
                slide_check_img.setVisibility(View.GONE);
                break;
            case "slide":
                list_check_img.setVisibility(View.GONE);
                grid_check_img.setVisibility(View.GONE);
                slide_check_img.setVisibility(View.VISIBLE);
                break;
            // Unknown values fall back to the same state as "list".
            default:
                list_check_img.setVisibility(View.VISIBLE);
                grid_check_img.setVisibility(View.GONE);
                slide_check_img.setVisibility(View.GONE);
                break;

        }

        list_view_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each row reports its own fixed string whatever type was passed to show, so
                // picking the layout already marked reports it again.
                popup.dismiss();
                listener.onTypeSelected("list");

            }
        });

        grid_view_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                listener.onTypeSelected("grid");
            }
        });

        slide_view_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                listener.onTypeSelected("slide");
            }
        });
    }
}
