/*
 * Tests of the cart tab, which put rows straight into the local cart database through
 * DatabaseManager and then read both the screen and the database back. Only rows of the current
 * buyer ("3" after Host.startMenu, "80" in the order test) are listed. The list holds one view per
 * item plus a last view carrying the order button, so with two items that button sits at child 2.
 * They cover the count buttons, the edit popup, delete with confirmation, refresh of an empty
 * cart, sending the order, a refused order and the two list buttons. openCart and putInCart are
 * also used by VideoFragmentTest.
 */
package app.belvira.leather.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.cart.DatabaseManager;
import app.belvira.leather.utils.UserPrefs;
import stub.backend.Backend;

/** The cart tab: its rows, their buttons, placing the order and the two list buttons. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingCartFragmentTest {

    /**
     * Titles of product copies 124 and 123, as the rows show them.
     */
    private static final String T24 = "جاکارتی مدل 24";
    private static final String T23 = "جاکارتی مدل 23";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theCartListsTheUsersRowsChangesCountsInPlaceAndOpensTheDetail() {
        putInCart("124", T24, "2", "note", "3");
        putInCart("123", T23, "1", "", "3");
        // A row of buyer "4", which must be left out: the count shows 2, not 3.
        putInCart("110", "another user's", "1", "", "4");
        MenuActivity menu = Host.startMenu(context);
        RecyclerView cart = openCart(menu);

        assertEquals("2", Host.text(Host.shown(menu).getView(), R.id.cart_count_tv));
        // Rows appear in the order they were inserted, so child 0 is copy 124 and child 1 is copy
        // 123.
        assertTrue(Host.texts(cart.getChildAt(0)).containsAll(List.of(T24, "2", "note")));
        assertTrue(Host.texts(cart.getChildAt(1)).containsAll(List.of(T23, "1")));
        Host.tap(cart.getChildAt(0).findViewById(R.id.add_count_img));
        assertEquals("3", Host.text(cart.getChildAt(0), R.id.cart_product_count_tv));
        // The plus button updates the database as well as the view: column 4 of the row is the
        // count, which goes from 2 to 3.
        assertEquals("3", cartRow("124")[4]);
        // Copy 123 starts at count 1 and stays at 1 after the minus tap, both on screen and in the
        // database.
        Host.tap(cart.getChildAt(1).findViewById(R.id.reduce_count_img));
        assertEquals("1", Host.text(cart.getChildAt(1), R.id.cart_product_count_tv));
        assertEquals("1", cartRow("123")[4]);

        Host.tap(cart.getChildAt(0));
        Host.runUntil(() -> Host.shown(menu) instanceof ProductDetailFragment
                && Host.texts(Host.shown(menu).getView()).contains(T24));
    }

    @Test
    public void theEditAndDeleteIconsChangeAndRemoveRowsUntilTheCartIsEmpty() {
        putInCart("124", T24, "2", "note", "3");
        putInCart("123", T23, "1", "", "3");
        MenuActivity menu = Host.startMenu(context);
        RecyclerView cart = openCart(menu);
        View screen = Host.shown(menu).getView();

        // Host.tap returns the popup the edit icon opened. The popup's plus raises the count from
        // 2 to 3, and the note is replaced.
        View popup = Host.tap(cart.getChildAt(0).findViewById(R.id.edit_cart_img));
        assertEquals(context.getString(R.string.edit_in_cart), Host.text(popup, R.id.shopping_cart_title_tv));
        Host.tap(popup.findViewById(R.id.add_count_img));
        ((TextView) popup.findViewById(R.id.explain_cart_et)).setText("black");
        Host.tap(popup.findViewById(R.id.confirm_cart_tv));
        assertTrue(Host.texts(cart.getChildAt(0)).containsAll(List.of(T24, "3", "black")));
        // Column 5 holds the note, so this reads the new count and note together.
        assertEquals("3 black", cartRow("124")[4] + " " + cartRow("124")[5]);

        popup = Host.tap(cart.getChildAt(0).findViewById(R.id.edit_cart_img));
        // Deleting from the popup asks for confirmation, which Host.yes accepts.
        Host.tap(popup.findViewById(R.id.delete_from_cart_img));
        Host.yes();
        // Two views remain after deleting one item: the other item and the view with the order
        // button.
        assertEquals(2, cart.getAdapter().getItemCount());
        assertTrue(Host.texts(cart.getChildAt(0)).contains(T23));
        // The badge is a static view on MenuActivity, and it tracks the cart's row count alongside
        // the tab's own counter.
        assertEquals("1", MenuActivity.cartBadge.getText().toString());
        assertEquals("1", Host.text(screen, R.id.cart_count_tv));

        Host.tap(cart.getChildAt(0).findViewById(R.id.cart_product_remove_img));
        // Removing the last row empties buyer 3's cart, hides the badge and shows the empty
        // layout.
        Host.yes();
        assertEquals(0, Host.cartRows("3"));
        assertEquals("0", MenuActivity.cartBadge.getText().toString());
        assertFalse(MenuActivity.cartBadge.isShown());
        assertTrue(screen.findViewById(R.id.nothing_layout).isShown());
    }

    @Test
    public void anEmptyCartShowsTheEmptyLayoutAndPullToRefreshReloads() {
        MenuActivity menu = Host.startMenu(context);
        RecyclerView cart = openCart(menu);
        ShoppingCartFragment screen = (ShoppingCartFragment) Host.shown(menu);
        assertTrue(screen.getView().findViewById(R.id.nothing_layout).isShown());

        putInCart("124", T24, "2", "", "3");
        // Calls the refresh handler directly, as a pull gesture would. It must read the row
        // inserted after the tab had opened.
        screen.onRefresh();
        // Two children: the one item plus the view with the order button.
        Host.runUntil(() -> cart.getChildCount() == 2);
        assertFalse(screen.getView().findViewById(R.id.nothing_layout).isShown());
        assertTrue(Host.texts(cart.getChildAt(0)).contains(T24));
    }

    @Test
    public void placingTheOrderSendsEveryItemNotifiesEmptiesTheCartAndOpensTheOrderList() throws Exception {
        // A customer of this test's own, so the seed's orders stay as other tests read them.
        Backend.execute("MERGE INTO stores (id, person_name, country_id) KEY (id) VALUES (?, ?, ?)", 80, "cart test", 2);
        // For a SELECT, Backend.execute returns the number of rows found, so this is customer 80's
        // order count before the test.
        int orders = Backend.execute("SELECT id FROM orders WHERE customer_id = ?", 80);
        putInCart("124", T24, "2", "note", "80");
        putInCart("123", T23, "1", "", "80");
        // Signs in and sets store id 80 before the activity is built, so the new menu reads buyer
        // 80's cart rows.
        Host.signIn(context);
        new UserPrefs(context).setStoreId("80");
        MenuActivity menu = Host.waitForMenu(Robolectric.buildActivity(MenuActivity.class).setup().get());
        RecyclerView cart = openCart(menu);

        // Child 1 is copy 123, raised from 1 to 2, and child 2 holds the order button.
        Host.tap(cart.getChildAt(1).findViewById(R.id.add_count_img));
        Host.tap(cart.getChildAt(2).findViewById(R.id.ok_cart_btn));
        Host.runUntil(() -> Host.shown(menu) instanceof OrderListFragment);

        assertEquals(orders + 1, Backend.execute("SELECT id FROM orders WHERE customer_id = ?", 80));
        // Counts items of customer 80's newest order for seller 1 that match what the cart held at
        // send time. That is copy 124 with quantity 2 and its note, and copy 123 with its raised
        // quantity 2, so both items match.
        assertEquals(2, Backend.execute("SELECT i.id FROM order_items i JOIN orders o ON o.id = i.order_id"
                + " WHERE o.customer_id = ? AND o.seller_id = 1 AND o.id = (SELECT MAX(id) FROM orders WHERE customer_id = ?)"
                + " AND ((i.copy_id = 124 AND i.quantity = 2 AND i.note = 'note') OR (i.copy_id = 123 AND i.quantity = 2))", 80, 80));
        // The notification is written after the order, so this polls until exactly one
        // notification for store 80 has a title starting with T24 followed by "=>".
        Host.runUntil(() -> {
            try {
                return Backend.execute("SELECT id FROM notifications WHERE fields LIKE ? AND fields LIKE ?",
                        "%\"store_id\":\"80\"%", "%\"title\":\"" + T24 + "=>%") == 1;
            } catch (Exception e) {
                // The polling lambda cannot throw a checked exception, so a failed query becomes
                // an assertion failure.
                throw new AssertionError(e);
            }
        });
        // A sent order empties the buyer's cart and resets the badge.
        assertEquals(0, Host.cartRows("80"));
        assertEquals("0", MenuActivity.cartBadge.getText().toString());
        assertFalse(MenuActivity.cartBadge.isShown());
        RecyclerView orderList = Host.shown(menu).getView().findViewById(R.id.yourOrder_list_rv);
        Host.runUntil(() -> orderList.getChildCount() > 0);
        assertTrue(Host.texts(orderList.getChildAt(0)).get(0).startsWith("#1"));
    }

    @Test
    public void aFailedSendShowsTheServersErrorAndKeepsTheWholeCart() throws Exception {
        putInCart("124", T24, "2", "note", "3");
        putInCart("123", T23, "1", "", "3");
        MenuActivity menu = Host.startMenu(context);
        RecyclerView cart = openCart(menu);
        // Copy 123 is deactivated after the cart has loaded, so the server refuses the order. The
        // finally block reactivates it before any assertion can fail.
        Backend.execute("UPDATE product_copies SET active = 0 WHERE id = ?", 123);
        try {
            Host.tap(cart.getChildAt(2).findViewById(R.id.ok_cart_btn));
            Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            Backend.execute("UPDATE product_copies SET active = 1 WHERE id = ?", 123);
        }

        // The toast shows the server's error message for the inactive copy.
        assertEquals("محصول 123 موجود نیست", ShadowToast.getTextOfLatestToast());
        // The extra half second gives any late clearing of the cart time to happen before the
        // checks.
        Host.runFor(500);
        // Three views: both items plus the order button, which is still shown.
        assertEquals(3, cart.getAdapter().getItemCount());
        assertTrue(Host.texts(cart.getChildAt(1)).contains(T23));
        assertTrue(cart.getChildAt(2).findViewById(R.id.ok_cart_btn).isShown());
        // Both rows are still in the database and the badge still reads 2, so nothing was removed
        // after the failed send.
        assertEquals(2, Host.cartRows("3"));
        assertEquals("2", MenuActivity.cartBadge.getText().toString());
        assertTrue(Host.shown(menu) instanceof ShoppingCartFragment);
    }

    @Test
    public void myOrdersAndInvoicesOpenTheirLists() {
        MenuActivity menu = Host.startMenu(context);
        openCart(menu);
        View screen = Host.shown(menu).getView();

        Host.tap(screen.findViewById(R.id.my_orders_ll));
        assertTrue(Host.shown(menu) instanceof OrderListFragment);
        Host.tap(screen.findViewById(R.id.invoice_ll));
        assertTrue(Host.shown(menu) instanceof InvoicesFragment);
    }

    /** Opens the cart tab and waits for its list. */
    static RecyclerView openCart(MenuActivity menu) {
        Host.tap(menu.findViewById(R.id.navigation_cart));
        Host.runUntil(() -> Host.shown(menu) instanceof ShoppingCartFragment);
        return menu.findViewById(R.id.cart_list_rv);
    }

    /** A row as the add popup stores it for a product of the shop (seller 1). */
    static void putInCart(String copyId, String title, String count, String note, String buyer) {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication()).open();
        db.insertCartItem(copyId, title, "", count, note, "1", "", buyer);
        db.close();
    }

    /**
     * Reads the first row of buyer 3 for the copy id, with all nine columns as strings. The
     * try-with-resources closes the cursor, and the finally block closes the database after the
     * row is copied.
     */
    private String[] cartRow(String copyId) {
        DatabaseManager db = new DatabaseManager(context).open();
        try (Cursor cursor = db.findCartItem(copyId, "3")) {
            cursor.moveToFirst();
            String[] row = new String[9];
            for (int i = 0; i < 9; i++) row[i] = cursor.getString(i);
            return row;
        } finally {
            db.close();
        }
    }
}
