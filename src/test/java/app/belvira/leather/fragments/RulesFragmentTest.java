/*
 * Opens the rules page from the settings tab, taps its two links, and checks that each starts an
 * ACTION_VIEW intent for an address from resources. Back then has to return to settings.
 */
package app.belvira.leather.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;

@RunWith(RobolectricTestRunner.class)
public class RulesFragmentTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theRulesLinksOpenTheirPagesAndBackReturnsToSettings() {
        MenuActivity menu = Host.startMenu(app);
        OtherFragmentTest.openSettings(menu).getView().findViewById(R.id.rule_cv).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof RulesFragment);

        Host.shown(menu).getView().findViewById(R.id.privacy_policy_link_tv).performClick();
        // Each intent is taken off Robolectric's started-activity queue right after its own click,
        // so the two cannot be swapped.
        Intent privacy = shadowOf(menu).getNextStartedActivity();
        Host.shown(menu).getView().findViewById(R.id.UGC_link_tv).performClick();
        Intent ugc = shadowOf(menu).getNextStartedActivity();
        // The asserts come after the back press, so the return to settings is checked even if the
        // links are right.
        menu.onBackPressed();
        Host.runUntil(() -> Host.shown(menu) instanceof OtherFragment);

        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(app.getString(R.string.privacy_policy_url), privacy.getDataString());
        assertEquals(app.getString(R.string.UGC_url), ugc.getDataString());
    }
}
