/*
 * Runs a self-reposting Runnable on a main-thread Handler: each run advances the pager one page
 * with smooth scrolling and schedules the next run four seconds later. startAutoScroll starts the
 * chain, and the chain ends when a run finds the pager detached.
 */
package app.belvira.leather.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import app.belvira.leather.model.OrderReference;

/**
 * Moves a banner pager on by one page every few seconds. It does nothing for an empty list, skips
 * turns while the pager is hidden, and stops for good once the pager is detached from its window.
 */
public class AutoSlider {

    private static final long INTERVAL_MILLIS = 4000;

    private final ViewPager pager;
    private final ArrayList<OrderReference> items;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable slide = new Runnable() {
        @Override
        public void run() {
            if (!pager.isAttachedToWindow()) {
                // Returning without reposting ends the chain; only another startAutoScroll call
                // starts it again.
                return;
            }
            if (pager.getVisibility() == View.VISIBLE && pager.getAdapter() != null) {
                // ViewPager clamps an index past its last page, so at the last page the pager
                // stays where it is.
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public AutoSlider(Context context, ViewPager pager, ArrayList<OrderReference> items) {
        this.pager = pager;
        this.items = items;
    }

    public void startAutoScroll() {
        if (items.isEmpty()) {
            return;
        }
        // Removing any pending run first keeps a second call from starting a second chain, which
        // would double the pace.
        handler.removeCallbacks(slide);
        handler.postDelayed(slide, INTERVAL_MILLIS);
    }
}
