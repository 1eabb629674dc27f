/*
 * Exercises the home tab's product list: paging of 20 rows plus a loading row, pull to refresh,
 * the failure block, the auto-advancing banner, the view-type popup, the category chips, back-key
 * handling and the tab shortcuts. openHome starts the menu and stores the home view and the
 * product RecyclerView in fields that the helpers rows, scrollToEnd and chooseViewType then use.
 * rows counts every adapter item, the loading row included, and returns 0 while no adapter is set.
 * Backend changes made to force failures or hide ads are undone in finally blocks.
 */
package app.belvira.leather.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.adapter.ProductAdapter;
import stub.backend.Backend;

/** The home tab: the shop's product list with its banner, view types, chips and shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class ProductListFragmentTest {

    /**
     * These fields are set by openHome, which each test calls first; the helpers fail if they are
     * used before it.
     */
    private MenuActivity menu;
    private View home;
    private RecyclerView products;

    /** Opens the menu's home tab; with loaded, waits for the first page (20 rows and a loading row). */
    private void openHome(boolean loaded) {
        menu = Host.startMenu(RuntimeEnvironment.getApplication());
        home = Host.shown(menu).getView();
        products = home.findViewById(R.id.picture_list_rv);
        // 21 is the first page's 20 products plus the loading row.
        if (loaded) Host.runUntil(() -> rows() == 21);
    }

    private int rows() {
        return products.getAdapter() == null ? 0 : products.getAdapter().getItemCount();
    }

    private void scrollToEnd() {
        // Scrolling to the last position brings the loading row on screen, which is what makes the
        // list ask for the next page.
        products.scrollToPosition(rows() - 1);
    }

    private PopupWindow chooseViewType(int option, PopupWindow previous) {
        home.findViewById(R.id.show_type_rl).performClick();
        // latestPopup returns the last popup shown anywhere in the app, so comparing it with
        // previous keeps a second call from reusing the popup it already tapped.
        Host.runUntil(() -> latestPopup() != previous && latestPopup().isShowing());
        PopupWindow popup = latestPopup();
        popup.getContentView().findViewById(option).performClick();
        return popup;
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void showsTheProductsAndLoadsTheNextPageAtTheEndUntilTheLast() {
        openHome(true);
        // The first row must show product 24 with its category and comma-grouped price.
        List<String> first = Host.texts(products.getChildAt(0));
        assertTrue(first.toString(), first.contains("جاکارتی مدل 24"));
        assertTrue(first.toString(), first.contains("جاکارتی"));
        assertTrue(first.toString(), first.contains("1,600,000"));

        scrollToEnd();
        // 24 is 20 plus the 4 rows of the last page, with no loading row left.
        Host.runUntil(() -> rows() == 24);
        // page 2 of 2: no loading row is left and a further scroll asks for nothing more
        scrollToEnd();
        Host.runFor(5000);
        assertEquals(24, rows());
        // The check treats view type 0 as the loading row's type, so the last position must carry
        // a different one.
        assertTrue(products.getAdapter().getItemViewType(23) != 0);
    }

    @Test
    public void pullToRefreshStartsAgainFromPageOne() {
        openHome(true);
        scrollToEnd();
        Host.runUntil(() -> rows() == 24);
        // The thread count is taken after paging has ended, so it already includes the queue the
        // first load used.
        long threads = Host.volleyThreads();

        ((ProductListFragment) Host.shown(menu)).onRefresh();
        Host.runUntil(() -> rows() == 21);
        // the app's one request queue serves the reload too
        assertEquals(threads, Host.volleyThreads());
    }

    @Test
    public void aFailedReplyShowsTheConnectionBlockWhoseTryAgainReloads() throws Exception {
        // Renaming the prices table makes the backend's reply fail. The name is restored in
        // finally before try again is tapped, so the retry can load the 21 rows.
        Backend.execute("ALTER TABLE prices RENAME TO prices_off");
        try {
            openHome(false);
            View block = home.findViewById(R.id.connection_block);
            Host.runUntil(() -> block.getVisibility() == View.VISIBLE);
            assertEquals(0, rows());
        } finally {
            Backend.execute("ALTER TABLE prices_off RENAME TO prices");
        }
        home.findViewById(R.id.try_again_btn).performClick();
        Host.runUntil(() -> rows() == 21);
        assertEquals(View.GONE, home.findViewById(R.id.connection_block).getVisibility());
    }

    @Test
    public void theBannerShowsTheShopsAdsAndAdvancesByItself() {
        openHome(true);
        ViewPager banner = home.findViewById(R.id.slide_view_pager);
        Host.runUntil(() -> banner.getVisibility() == View.VISIBLE && banner.getChildCount() > 0);
        int shown = banner.getCurrentItem();
        Host.runFor(4500);
        // 4.5 s of looper time must move the banner exactly one page forward.
        assertEquals(shown + 1, banner.getCurrentItem());
    }

    @Test
    public void aBannerPageBuiltAgainShowsItsOwnAd() throws Exception {
        openHome(true);
        ViewPager banner = home.findViewById(R.id.slide_view_pager);
        Host.runUntil(() -> banner.getVisibility() == View.VISIBLE && banner.getChildCount() > 0);
        Object first = adShown(banner);
        // away past the pages kept beside the shown one, and back: page 0 is built again
        for (int page = 1; page <= 3; page++) banner.setCurrentItem(page, false);
        banner.setCurrentItem(0, false);
        Host.runFor(100);
        assertEquals(first, adShown(banner));
    }

    /** The ad the shown banner page loads: the model of its image's Glide request. */
    private static Object adShown(ViewPager banner) throws ReflectiveOperationException {
        for (int i = 0; i < banner.getChildCount(); i++) {
            View page = banner.getChildAt(i);
            // The shown page is the child whose left edge equals the pager's scroll offset.
            if (page.getLeft() != banner.getScrollX()) continue;
            Object request = page.findViewById(R.id.image_view).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
            // The model that Glide loads is read from the request's private field "model", which
            // the request kept under Glide's view-target tag.
            Field model = request.getClass().getDeclaredField("model");
            model.setAccessible(true);
            return model.get(request);
        }
        // The error is reached only when no child lines up with the scroll offset.
        throw new AssertionError("no page shown");
    }

    @Test
    public void withoutAdsTheBannerStaysHidden() throws Exception {
        // Adding 10 to every is_show takes all ads out of the values the app shows; subtracting 10
        // in finally restores the exact flags.
        Backend.execute("UPDATE ads SET is_show = is_show + 10");
        try {
            openHome(true);
            Host.runFor(5000);
            assertEquals(View.GONE, home.findViewById(R.id.slide_view_pager).getVisibility());
        } finally {
            Backend.execute("UPDATE ads SET is_show = is_show - 10");
        }
    }

    @Test
    public void theViewTypeDialogSwitchesRowsAndReloadsFromPageOne() {
        openHome(true);
        scrollToEnd();
        Host.runUntil(() -> rows() == 24);

        // The first call passes null because no earlier popup exists. Choosing grid must reload
        // from page 1 (24 rows drop to 21) and bind GridViewHolder rows in a GridLayoutManager.
        PopupWindow popup = chooseViewType(R.id.grid_view_rl, null);
        Host.runUntil(() -> rows() == 21 && products.getChildCount() > 0);
        assertTrue(products.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(products.getChildViewHolder(products.getChildAt(0)) instanceof ProductAdapter.GridViewHolder);

        // The popup from the grid step is passed in, so the helper waits for a new one before
        // tapping the slide option.
        chooseViewType(R.id.slide_view_rl, popup);
        Host.runUntil(() -> rows() == 21 && products.getChildCount() > 0
                && products.getChildViewHolder(products.getChildAt(0)) instanceof ProductAdapter.SlideViewHolder);
        assertTrue(Host.texts(products.getChildAt(0)).contains("جاکارتی مدل 24"));
    }

    @Test
    public void aChipFiltersTheListAndItsCloseMarkClearsTheFilter() {
        openHome(true);
        RecyclerView chips = home.findViewById(R.id.category_horizontal_list_rv);
        Host.runUntil(() -> chips.isShown() && chips.getChildCount() > 2);
        // The chip adapter holds 8 categories, and the chip at position 2 narrows the list to 3
        // products.
        assertEquals(8, chips.getAdapter().getItemCount());

        View chip = chips.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("کیف اداری", ((TextView) chip.findViewById(R.id.category_tv_row)).getText().toString());
        chip.performClick();
        Host.runUntil(() -> rows() == 3 && products.getChildCount() > 0);
        assertTrue(Host.texts(products).toString(), Host.texts(products).contains("کیف اداری مدل 09"));

        View close = chips.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.category_close_img_row);
        // Only the selected chip shows its close mark; tapping the mark must bring back the 21-row
        // first page.
        assertTrue(close.isShown());
        close.performClick();
        Host.runUntil(() -> rows() == 21);
        // a rebind (as a scroll or refresh does) keeps the removed chip plain
        chips.getAdapter().notifyDataSetChanged();
        Host.runFor(100);
        assertFalse(chips.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.category_close_img_row).isShown());
    }

    @Test
    public void withAFilterOnBackClearsItBeforeArmingTheExit() {
        openHome(true);
        RecyclerView chips = home.findViewById(R.id.category_horizontal_list_rv);
        Host.runUntil(() -> chips.isShown() && chips.getChildCount() > 0);
        chips.getChildAt(0).performClick();
        Host.runUntil(() -> rows() == 3);

        // With a filter set, the first back press clears it and shows no toast, and only the
        // second one shows the exit toast.
        menu.onBackPressed();
        Host.runUntil(() -> rows() == 21);
        assertTrue(Host.shown(menu) instanceof ProductListFragment);
        assertNull(ShadowToast.getTextOfLatestToast());

        menu.onBackPressed();
        assertEquals(menu.getString(R.string.try_again_to_exit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCatalogButtonAndTheCallRowOpenTheirTabs() {
        // openHome(false) skips the wait for rows, since only the shortcuts are tapped.
        openHome(false);
        home.findViewById(R.id.catalog_btn).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof CatalogFragment);
        // The static bottomMenu must mark the tab that was opened: item 1 for the catalog and item
        // 3 for shop info.
        assertTrue(MenuActivity.bottomMenu.getItem(1).isChecked());

        menu.onBackPressed();
        Host.runUntil(() -> Host.shown(menu) instanceof ProductListFragment && Host.shown(menu).getView() != null);
        Host.settleHome(menu);
        Host.shown(menu).getView().findViewById(R.id.call_rl).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof ShopInfoFragment);
        assertTrue(MenuActivity.bottomMenu.getItem(3).isChecked());
        // The shop info tab has loaded once its store name text is filled.
        Host.runUntil(() -> ((TextView) menu.findViewById(R.id.store_name_tv)).getText().length() > 0);
    }
}
