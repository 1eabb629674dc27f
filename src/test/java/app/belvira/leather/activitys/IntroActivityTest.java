package app.belvira.leather.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void withoutSavedLoginLeavesTheIntroAfterOneAndAHalfSeconds() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertNull(shadowOf(intro).getNextStartedActivity());

        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }
}
