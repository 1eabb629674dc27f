/*
 * Tests the catalog tab. openCatalogTab starts the menu, switches to CatalogFragment and waits for
 * rows, and the tests check the listed titles, that a catalog opens its image screen, and paging
 * and pull-to-refresh against catalogs added to the stub backend. The added rows are deleted in
 * finally so other tests see only the two seed catalogs.
 */
package app.belvira.leather.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;
import stub.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class CatalogFragmentTest {

    /**
     * Set by openCatalogTab and read later by each test to find the fragment currently shown.
     */
    private MenuActivity menu;

    private RecyclerView openCatalogTab() {
        menu = Host.startMenu(RuntimeEnvironment.getApplication());
        menu.findViewById(R.id.navigation_catalog).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof CatalogFragment);
        RecyclerView list = Host.shown(menu).requireView().findViewById(R.id.catalog_list_rv);
        // This waits for at least one row, since the first page loads after the fragment appears.
        Host.runUntil(() -> list.getChildCount() > 0);
        return list;
    }

    private static String lastTitle(RecyclerView list) {
        // Takes the last text among the list's attached views, which is the bottom row once the
        // list has been scrolled to its end.
        List<String> texts = Host.texts(list);
        return texts.get(texts.size() - 1);
    }

    @Test
    public void theCatalogTabListsTheShopsCatalogsAndACatalogOpensItsImages() {
        RecyclerView list = openCatalogTab();
        assertEquals(Arrays.asList("کاتالوگ کیف ۱۴۰۳", "کاتالوگ کمربند"), Host.texts(list));

        list.getChildAt(1).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof CatalogImageFragment);
        View images = Host.shown(menu).requireView();
        assertEquals("کاتالوگ کمربند", ((TextView) images.findViewById(R.id.name_bar)).getText().toString());
        RecyclerView rows = images.findViewById(R.id.picture_list_rv);
        Host.runUntil(() -> rows.getChildCount() > 0);
        assertEquals(3, rows.getAdapter().getItemCount());
        // The first image row shows its position over the total, here 1 of the catalog's 3 images.
        assertEquals(Arrays.asList("1", " / ", "3"), Host.texts(rows.getChildAt(0)));
    }

    @Test
    public void pagingStopsAtTheLastPageAndARefreshStartsAgainFromPageOne() throws Exception {
        // 25 catalogs: page 1 holds 20 and a loading row, page 2 the last 5
        Backend.execute("INSERT INTO catalogs (id, shop_id, title, sort_no)"
                + " SELECT X, 1, 'Catalog ' || X, X FROM SYSTEM_RANGE(1001, 1023)");
        // Ids 1001 to 1023 add 23 catalogs, which with the 2 seed catalogs makes 25.
        try {
            RecyclerView list = openCatalogTab();
            // The first page holds 20 catalogs plus one loading row, so the adapter has 21 items.
            assertEquals(21, list.getAdapter().getItemCount());

            Host.scroll(list, 100000);
            Host.runUntil(() -> list.getAdapter().getItemCount() == 25);
            // A second scroll past the end, followed by a full second of waiting, must not add
            // items, so no third page is appended after the last page.
            Host.scroll(list, 100000);
            Host.runFor(1000);
            assertEquals(25, list.getAdapter().getItemCount());
            // The added catalogs are sorted by sort_no, so the one with the highest id comes last.
            assertEquals("Catalog 1023", lastTitle(list));

            Host.scroll(list, -100000);
            // The Volley thread count is taken before the refresh, so the check at the end shows
            // the refresh started no extra request threads.
            long threads = Host.volleyThreads();
            CatalogFragment catalogs = (CatalogFragment) Host.shown(menu);
            Host.pullToRefresh(catalogs.requireView().findViewById(R.id.swipeRefresh), catalogs);
            // Back to 21 items: the refresh drops the 25 loaded items and loads page 1 again.
            Host.runUntil(() -> list.getAdapter().getItemCount() == 21);
            assertEquals("کاتالوگ کیف ۱۴۰۳", Host.texts(list).get(0));
            assertEquals(threads, Host.volleyThreads());
        } finally {
            Backend.execute("DELETE FROM catalogs WHERE id BETWEEN 1001 AND 1023");
        }
    }
}
