/*
 * Shows either one image or a swipeable list of images in a PopupWindow. The popup is centered and
 * as wide as the display minus 50 pixels. While it is open, the activity behind it is dimmed. From
 * API 18 this is done with a black drawable on the decor view's overlay, which the dismiss
 * listener removes. On older versions the popup window's own dim-behind flag is used. The list
 * version pairs a ViewPager2 with one dot per page and keeps the selected page's dot marked.
 * context must be an Activity, since both show methods cast it to one.
 */
package app.belvira.leather.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import app.belvira.leather.R;
import app.belvira.leather.adapter.ImageSliderAdapter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class ImageDialog {


    Context context;

    /**
     * These are fields so the page callback created in showImageList can read them. Each call to
     * showImageList replaces them.
     */
    private int dotCount;
    private ImageView[] dots;

    /**
     * clear removes every drawable in the overlay, not only the dim layer.
     */
    public static void clearOverlay(ViewGroup container) {
        ViewGroupOverlay overlay = container.getOverlay();
        overlay.clear();
    }

    public static void dimBackground(ViewGroup container, float dim) {
        @SuppressLint("ResourceType") Drawable dimDrawable = new ColorDrawable(Color.BLACK);
        dimDrawable.setBounds(0, 0, container.getWidth(), container.getHeight());
        // Alpha is 255 times dim, truncated to an int: 0.7 gives 178. The bounds are fixed to the
        // container's size at the moment of the call.
        dimDrawable.setAlpha((int) (0xff * dim));

        ViewGroupOverlay overlay = container.getOverlay();
        overlay.add(dimDrawable);
    }


    public ImageDialog(Context context) {
        this.context = context;
    }

    @SuppressLint("SetTextI18n")
    public void showImage(String img) {


        LayoutInflater layoutInflater
                = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, because setContentView makes the PopupWindow its parent.
        @SuppressLint("InflateParams") View popUpView = layoutInflater.inflate(R.layout.show_image_dialog, null);

        ImageView img_view = popUpView.findViewById(R.id.img);

        final PopupWindow popup = new PopupWindow(context);

        Animation animScale = AnimationUtils.loadAnimation(context, R.anim.scale_in);
        animScale.setDuration(250);
        popUpView.startAnimation(animScale);

        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // The width is in raw pixels, not dp. For example, a display 1080 pixels wide gives a
        // popup 1030 pixels wide.
        popup.setWidth(width - 50);

        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable lets the popup receive the back key. Outside touch, together with a
        // background drawable (even a transparent one), lets a tap outside the popup dismiss it.
        popup.setFocusable(true);
        popup.setContentView(popUpView);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);

        popup.showAtLocation(popUpView, Gravity.CENTER, 0, 0);

        // ViewGroupOverlay exists from API 18. Below that, the popup's container window gets
        // FLAG_DIM_BEHIND with a dimAmount of 0.7.
        if (android.os.Build.VERSION.SDK_INT >= 18) {
            dimBackground((ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView(), 0.7f);
        } else {
            // The content view's parent is the popup's container, whose layout params are the
            // window's params. updateViewLayout applies the changed flag and amount to that
            // window.
            View container = (View) popup.getContentView().getParent();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            p.dimAmount = 0.7f;
            wm.updateViewLayout(container, p);
        }

        // noimageicon is shown while the image loads and stays if loading fails.
        Glide.with(context)
                .load(img)
                .placeholder(R.drawable.noimageicon).error(
                R.drawable.noimageicon).into(
                img_view);

        // Only the overlay path needs undoing here, because on older versions the dim-behind flag
        // belongs to the popup window and goes away with it.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (android.os.Build.VERSION.SDK_INT >= 18) {
                    clearOverlay((ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView());
                }
            }
        });

    }

    @SuppressLint("SetTextI18n")
    public void showImageList(ArrayList<String> imageUrls, int item) {

        LayoutInflater layoutInflater
                = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, because setContentView attaches it to the popup.
        @SuppressLint("InflateParams") View popUpView = layoutInflater.inflate(R.layout.show_image_list_dialog, null);

        ViewPager2 viewPager2 = popUpView.findViewById(R.id.viewPager);
        LinearLayout sliderDotspanel = popUpView.findViewById(R.id.SliderDots);
        LinearLayout closeLL = popUpView.findViewById(R.id.close);

        final PopupWindow popup = new PopupWindow(context);

        Animation animScale = AnimationUtils.loadAnimation(context, R.anim.scale_in);
        animScale.setDuration(250);
        popUpView.startAnimation(animScale);

        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        popup.setWidth(width - 50);

        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setContentView(popUpView);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);

        popup.showAtLocation(popUpView, Gravity.CENTER, 0, 0);

        if (android.os.Build.VERSION.SDK_INT >= 18) {
            dimBackground((ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView(), 0.7f);
        } else {
            View container = (View) popup.getContentView().getParent();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            p.dimAmount = 0.7f;
            wm.updateViewLayout(container, p);
        }

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (android.os.Build.VERSION.SDK_INT >= 18) {
                    clearOverlay((ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView());
                }
            }
        });

        ImageSliderAdapter mAdapter = new ImageSliderAdapter(context, imageUrls, "");
        viewPager2.setAdapter(mAdapter);
        // item is the index of the page to open on and also the dot to mark first, so it must be
        // between 0 and the list size minus 1. Otherwise dots[item] throws.
        viewPager2.setCurrentItem(item);

        // There is one dot per adapter item. An empty list gives an empty array, and dots[item]
        // then throws.
        dotCount = mAdapter.getItemCount();
        dots = new ImageView[dotCount];


        for (int i = 0; i < dotCount; i++) {

            dots[i] = new ImageView(context);
            dots[i].setImageDrawable(ContextCompat.getDrawable(context, R.drawable.non_active_dot));

            @SuppressLint("WrongConstant") LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Margins are 8 raw pixels on each side, so dots sit 16 pixels apart.
            params.setMargins(8, 0, 8, 0);

            sliderDotspanel.addView(dots[i], params);

        }

        // The page callback is registered after setCurrentItem, so it never sees the starting
        // page; this line marks that dot directly.
        dots[item].setImageDrawable(ContextCompat.getDrawable(context, R.drawable.active_dot));

        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(final int state) {

                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int pos) {
                super.onPageSelected(pos);

                // Every dot is reset before the selected one is marked, so exactly one dot is
                // active after each page change.
                for (int i = 0; i < dotCount; i++) {
                    dots[i].setImageDrawable(ContextCompat.getDrawable(context, R.drawable.non_active_dot));
                }
                dots[pos].setImageDrawable(ContextCompat.getDrawable(context, R.drawable.active_dot));
            }
        });
        // Besides an outside tap or the back key, the close row is the only way to dismiss this
        // popup. Dismissing it also runs the listener that clears the overlay.
        closeLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });
    }
}
