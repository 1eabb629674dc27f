/*
 * Drives the home tab's category picker through Robolectric, starting from a signed-in menu.
 * openPicker waits for the full 21-row product list, taps the filter icon, and then waits until
 * the picker's first tab shows its two header rows. The helpers read state back out of live views:
 * the product adapter's count, the selected tab, and the list inside whichever picker page
 * currently has a view. Each test therefore waits on visible results instead of on fragment
 * internals. The tests cover filtering by a main category, stepping back across tabs, and keeping
 * the open tab over pause and resume.
 */
package app.belvira.leather.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;

/** The home tab's category picker: headers, then the mains of the chosen header. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTabsFragmentTest {

    /**
     * These fields are assigned only by openPicker, so every test must call it before using any
     * helper below.
     */
    private ActivityController<MenuActivity> controller;
    private MenuActivity menu;
    private View home;
    private RecyclerView products;
    private CategoryTabsFragment picker;

    /** Opens the home tab, waits for its list, then opens the picker from the filter icon. */
    private void openPicker() {
        // Robolectric restarts the clock for each test, but the animation clock keeps the last time
        // an earlier test in this JVM read, and inside a frame scrollers would wait for that time:
        // one read outside a frame brings it back, so the pager's pages move.
        AnimationUtils.currentAnimationTimeMillis();
        Host.signIn(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MenuActivity.class).setup();
        menu = Host.waitForMenu(controller.get());
        home = Host.shown(menu).getView();
        products = home.findViewById(R.id.picture_list_rv);
        // 21 is the unfiltered product count; the tests later compare against it to tell a
        // filtered list (6) from a cleared one.
        Host.runUntil(() -> rows() == 21);
        home.findViewById(R.id.filter_category_rl).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof CategoryTabsFragment);
        picker = (CategoryTabsFragment) Host.shown(menu);
        // The picker's own first-tab selection lands after it opens, so the test waits for tab 0
        // and both header rows before tapping anything.
        Host.runUntil(() -> tab() == 0 && page(CategoryHeaderFragment.class).getChildCount() == 2);
        Host.runFor(200); // past the picker's own selection of the first tab, 100 ms after it opens
    }

    private int rows() {
        // The adapter is null until the list first loads, so it counts as zero rows and runUntil
        // can poll it from the start.
        return products.getAdapter() == null ? 0 : products.getAdapter().getItemCount();
    }

    private int tab() {
        // TabLayout reports -1 while no tab is selected, so a check such as tab() == 0 holds only
        // once a tab has really been chosen.
        return ((TabLayout) picker.getView().findViewById(R.id.tabs)).getSelectedTabPosition();
    }

    /** The list of the picker's page of this class, or null while it has no view. */
    private RecyclerView page(Class<? extends Fragment> type) {
        // Pages without a view are skipped, so a page class that is not laid out yields null
        // instead of throwing.
        for (Fragment page : picker.getChildFragmentManager().getFragments()) {
            if (type.isInstance(page) && page.getView() != null) return page.getView().findViewById(R.id.category_list_rv);
        }
        return null;
    }

    /** Taps the header row at this position and waits for the mains of that header. */
    private RecyclerView chooseHeader(int position, String... mains) {
        // getChildAt counts laid-out children, which match adapter positions here only because the
        // header list is never scrolled.
        page(CategoryHeaderFragment.class).getChildAt(position).performClick();
        // containsAll is true for an empty mains argument, so a call with no names waits only for
        // tab 1 and a mains page with a view.
        Host.runUntil(() -> tab() == 1 && page(CategoryMainFragment.class) != null
                && Host.texts(page(CategoryMainFragment.class)).containsAll(Arrays.asList(mains)));
        return page(CategoryMainFragment.class);
    }

    @Test
    public void aChosenMainFiltersTheListAndFillsTheChipsWithItsSubs() {
        openPicker();
        RecyclerView mains = chooseHeader(0, "کیف زنانه", "کیف مردانه");
        // The chosen header is expected to have exactly the two mains named above.
        assertEquals(2, mains.getAdapter().getItemCount());

        // Child 1 is the second main; choosing it returns to the product list with that main as
        // the filter.
        mains.getChildAt(1).performClick();
        // 6 rows is the filtered count for that main, down from 21.
        Host.runUntil(() -> Host.shown(menu) instanceof ProductListFragment && rows() == 6);
        assertTrue(Host.texts(products).toString(), Host.texts(products).contains("کیف کمری مدل 12"));
        assertEquals("کیف مردانه", ((TextView) home.findViewById(R.id.category_tv)).getText().toString());
        RecyclerView chips = home.findViewById(R.id.category_horizontal_list_rv);
        // The sub-category chips fill after the filtered list, so the test waits until they are
        // shown with both chips.
        Host.runUntil(() -> chips.isShown() && chips.getChildCount() == 2);
        assertEquals(Arrays.asList("کیف اداری", "کیف کمری"), Host.texts(chips));

        // back clears the chosen main first
        menu.onBackPressed();
        // A back press with a main chosen stays on the list: the count returns to 21 and the
        // category bar hides.
        Host.runUntil(() -> rows() == 21);
        assertEquals(View.GONE, home.findViewById(R.id.category_rl).getVisibility());
    }

    @Test
    public void backStepsOneTabLeftThenCloses() {
        openPicker();
        chooseHeader(0, "کیف زنانه", "کیف مردانه");
        menu.onBackPressed();
        // Back from the mains tab steps to tab 0 without closing the picker.
        Host.runUntil(() -> tab() == 0);

        // another header replaces the mains page
        RecyclerView mains = chooseHeader(1, "کمربند", "کیف پول");
        // Choosing a second header replaces the mains page's contents instead of adding to them,
        // so again two mains.
        assertEquals(2, mains.getAdapter().getItemCount());
        menu.onBackPressed();
        Host.runUntil(() -> tab() == 0);
        menu.onBackPressed();
        // From tab 0, back closes the picker and leaves the unfiltered list of 21.
        Host.runUntil(() -> Host.shown(menu) instanceof ProductListFragment);
        assertEquals(21, rows());
        // No exit toast has been shown yet, so the press below is the first one on the list
        // screen.
        assertNull(ShadowToast.getTextOfLatestToast());

        menu.onBackPressed();
        // Only this third press on the list shows the "try again to exit" toast.
        assertEquals(menu.getString(R.string.try_again_to_exit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOpenTabIsKeptAcrossPauseAndResume() {
        openPicker();
        chooseHeader(0, "کیف زنانه");
        controller.pause();
        // On pause the picker saves the open tab's index, 1, under INDEX_KEY_STRING in the prefs
        // file "name"; the -1 default tells a missing entry apart from tab 0.
        assertEquals(1, menu.getSharedPreferences("name", Context.MODE_PRIVATE).getInt("INDEX_KEY_STRING", -1));
        controller.resume();
        // Gives the resumed picker time to restore the saved tab and move its pager.
        Host.runFor(500);
        assertEquals(1, tab());
        // Both the tab strip and the pager must be back on index 1.
        assertEquals(1, ((ViewPager2) picker.getView().findViewById(R.id.container)).getCurrentItem());
    }
}
