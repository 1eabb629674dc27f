/*
 * A Robolectric test. It sets up FailedFillSharedprefActivity and clicks the shown view that
 * carries the try_again text through Host.click. It then checks that the next activity started is
 * MenuActivity, compared by class name, and that the failed screen is finishing.
 */
package app.belvira.leather.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.belvira.leather.Host;
import app.belvira.leather.R;

@RunWith(RobolectricTestRunner.class)
public class FailedFillSharedprefActivityTest {

    /** "try again" reopens the menu. */
    @Test
    public void tryAgainReopensTheMenu() {
        FailedFillSharedprefActivity failed = Robolectric.buildActivity(FailedFillSharedprefActivity.class).setup().get();
        Host.click(failed, R.string.try_again);

        assertEquals(MenuActivity.class.getName(), shadowOf(failed).getNextStartedActivity().getComponent().getClassName());
        assertTrue(failed.isFinishing());
    }
}
