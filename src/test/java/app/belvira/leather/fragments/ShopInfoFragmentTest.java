/*
 * Robolectric tests of the my-store tab, each starting the menu activity through Host, tapping the
 * store tab and waiting for ShopInfoFragment to fill in. They check the shown name, texts, gallery
 * and video icon, the intent each contact row starts, how empty and blank values change a row, and
 * the hops to the about text and the video. The last test checks that the store's reply is ignored
 * once the user has moved to the catalog tab. Tests that edit the backend's stores row put the
 * seed values back in a finally block, so later tests read the same data.
 */
package app.belvira.leather.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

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
public class ShopInfoFragmentTest {

    /**
     * The store's about text as seeded. It is expected both among the tab's texts and as the only
     * text of AboutShopFragment.
     */
    private static final String ABOUT = "کارگاه چرم بلویرا از سال ۱۳۹۰ کیف و کمربند چرم طبیعی دوخت دستی می‌سازد.";

    /**
     * Set by openMyStore, or directly by the last test. opened reads it, so a test must open the
     * menu before tapping rows.
     */
    private MenuActivity menu;

    private View openMyStore() {
        menu = Host.startMenu(RuntimeEnvironment.getApplication());
        menu.findViewById(R.id.navigation_mystore).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof ShopInfoFragment);
        View shop = Host.shown(menu).requireView();
        // The gallery row turning visible is the sign that the store's data has reached the view.
        // The tests read texts right after this returns, so returning on the fragment alone could
        // find empty fields.
        Host.runUntil(() -> shop.findViewById(R.id.store_gallery_ll).getVisibility() == View.VISIBLE);
        return shop;
    }

    /** Taps the row and gives what it started. */
    private Intent opened(View screen, int row) {
        screen.findViewById(row).performClick();
        // Each call removes one intent from the shadow's queue, or gives null if nothing was
        // started. The taps in a test are therefore checked one by one, in order.
        return shadowOf(menu).getNextStartedActivity();
    }

    /**
     * Shared with SupportFragmentTest, which imports it statically.
     */
    static void assertStarted(String action, String data, Intent intent) {
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    /**
     * The email and address rows wrap their real intent in a chooser. This checks the wrapper and
     * returns the intent held in EXTRA_INTENT.
     */
    static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void theMyStoreTabShowsTheShopsNameOwnerAboutPicturesAndContacts() {
        View shop = openMyStore();
        // The backend stores numbers in international form, as the restore in the third test
        // shows. The stored value 00989121110000 is shown here as 09121110000, and 88776656 is
        // shown as 02188776656.
        assertTrue(Host.texts(shop).containsAll(Arrays.asList("چرم بلویرا", "مریم احمدی", ABOUT,
                "02188776655", "02188776656", "09121110000", "https://belvira.example", "belvira.leather",
                "shop@belvira.example", "تهران، خیابان ولیعصر، پلاک ۱۰")));
        assertEquals("09121110000", ((TextView) shop.findViewById(R.id.whatsapp_tv)).getText().toString());
        // Two gallery pictures, so the pager has two pages and the dot row has one dot per page.
        assertEquals(2, ((ViewPager2) shop.findViewById(R.id.viewPager)).getAdapter().getItemCount());
        assertEquals(2, ((ViewGroup) shop.findViewById(R.id.SliderDots)).getChildCount());
        assertEquals(View.VISIBLE, shop.findViewById(R.id.shop_video_iv).getVisibility());
    }

    @Test
    public void eachContactRowDialsOrOpensItsLink() {
        View shop = openMyStore();
        assertStarted(Intent.ACTION_DIAL, "tel:02188776655", opened(shop, R.id.tel_rl));
        assertStarted(Intent.ACTION_DIAL, "tel:02188776656", opened(shop, R.id.tel2_rl));
        assertStarted(Intent.ACTION_DIAL, "tel:09121110000", opened(shop, R.id.mobile_rl));
        // The whatsapp link drops the leading 00 of the stored number, which gives 989121110000,
        // where the shown number is 09121110000.
        assertStarted(Intent.ACTION_VIEW, "https://example.com/whatsapp/989121110000", opened(shop, R.id.whatsapp_rl));
        assertStarted(Intent.ACTION_VIEW, "https://belvira.example", opened(shop, R.id.website_rl));
        assertStarted(Intent.ACTION_VIEW, "https://example.com/instagram/belvira.leather", opened(shop, R.id.instagram_rl));
        Intent mail = chosen(opened(shop, R.id.email_rl));
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Arrays.asList("shop@belvira.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        // The address opens through a chooser with the store's coordinates printed to thirteen
        // decimals.
        assertStarted(Intent.ACTION_VIEW, "http://maps.google.com/maps?f=d&hl=en&daddr=35.0000000000000,51.0000000000000",
                chosen(opened(shop, R.id.address_rl)));
    }

    @Test
    public void anEmptyValueHidesItsRowAndABlankOneGivesTheRowsOwnMessage() throws Exception {
        // An empty value and a single space are treated differently. Empty tel2 and whatsapp hide
        // their rows, while mobile set to a space keeps its row visible.
        Backend.execute("UPDATE stores SET tel2 = '', whatsapp = '', mobile = ' ' WHERE id = 1");
        try {
            View shop = openMyStore();
            assertEquals(View.GONE, shop.findViewById(R.id.tel2_rl).getVisibility());
            assertEquals(View.GONE, shop.findViewById(R.id.whatsapp_rl).getVisibility());
            assertEquals(View.VISIBLE, shop.findViewById(R.id.mobile_rl).getVisibility());
            // Tapping the blank mobile row starts nothing and shows the row's own no_mobile toast
            // instead.
            assertNull(opened(shop, R.id.mobile_rl));
            assertEquals(menu.getString(R.string.no_mobile), ShadowToast.getTextOfLatestToast());
        } finally {
            // Puts back the stored, international-form values even if an assertion failed, since
            // every other test expects them.
            Backend.execute("UPDATE stores SET tel2 = '88776656', whatsapp = '00989121110000', mobile = '00989121110000'"
                    + " WHERE id = 1");
        }
    }

    @Test
    public void moreOpensTheAboutTextAndTheVideoButtonTheShopsVideo() {
        View shop = openMyStore();
        shop.findViewById(R.id.more_about_tv).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof AboutShopFragment);
        assertEquals(Arrays.asList(ABOUT), Host.texts(Host.shown(menu).requireView()));
        menu.onBackPressed();
        Host.runUntil(() -> Host.shown(menu) instanceof ShopInfoFragment);

        shop.findViewById(R.id.shop_video_iv).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof VideoFragment);
        VideoView video = Host.shown(menu).requireView().findViewById(R.id.videoview);
        assertEquals("https://app.example/media/shop1.mp4", shadowOf(video).getVideoURIString());
    }

    @Test
    public void aReplyArrivingAfterTheStoreTabWasLeftIsDropped() {
        menu = Host.startMenu(RuntimeEnvironment.getApplication());
        menu.findViewById(R.id.navigation_mystore).performClick();
        // Running the pending transactions creates the fragment and sends its request without
        // waiting for the reply.
        menu.getSupportFragmentManager().executePendingTransactions(); // the tab asks for the store's info
        assertTrue(Host.shown(menu) instanceof ShopInfoFragment);
        // The user leaves for the catalog before the store's reply has come back.
        menu.findViewById(R.id.navigation_catalog).performClick();
        menu.getSupportFragmentManager().executePendingTransactions();

        RecyclerView catalogs = Host.shown(menu).requireView().findViewById(R.id.catalog_list_rv);
        // Once the catalog list has rows and another second has passed, the late store reply has
        // had time to arrive. It must not have replaced the catalog with the store screen.
        Host.runUntil(() -> catalogs.getChildCount() > 0);
        Host.runFor(1000);
        assertTrue(Host.shown(menu) instanceof CatalogFragment);
    }
}
