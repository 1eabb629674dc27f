/*
 * onClick passes a click on to onSafeClick only for the first click, or when at least
 * MIN_INTERVAL_MILLIS have passed since the last click passed on. Dropped clicks do not restart
 * the interval.
 */
package app.belvira.leather.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores clicks coming within a second of the last one it passed on.
 */
public abstract class SafeClickListener implements View.OnClickListener {

    private static final long MIN_INTERVAL_MILLIS = 1000;

    private long lastClickTime;
    private boolean clicked;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // With clicks at 0, 600 and 1100 ms, the second is dropped and the third goes through,
        // because 1100 ms have passed since the first.
        if (clicked && now - lastClickTime < MIN_INTERVAL_MILLIS) {
            return;
        }
        clicked = true;
        lastClickTime = now;
        onSafeClick(v);
    }

    public abstract void onSafeClick(View v);
}
