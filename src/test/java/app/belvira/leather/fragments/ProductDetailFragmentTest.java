/*
 * Tests the product detail page, reached either from the home list or by a copy id, along with its
 * picture dots, paged price list and share action. Every test reads views only after loaded has
 * waited for the page's scroll view to show and then given it half a second more. Tests that
 * delete backend rows insert them again in a finally block, so other tests keep the full
 * catalogue. The two product-name constants are passed to Host.openFromList to pick a row and are
 * also matched against the page texts.
 */
package app.belvira.leather.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;
import stub.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailFragmentTest {

    static final String PRODUCT_1 = "کیف دستی مدل 01";
    static final String PRODUCT_24 = "جاکارتی مدل 24";

    /** Waits until the detail's price list has answered and the page shows. */
    static View loaded(ProductDetailFragment detail) {
        Host.runUntil(() -> detail.getView().findViewById(R.id.product_vscrollview).isShown());
        // The extra 500 ms of looper time lets the page finish binding after it first shows,
        // before tests read its texts.
        Host.runFor(500);
        return detail.getView();
    }

    @Test
    public void homeRowShowsTheProductAndCloseOrBackGiveTheKeyBackToTheList() {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        RecyclerView chips = menu.findViewById(R.id.category_horizontal_list_rv);
        RecyclerView list = menu.findViewById(R.id.picture_list_rv);
        // The test waits until the chips exist and the unfiltered list has more than 3 rows, then
        // clicks the chip whose texts contain the category name, which cuts the list to exactly 3.
        Host.runUntil(() -> chips.getChildCount() > 0 && list.getAdapter().getItemCount() > 3);
        for (int i = 0; i < chips.getChildCount(); i++) {
            if (Host.texts(chips.getChildAt(i)).contains("کیف دستی")) chips.getChildAt(i).performClick(); // products 1-3
        }
        Host.runUntil(() -> list.getAdapter().getItemCount() == 3);

        View page = loaded(Host.openFromList(menu, PRODUCT_1));
        List<String> texts = Host.texts(page);
        assertTrue(texts.containsAll(List.of(PRODUCT_1, "کیف دستی", "چرم طبیعی گاوی با دوخت دستی و یراق فلزی. کد BL-01")));
        // SliderDots holds one child per picture: eight for product 1 and, further down, none once
        // a product's pictures are deleted.
        assertEquals(8, ((ViewGroup) page.findViewById(R.id.SliderDots)).getChildCount());
        page.findViewById(R.id.actionbar_close_btn).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof ProductListFragment);

        loaded(Host.openFromList(menu, PRODUCT_1));
        // Back from the detail page returns to the list. The second back press must clear the
        // filter (the count rises above 3), and the exit toast must not show.
        menu.onBackPressed();
        Host.runUntil(() -> Host.shown(menu) instanceof ProductListFragment);
        // The list underneath has the back key again: it drops its filter instead of arming the exit.
        menu.onBackPressed();
        Host.runUntil(() -> list.getAdapter().getItemCount() > 3);
        assertNotEquals(menu.getString(R.string.try_again_to_exit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openedByCopyIdLoadsTheProductFirstAndAnUnknownCopyOffersRetry() throws Exception {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        // A known copy id loads the product first and then its prices, so the page shows the name,
        // the category, a size and a comma-grouped price.
        View page = loaded(Host.openCopy(menu, "101", "1"));
        assertTrue(Host.texts(page).containsAll(List.of(PRODUCT_1, "کیف دستی", "سایز کوچک", "450,000")));
        assertEquals(8, ((ViewGroup) page.findViewById(R.id.SliderDots)).getChildCount());
        assertTrue(page.findViewById(R.id.product_video_iv).isShown());

        page.findViewById(R.id.actionbar_close_btn).performClick();
        // An unknown copy id leaves the price list empty and shows connection_block in place of
        // the page.
        ProductDetailFragment unknown = Host.openCopy(menu, "999", "1");
        Host.runUntil(() -> unknown.getView().findViewById(R.id.connection_block).isShown());
        assertEquals(0, ((RecyclerView) unknown.getView().findViewById(R.id.price_list_rv)).getAdapter().getItemCount());

        unknown.getView().findViewById(R.id.actionbar_close_btn).performClick();
        // Product 3's pictures are removed for this check only; the finally block puts back both
        // image rows with their sort numbers.
        Backend.execute("DELETE FROM product_images WHERE product_id = ?", 3);
        try {
            View bare = loaded(Host.openCopy(menu, "103", "1")); // a product without pictures
            assertTrue(Host.texts(bare).containsAll(List.of("کیف دستی مدل 03", "سایز کوچک", "550,000")));
            assertEquals(0, ((ViewGroup) bare.findViewById(R.id.SliderDots)).getChildCount());
        } finally {
            Backend.execute("INSERT INTO product_images (product_id, file, sort_no) VALUES (3, 'p03-1.png', 1), (3, 'p03-2.png', 2)");
        }
    }

    @Test
    public void priceListShowsEachRowsDetailFormattedPriceAndUnit() {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        View page = loaded(Host.openFromList(menu, PRODUCT_24));
        RecyclerView prices = page.findViewById(R.id.price_list_rv);
        // Host.texts gives each price row's detail, comma-grouped price and unit in list order.
        assertEquals(List.of("سایز کوچک", "1,600,000", "عدد", "سایز بزرگ", "1,750,000", "عدد"), Host.texts(prices));
    }

    @Test
    public void priceListPagesThroughAllRowsAndDropsTheLoadingFooter() {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        View page = loaded(Host.openFromList(menu, PRODUCT_1)); // 25 price rows: pages of 20 and 5
        RecyclerView prices = page.findViewById(R.id.price_list_rv);
        // The count must reach 25 after the second page. The extra 500 ms then shows that nothing
        // more is added, and scrolling to position 24 binds the last row so its texts can be read.
        Host.runUntil(() -> prices.getAdapter().getItemCount() == 25);
        Host.runFor(500);
        assertEquals(25, prices.getAdapter().getItemCount());
        prices.scrollToPosition(24);
        Host.runFor(200);
        List<String> texts = Host.texts(prices);
        // The last three texts belong to the last price row, so no loading footer is left after
        // it.
        assertEquals(List.of("سفارشی 23", "830,000", "عدد"), texts.subList(texts.size() - 3, texts.size()));
    }

    @Test
    public void shareSendsTheProductNameAndFirstImageThroughAChooser() {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        View page = loaded(Host.openFromList(menu, PRODUCT_24));
        page.findViewById(R.id.info_share_rl).performClick();
        Host.runFor(1000);
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is the product name, a newline and the address of its first image.
        assertEquals(PRODUCT_24 + "\nhttps://app.example/media/p24-1.png", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareTappedTwiceWithinAMomentOpensOnce() {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        View share = loaded(Host.openFromList(menu, PRODUCT_24)).findViewById(R.id.info_share_rl);
        // Two clicks in a row must start one chooser only, so the second queued intent is null;
        // after 1 s of looper time a third click starts one again.
        share.performClick();
        share.performClick();
        Host.runFor(1000);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(menu).getNextStartedActivity().getAction());
        assertNull(shadowOf(menu).getNextStartedActivity());
        share.performClick();
        Host.runFor(1000);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(menu).getNextStartedActivity().getAction());
    }
}
