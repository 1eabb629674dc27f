/*
 * Covers the cart tab's order list for the signed-in customer: which orders it shows and how, the
 * status and search filters, paging past twenty orders, refreshing, a search racing a page load,
 * and an order placed from the cart. Extra rows go into the stub backend with ids from 90900 up
 * and customer stores 90901 and 90903, written with MERGE so existing keys are updated instead of
 * failing. C1's seeded orders stay untouched. The signed-in store is switched by writing UserPrefs
 * before the list opens. orderIds reduces a list's texts to the "#" entries, so checks ignore
 * dates, statuses and buttons.
 */
package app.belvira.leather.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.cart.DatabaseManager;
import app.belvira.leather.utils.UserPrefs;
import stub.backend.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class OrderListFragmentTest {

    /** The cart tab's "my orders" button, as the user reaches the list; waits for its first page. */
    static RecyclerView openOrders(MenuActivity menu) {
        menu.findViewById(R.id.navigation_cart).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof ShoppingCartFragment);
        menu.findViewById(R.id.my_orders_ll).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof OrderListFragment);
        RecyclerView list = menu.findViewById(R.id.yourOrder_list_rv);
        // Waits for laid-out rows, not just adapter data, so the texts can be read straight away.
        Host.runUntil(() -> list.getChildCount() > 0);
        return list;
    }

    @Test
    public void listsTheCustomersOrdersAndItsButtonOpensOne() {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        RecyclerView list = openOrders(menu);

        String view = menu.getString(R.string.view);
        // C1's three orders with the shop, newest first; C2's order 4 and the order 5 with S2 are not his.
        assertEquals(Arrays.asList(
                "#1", "2024/05/01", menu.getString(R.string.waiting_answer), "3", view,
                "#2", "2024/04/10", menu.getString(R.string.is_replied), "5", view,
                "#3", "2024/03/05", menu.getString(R.string.is_replied), "2", view), Host.texts(list));

        // Opens order #2 through its own row's view button, not by tapping the row.
        Host.rowWith(list, "#2").findViewById(R.id.order_view_btn).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof YourOrderFragment);
        List<String> header = Host.texts(Host.shown(menu).getView());
        // The detail header repeats the order's id without "#", its date, its status and its
        // count.
        assertEquals(Arrays.asList("2", "2024/04/10", menu.getString(R.string.is_replied), "5"), header.subList(0, 4));
    }

    @Test
    public void statusAndSearchFilterTheListAndABlankSearchDropsTheSearch() {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        RecyclerView list = openOrders(menu);
        Spinner status = menu.findViewById(R.id.filter_spinner);

        // (the two-argument form: Robolectric's one-argument form tells the listener once more itself)
        status.setSelection(0, false);
        // Status 0 keeps only the order still waiting for an answer.
        Host.runUntil(() -> orderIds(list).equals(Arrays.asList("#1")));
        long threads = Host.volleyThreads();
        status.setSelection(1, false);
        Host.runUntil(() -> orderIds(list).equals(Arrays.asList("#2", "#3")));
        // The count Host.volleyThreads reports is the same before and after this status change.
        assertEquals(threads, Host.volleyThreads());

        status.setSelection(2, false);
        // Status 2 shows all three orders again.
        Host.runUntil(() -> orderIds(list).size() == 3);
        EditText search = menu.findViewById(R.id.search_et);
        search.setText("مدل 16");
        menu.findViewById(R.id.search_iv).performClick();
        // The search text matches only order #3.
        Host.runUntil(() -> orderIds(list).equals(Arrays.asList("#3")));

        // A blank search drops the search: the whole list comes back, so later pages match it.
        search.setText("   ");
        menu.findViewById(R.id.search_iv).performClick();
        Host.runUntil(() -> orderIds(list).size() == 3);
    }

    /**
     * Signs in a customer of its own with 21 orders (one more than a page), so C1's orders stay as
     * seeded, and opens his list at its first page.
     */
    private static RecyclerView openManyOrders(MenuActivity menu) throws Exception {
        Backend.execute("MERGE INTO stores (id, phone) KEY (id) VALUES (90901, '0090901')");
        // Removes the order the refresh test inserts and never deletes, so this customer starts
        // with exactly 21.
        Backend.execute("DELETE FROM orders WHERE id = 90922");
        // SYSTEM_RANGE yields x from 1 to 21: ids 90901 to 90921, dated one day apart, so their
        // order by date is fixed and 90901 is the oldest.
        Backend.execute("MERGE INTO orders (id, customer_id, seller_id, order_date, status, created_at) KEY (id)"
                + " SELECT 90900 + x, 90901, 1, DATEADD('DAY', x, DATE '2023-01-01'), '0',"
                + " DATEADD('DAY', x, TIMESTAMP '2023-01-01 10:00:00')"
                + " FROM SYSTEM_RANGE(1, 21)");
        new UserPrefs(menu).setStoreId("90901");
        RecyclerView list = openOrders(menu);
        Host.runUntil(() -> list.getAdapter().getItemCount() == 21); // 20 orders and the loading row
        return list;
    }

    @Test
    public void pagesThroughManyOrdersAndRefreshShowsANewOne() throws Exception {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        RecyclerView list = openManyOrders(menu);

        list.scrollToPosition(20);
        // Position 20 is the loading row; reaching it fetches the second page, which holds only
        // the oldest order, 90901.
        Host.runUntil(() -> orderIds(list).contains("#90901"));

        // The new order is dated now, so it sorts before all 21 generated ones.
        Backend.execute("INSERT INTO orders (id, customer_id, seller_id, order_date, status, created_at)"
                + " VALUES (90922, 90901, 1, CURRENT_DATE, '0', LOCALTIMESTAMP)");
        ((SwipeRefreshLayout.OnRefreshListener) Host.shown(menu)).onRefresh();
        list.scrollToPosition(0);
        Host.runUntil(() -> orderIds(list).contains("#90922"));
        // Newest first: the new order must be the first id.
        assertTrue(orderIds(list).indexOf("#90922") == 0);
    }

    @Test
    public void aSearchMadeWhileTheNextPageIsOnItsWayShowsOnlyItsOwnRows() throws Exception {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        RecyclerView list = openManyOrders(menu);
        list.scrollToPosition(20); // the next page is asked for at the next layout
        // Runs only briefly, so the next page can still be outstanding when the search is made.
        Host.runFor(20);
        ((EditText) menu.findViewById(R.id.search_et)).setText("90905");
        menu.findViewById(R.id.search_iv).performClick();
        Host.runUntil(() -> orderIds(list).contains("#90905"));
        Host.runFor(1000);
        // After a further second, a page that arrives late must not be appended to the search
        // result.
        assertEquals(Arrays.asList("#90905"), orderIds(list));
    }

    @Test
    public void anOrderPlacedThroughTheCartIsListedAndOpens() throws Exception {
        // A customer of its own, so C1's seeded orders stay as they are.
        Backend.execute("MERGE INTO stores (id, phone) KEY (id) VALUES (90903, '0090903')");
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        new UserPrefs(menu).setStoreId("90903");
        // Writes two rows straight into the local cart database for store 90903, so the cart tab
        // has something to order.
        DatabaseManager cart = new DatabaseManager(menu);
        cart.open();
        cart.insertCartItem("103", "کیف دستی مدل 03", "", "2", "قهوه‌ای", "1", "", "90903");
        cart.insertCartItem("106", "کوله پشتی مدل 06", "", "1", "", "1", "", "90903");
        cart.close();
        menu.findViewById(R.id.navigation_cart).performClick();
        // The cart's order button exists only once the cart view has been inflated.
        Host.runUntil(() -> menu.findViewById(R.id.ok_cart_btn) != null);
        menu.findViewById(R.id.ok_cart_btn).performClick();

        // The cart opens the order list once the order is placed: the new order is the newest.
        Host.runUntil(() -> Host.shown(menu) instanceof OrderListFragment);
        RecyclerView list = Host.shown(menu).getView().findViewById(R.id.yourOrder_list_rv);
        Host.runUntil(() -> list.getChildCount() > 0);
        // Locale.US keeps Latin digits and the same yyyy/MM/dd form as the other dates asserted
        // here.
        String today = new java.text.SimpleDateFormat("yyyy/MM/dd", java.util.Locale.US).format(new java.util.Date());
        assertEquals(Arrays.asList(today, menu.getString(R.string.waiting_answer), "2"),
                Host.texts(list.getChildAt(0)).subList(1, 4));

        list.getChildAt(0).findViewById(R.id.order_view_btn).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof YourOrderFragment);
        RecyclerView items = Host.shown(menu).getView().findViewById(R.id.yourOrder_list_rv);
        // The order detail has one line per cart row.
        Host.runUntil(() -> items.getChildCount() == 2);
        assertEquals(Arrays.asList("کیف دستی مدل 03", "2", menu.getString(R.string.not_answered_yet), "قهوه‌ای"),
                Host.texts(items.getChildAt(0)));
        assertEquals("کوله پشتی مدل 06", Host.texts(items.getChildAt(1)).get(0));
    }

    private static List<String> orderIds(RecyclerView list) {
        List<String> ids = new java.util.ArrayList<>();
        for (String text : Host.texts(list)) {
            // Only order ids start with "#"; dates, statuses, counts and button labels are
            // dropped.
            if (text.startsWith("#")) ids.add(text);
        }
        return ids;
    }
}
