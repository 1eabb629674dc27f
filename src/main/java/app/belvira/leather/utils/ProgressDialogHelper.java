/*
 * Each showWaitDialog call builds, shows and forgets its own indeterminate dialog, then posts a
 * delayed close to the main thread; two calls give two dialogs with two timers.
 */
package app.belvira.leather.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.belvira.leather.R;

/**
 * Shows a short wait dialog. Callers keep no handle to it, so it closes itself after
 * WAIT_MILLIS; a back press or an outside tap closes it earlier.
 */
public class ProgressDialogHelper {

    private static final long WAIT_MILLIS = 1500;

    private final Context context;

    public ProgressDialogHelper(Context context) {
        this.context = context;
    }

    public void showWaitDialog() {
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getResources().getString(R.string.progress_message_loading));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The posted Runnable holds the dialog, and through it the context, until it runs 1.5
        // seconds later.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // A dialog the user has already closed with back or an outside tap is left alone.
                if (dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        // The activity's window is already gone, and the dialog with it.
                    }
                }
            }
        }, WAIT_MILLIS);
    }
}
