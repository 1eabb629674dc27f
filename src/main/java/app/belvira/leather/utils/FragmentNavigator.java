/*
 * Runs four kinds of fragment transaction on the support fragment manager of the activity behind
 * the given context. Each public method finds that manager through fragmentManager, builds one
 * transaction and commits it without adding it to the back stack, so the back button undoes none
 * of them. After a state save, a commit still goes through, but the change can be lost if the
 * activity is recreated.
 */
package app.belvira.leather.utils;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.belvira.leather.R;

/**
 * Fragment transactions on the hosting activity's fragment manager. Every transaction is committed
 * with commitAllowingStateLoss, because many run from network callbacks.
 */
public class FragmentNavigator {

    private final Context context;

    public FragmentNavigator(Context context) {
        this.context = context;
    }

    /** Replaces everything in the container with the fragment. */
    public void replaceFragmentInContainer(Fragment fragment, int containerId) {
        // Removes every fragment currently added to containerId before adding this one.
        fragmentManager().beginTransaction()
                .replace(containerId, fragment)
                .commitAllowingStateLoss();
    }

    /** Adds the fragment on top of what the container holds; the screens beneath stay. */
    public void addFragmentToContainer(Fragment fragment, int containerId) {
        fragmentManager().beginTransaction()
                .add(containerId, fragment)
                .commitAllowingStateLoss();
    }

    /** Removes the fragment (a screen closing itself). */
    public void removeFragment(Fragment fragment) {
        fragmentManager().beginTransaction()
                .remove(fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Swaps the top fragment of nav_frame (a product detail) for the new one. Only that top
     * fragment goes; the screens beneath it stay.
     */
    public void replaceFragment(Fragment fragment) {
        FragmentManager manager = fragmentManager();
        Fragment current = manager.findFragmentById(R.id.nav_frame);
        FragmentTransaction transaction = manager.beginTransaction();
        // With an empty container this is a plain add. The removal and the add share one
        // transaction, so they take effect together.
        if (current != null) {
            transaction.remove(current);
        }
        transaction.add(R.id.nav_frame, fragment).commitAllowingStateLoss();
    }

    private FragmentManager fragmentManager() {
        Context current = context;
        // Unwraps ContextWrapper layers until a FragmentActivity appears; if the chain ends at
        // another context, such as the application context, the cast below throws
        // ClassCastException.
        while (!(current instanceof FragmentActivity) && current instanceof ContextWrapper) {
            current = ((ContextWrapper) current).getBaseContext();
        }
        return ((FragmentActivity) current).getSupportFragmentManager();
    }
}
