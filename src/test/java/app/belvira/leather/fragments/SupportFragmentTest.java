/*
 * Tests of the support screen, reached from the settings tab's contact-us card. openSupport waits
 * until the progress bar is gone, then tests check the shown contacts and about text, the back
 * path through the about screen, the intent each contact row starts, and the handling of empty and
 * blank values. The row helpers assertStarted and chosen come from ShopInfoFragmentTest, so both
 * screens are held to the same rules. The test that edits the support_info row restores it in a
 * finally block.
 */
package app.belvira.leather.fragments;

import static app.belvira.leather.fragments.ShopInfoFragmentTest.assertStarted;
import static app.belvira.leather.fragments.ShopInfoFragmentTest.chosen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;
import stub.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class SupportFragmentTest {

    /**
     * The support record's about text, expected both on the screen and as the only text of
     * AboutShopFragment.
     */
    private static final String ABOUT = "پشتیبانی برنامه از شنبه تا پنجشنبه پاسخگوی شماست.";

    /**
     * Set by openSupport and read by opened to find the intents started from this activity.
     */
    private MenuActivity menu;

    /** Opens "contact us" from the settings tab and waits for the support record. */
    private View openSupport() {
        menu = Host.startMenu(RuntimeEnvironment.getApplication());
        menu.findViewById(R.id.navigation_setting).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof OtherFragment);
        Host.shown(menu).requireView().findViewById(R.id.contactus_cv).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof SupportFragment);
        View support = Host.shown(menu).requireView();
        // The progress bar turning GONE is the sign that the support record has been shown.
        Host.runUntil(() -> support.findViewById(R.id.info_progress_bar).getVisibility() == View.GONE);
        return support;
    }

    private Intent opened(View screen, int row) {
        screen.findViewById(row).performClick();
        // Gives the next started intent, or null when the tap started nothing.
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void contactUsShowsTheSupportContactsAndItsAboutTextWhoseBackReturnsToSupport() {
        View support = openSupport();
        assertTrue(Host.texts(support).containsAll(Arrays.asList("02144556677", "02144556678", "09120001122",
                "https://belvira.example/support", "belvira.support", "support@belvira.example",
                "تهران، خیابان آزادی، پلاک ۲۰", ABOUT)));

        support.findViewById(R.id.more_about_tv).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof AboutShopFragment);
        assertEquals(Arrays.asList(ABOUT), Host.texts(Host.shown(menu).requireView()));
        // Back from the about text returns to the support screen, and a second back returns to the
        // settings tab.
        menu.onBackPressed();
        Host.runUntil(() -> Host.shown(menu) instanceof SupportFragment);
        menu.onBackPressed();
        Host.runUntil(() -> Host.shown(menu) instanceof OtherFragment);
    }

    @Test
    public void eachContactRowDialsOrOpensItsLink() {
        View support = openSupport();
        assertStarted(Intent.ACTION_DIAL, "tel:02144556677", opened(support, R.id.tel_rl));
        assertStarted(Intent.ACTION_DIAL, "tel:02144556678", opened(support, R.id.tel2_rl));
        assertStarted(Intent.ACTION_DIAL, "tel:09120001122", opened(support, R.id.mobile_rl));
        // As with the store, the whatsapp link uses the international digits without the leading
        // 00.
        assertStarted(Intent.ACTION_VIEW, "https://example.com/whatsapp/989120001122", opened(support, R.id.whatsapp_rl));
        assertStarted(Intent.ACTION_VIEW, "https://belvira.example/support", opened(support, R.id.website_rl));
        assertStarted(Intent.ACTION_VIEW, "https://example.com/instagram/belvira.support", opened(support, R.id.instagram_rl));
        Intent mail = chosen(opened(support, R.id.email_rl));
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Arrays.asList("support@belvira.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        // The support record's address opens through a chooser with coordinates printed as
        // 0.0,0.0.
        assertStarted(Intent.ACTION_VIEW, "http://maps.google.com/maps?f=d&hl=en&daddr=0.0,0.0",
                chosen(opened(support, R.id.address_rl)));
    }

    @Test
    public void anEmptyValueHidesItsRowAndABlankOneGivesTheRowsOwnMessage() throws Exception {
        // Empty instagram and email hide their rows, while tel2 set to a single space keeps its
        // row.
        Backend.execute("UPDATE support_info SET instagram = '', email = '', tel2 = ' ' WHERE id = 1");
        try {
            View support = openSupport();
            assertEquals(View.GONE, support.findViewById(R.id.instagram_rl).getVisibility());
            assertEquals(View.GONE, support.findViewById(R.id.email_rl).getVisibility());
            assertEquals(View.VISIBLE, support.findViewById(R.id.tel2_rl).getVisibility());
            // Tapping the blank tel2 row starts nothing and shows no_phone2 instead.
            assertNull(opened(support, R.id.tel2_rl));
            assertEquals(menu.getString(R.string.no_phone2), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restores the seeded values, with tel2 in the stored international form that is shown
            // as 02144556678.
            Backend.execute("UPDATE support_info SET instagram = 'belvira.support', email = 'support@belvira.example',"
                    + " tel2 = '00982144556678' WHERE id = 1");
        }
    }
}
