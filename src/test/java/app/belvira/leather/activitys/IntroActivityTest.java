/*
 * Checks where the launch screen sends the user once its delay has passed, depending on what
 * earlier sign-in left in UserPrefs. The first test runs the demo verification screen to
 * completion so that the sign-in state it stores is what IntroActivity reads. The second test
 * starts from fresh prefs and then sets only the login flag itself. Both tests advance the main
 * looper by 1500 ms because the intro starts nothing at setup and routes only after the looper has
 * run.
 */
package app.belvira.leather.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.utils.UserPrefs;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /** What sign-in stores sends the user straight to the menu on the next launch. */
    @Test
    public void aUserWhoFinishedSignInGoesToTheMenuOnTheNextLaunch() {
        // These extras match what LoginActivityTest sees LoginActivity send for number 2020 with
        // phone code 001. The typed code equals the code extra, so verification succeeds.
        Intent asLoginOpensIt = new Intent().putExtra("phone", "0012020").putExtra("phone_code", "001")
                .putExtra("code", "435261").putExtra("page", "");
        VerificationDemoActivity verification = Robolectric.buildActivity(VerificationDemoActivity.class,
                asLoginOpensIt).setup().get();
        ((EditText) verification.findViewById(R.id.code_et)).setText("435261");
        Host.click(verification, R.string.verify);
        // Waiting for the verification screen to finish makes sure its prefs writes are done
        // before the intro reads them.
        Host.runUntil(verification::isFinishing);

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Without 1500 ms of looper time the delayed routing never runs and getNextStartedActivity
        // returns null.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        // Both flags are expected together, so the menu starts a new task and clears the old back
        // stack.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
    }

    /** The first run starts with the language screen; also the signed-in first-time branch as written. */
    @Test
    public void aUserWhoNeverSignedInChoosesALanguageFirst() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Nothing is started at setup; routing happens only after the delay.
        assertNull(shadowOf(intro).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(SelectLanguageActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getExtras());
        assertTrue(intro.isFinishing());

        // Only the login flag is set here, unlike the full sign-in of the first test, and this
        // combination routes to LoginActivity rather than the menu.
        new UserPrefs(intro).setLogin(true);
        IntroActivity again = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
