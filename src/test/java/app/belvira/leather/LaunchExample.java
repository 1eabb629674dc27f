/*
 * start builds IntroActivity and then loops over at most ten screens. Each round runs the looper
 * for 3 s of its clock and passes the current activity to show. It then builds the next activity
 * from the queued intent and stops when none was started. show prints the simple names of the
 * visible fragments with Host.texts of the decor view, then draws the decor view into an ARGB
 * bitmap and saves it as a PNG.
 */
package app.belvira.leather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.belvira.leather.activitys.IntroActivity;

/**
 * The README's start command: does the host's part for the app. It starts the launcher, lets the
 * main looper run, and for each screen the app opens prints the activity and fragments shown with
 * their visible texts and writes a PNG of the window to target/screens/. With -DsignedIn the
 * device holds what sign-in stored for the seed's demo customer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchExample {

    @Test
    public void start() throws Exception {
        // Any value of the signedIn property counts, even an empty one. The values are written
        // before the first activity can read them.
        if (System.getProperty("signedIn") != null) Host.signIn(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The limit of ten ends the loop even if activities keep starting one another.
        for (int screen = 1; activity != null && screen <= 10; screen++) {
            Host.runFor(3000);
            show(activity, screen);
            // Only one queued intent is taken per round; others started in the same round stay
            // queued for the rounds after.
            Intent next = shadowOf(activity.getApplication()).getNextStartedActivity();
            activity = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
    }

    private static void show(Activity activity, int screen) throws Exception {
        List<String> fragments = new ArrayList<>();
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) fragments.add(f.getClass().getSimpleName());
            }
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + screen + ": " + activity.getClass().getSimpleName()
                + " " + fragments + "\n  " + Host.texts(root));

        // The decor view must already be laid out, because a width or height of 0 makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs returns false when the directory already exists, and that result is ignored. A
        // file with the same name from an earlier run is overwritten.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir,
                screen + "-" + activity.getClass().getSimpleName() + ".png"))) {
            // The quality value of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
