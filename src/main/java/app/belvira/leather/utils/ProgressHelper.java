/*
 * attach posts one task to the decor view. When it runs, the task takes the focused EditText or,
 * if there is none, the first shown and enabled one found by findTextField, gives it focus and
 * asks the InputMethodManager to show the keyboard for it. detach hides the keyboard through the
 * window token of the focused view, or of the decor view when nothing has focus. Both reach the
 * manager through inputMethodManager. attach reads the decor view before posting, so the
 * activity's window must already exist.
 */
package app.belvira.leather.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Despite its name, shows and hides the soft keyboard of an activity's text field: attach opens
 * it for the focused text field (or the first one shown), detach closes it. Neither does anything
 * when there is no text field or nothing has focus.
 */
public class ProgressHelper {

    public ProgressHelper(Context context) {
    }

    /**
     * Runs once the current layout pass is done, so a text field whose screen is being built right
     * now (a fragment in onCreateView) is found too.
     */
    public void attach(final Activity activity) {
        final View decorView = activity.getWindow().getDecorView();
        decorView.post(new Runnable() {
            @Override
            public void run() {
                View target = activity.getCurrentFocus();
                // A focused view that is not an EditText, such as a button, does not count, so the
                // view tree is searched instead.
                if (!(target instanceof EditText)) {
                    target = findTextField(decorView);
                }
                if (target == null) {
                    return;
                }
                // Focus is requested first so that a field found by the search, not the view that
                // had focus, becomes the one the keyboard types into.
                target.requestFocus();
                // In this branch the new mode keeps the window's adjust bits (resize or pan) by
                // masking them out of the current mode, and replaces only the state part with
                // SOFT_INPUT_STATE_VISIBLE.
                if (!target.hasWindowFocus()) {
                    // The window is not focused yet (the activity is starting): the keyboard
                    // opens for the focused field once it is.
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                            | (activity.getWindow().getAttributes().softInputMode
                            & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST));
                }
                // SHOW_IMPLICIT marks the request as one the user did not make directly.
                inputMethodManager(activity).showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public void detach(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view's token is used instead; it belongs to the same
        // window, so the keyboard of that window is still hidden.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        inputMethodManager(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static InputMethodManager inputMethodManager(Activity activity) {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Searches depth first in child order and returns the first enabled EditText whose whole
     * branch is shown. A hidden group is skipped with all its children. Example: for a layout
     * holding a disabled field and then an enabled one, the second field is returned.
     */
    private static View findTextField(View view) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof EditText && view.isEnabled()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findTextField(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
