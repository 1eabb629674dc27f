/*
 * Robolectric tests that drive the menu activity through the Host helpers to open the cart popups
 * from a home-list row, from the product detail and from a detail reached through the cart tab.
 * Each test then reads the local cart table directly through DatabaseManager for buyer "3". It
 * also checks the static MenuActivity.cartBadge and whether the row or detail shows its add
 * control or its edit control. putInCart writes a row before the menu starts, so the activity
 * finds that item already in the cart when it first draws. onlyCartRow fails unless exactly one
 * row belongs to the buyer.
 */
package app.belvira.leather.dialog;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.cart.DatabaseManager;
import app.belvira.leather.fragments.ProductDetailFragment;
import app.belvira.leather.fragments.ShoppingCartFragment;

/** The add and edit popups, opened from the home list's rows and from the product detail. */
@RunWith(RobolectricTestRunner.class)
public class CartDialogTest {

    /**
     * The Robolectric application both starts the menu and opens DatabaseManager here, so the
     * tests read and write the same cart table the app uses.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void addFromAHomeRowStoresTheProductForTheUserAndRaisesTheBadge() {
        MenuActivity menu = Host.startMenu(context);
        View row = homeRow(menu, 0);

        // Host.tap returns the popup the tap opened, and its title is checked to be the add title,
        // which tells this popup apart from the edit one.
        View popup = Host.tap(row.findViewById(R.id.add_to_cart_img));
        assertEquals(context.getString(R.string.add_to_cart), Host.text(popup, R.id.shopping_cart_title_tv));
        // The count starts at 1, so two adds and one reduce leave 1 + 1 + 1 - 1 = 2, the count the
        // stored row must hold.
        Host.tap(popup.findViewById(R.id.add_count_img));
        Host.tap(popup.findViewById(R.id.add_count_img));
        Host.tap(popup.findViewById(R.id.reduce_count_img));
        ((TextView) popup.findViewById(R.id.explain_cart_et)).setText(" brown ");
        // The note was typed as " brown " with spaces but is expected back as "brown", so
        // confirming stores it trimmed.
        Host.tap(popup.findViewById(R.id.confirm_cart_tv));

        String[] stored = onlyCartRow("3");
        // Columns 1 to 8 are joined in putInCart's argument order: copy id, title, image URL,
        // count, note, seller, an empty field and buyer. Column 0 is left out of the comparison.
        assertEquals("124|جاکارتی مدل 24|https://app.example/media/p24-1.png|2|brown|1||3",
                String.join("|", Arrays.copyOfRange(stored, 1, 9)));
        assertEquals("1", MenuActivity.cartBadge.getText().toString());
        assertTrue(MenuActivity.cartBadge.isShown());
        // The row is fetched again after the confirm, and after the add its edit control shows in
        // place of the add icon.
        assertTrue(homeRow(menu, 0).findViewById(R.id.edit_cart_rl).isShown());
    }

    @Test
    public void theCountNeverGoesBelowOne() {
        MenuActivity menu = Host.startMenu(context);
        View popup = Host.tap(homeRow(menu, 0).findViewById(R.id.add_to_cart_img));
        // A reduce on a fresh popup, where the count is already 1, must leave the count at 1.
        Host.tap(popup.findViewById(R.id.reduce_count_img));
        assertEquals("1", Host.text(popup, R.id.count_tv));
        Host.tap(popup.findViewById(R.id.confirm_cart_tv));
        // Index 4 is the count column, so the floor of 1 also holds in what is stored.
        assertEquals("1", onlyCartRow("3")[4]);

        // After the add the row shows its edit control, so this checks the same floor in the edit
        // popup.
        View edit = Host.tap(homeRow(menu, 0).findViewById(R.id.edit_cart_rl));
        Host.tap(edit.findViewById(R.id.reduce_count_img));
        assertEquals("1", Host.text(edit, R.id.count_tv));
    }

    @Test
    public void aProductOfAnotherSellerIsRefusedFromARowAndFromTheDetail() {
        // The seeded row belongs to seller "2", so the cart already holds another seller's product
        // when a seller-1 product is offered.
        putInCart("126", "S2", "2");
        MenuActivity menu = Host.startMenu(context);
        // The number of windows is recorded so the test can show that neither refused tap opened a
        // popup window.
        int windows = windowCount();

        Host.tap(homeRow(menu, 0).findViewById(R.id.add_to_cart_img));
        assertEquals(context.getString(R.string.forbiden_add_cart), ShadowToast.getTextOfLatestToast());
        // The toast is cleared so the detail's refusal can't pass on the toast left by the row.
        ShadowToast.reset();
        Host.tap(homeRow(menu, 0));
        // Waiting for the detail's add button to be shown means the detail has loaded before it is
        // tapped.
        Host.runUntil(() -> Host.shown(menu) instanceof ProductDetailFragment
                && Host.shown(menu).getView().findViewById(R.id.add_to_cart_rl).isShown());
        Host.tap(Host.shown(menu).getView().findViewById(R.id.add_to_cart_rl));
        assertEquals(context.getString(R.string.forbiden_add_cart), ShadowToast.getTextOfLatestToast());

        assertEquals(windows, windowCount());
        // Only the seeded product 126 is still stored, so neither refused tap wrote a row.
        assertEquals("126", onlyCartRow("3")[1]);
        assertEquals("1", MenuActivity.cartBadge.getText().toString());
    }

    @Test
    public void editAndDeleteFromAHomeRowKeepTheRowAndLowerTheBadge() {
        // The seeded count 2 and note "note" make the first home row open in edit mode and prefill
        // the popup.
        putInCart("124", "جاکارتی مدل 24", "1");
        MenuActivity menu = Host.startMenu(context);
        RecyclerView list = menu.findViewById(R.id.picture_list_rv);
        View row = homeRow(menu, 0);
        // The adapter size is recorded to show that deleting the item updates the row's controls
        // without removing the row from the list.
        int rows = list.getAdapter().getItemCount();

        View popup = Host.tap(row.findViewById(R.id.edit_cart_rl));
        assertEquals("2", Host.text(popup, R.id.count_tv));
        assertEquals("note", Host.text(popup, R.id.explain_cart_et));
        // One add from the stored 2 gives 3, which with the new note is read back as "3 black".
        Host.tap(popup.findViewById(R.id.add_count_img));
        ((TextView) popup.findViewById(R.id.explain_cart_et)).setText("black");
        Host.tap(popup.findViewById(R.id.confirm_cart_tv));
        String[] stored = onlyCartRow("3");
        assertEquals("3 black", stored[4] + " " + stored[5]);

        // The same row view is reused, so it must still be bound to product 124 after the first
        // edit.
        popup = Host.tap(row.findViewById(R.id.edit_cart_rl));
        Host.tap(popup.findViewById(R.id.delete_from_cart_img));
        // Host.yes answers the deletion prompt, and nothing is removed before that answer.
        Host.yes();

        assertEquals(0, Host.cartRows("3"));
        assertEquals("0", MenuActivity.cartBadge.getText().toString());
        assertFalse(MenuActivity.cartBadge.isShown());
        assertTrue(homeRow(menu, 0).findViewById(R.id.add_to_cart_img).isShown());
        assertEquals(rows, list.getAdapter().getItemCount());
        // The popup must be detached from its window once the delete is confirmed.
        assertFalse(popup.isAttachedToWindow());
    }

    @Test
    public void addAndDeleteFromTheDetailUpdateBadgeAndTheHomeRowBehind() {
        MenuActivity menu = Host.startMenu(context);
        RecyclerView list = menu.findViewById(R.id.picture_list_rv);
        // homeRowCount waits for a first child before reading the adapter, so the count is not
        // taken from a list that is still empty.
        int rows = homeRowCount(menu);
        Host.tap(homeRow(menu, 0));
        Host.runUntil(() -> Host.shown(menu) instanceof ProductDetailFragment
                && Host.shown(menu).getView().findViewById(R.id.add_to_cart_rl).isShown());
        View detail = Host.shown(menu).getView();

        // The inner tap opens the add popup from the detail and the outer tap confirms it at the
        // default count of 1.
        Host.tap(Host.tap(detail.findViewById(R.id.add_to_cart_rl)).findViewById(R.id.confirm_cart_tv));
        assertEquals("124", onlyCartRow("3")[1]);
        assertEquals("1", MenuActivity.cartBadge.getText().toString());
        assertTrue(detail.findViewById(R.id.edit_cart_rl).isShown());
        // The home list sits behind the detail, so the row's own visibility flag is checked rather
        // than isShown, which needs every ancestor to be visible.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.edit_cart_rl).getVisibility());

        View popup = Host.tap(detail.findViewById(R.id.edit_cart_rl));
        Host.tap(popup.findViewById(R.id.delete_from_cart_img));
        Host.yes();
        assertEquals(0, Host.cartRows("3"));
        assertEquals("0", MenuActivity.cartBadge.getText().toString());
        assertTrue(detail.findViewById(R.id.add_to_cart_rl).isShown());
        // The row behind the detail goes back to its add icon, so a delete made in the detail also
        // reaches the home list.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.add_to_cart_img).getVisibility());
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    @Test
    public void deleteInADetailOpenedFromTheCartClosesThePopup() {
        putInCart("124", "جاکارتی مدل 24", "1");
        MenuActivity menu = Host.startMenu(context);
        Host.tap(menu.findViewById(R.id.navigation_cart));
        Host.runUntil(() -> Host.shown(menu) instanceof ShoppingCartFragment);
        RecyclerView cart = menu.findViewById(R.id.cart_list_rv);
        // The test waits until the cart list has two child views before tapping the first, which
        // opens product 124's detail.
        Host.runUntil(() -> cart.getChildCount() == 2);
        Host.tap(cart.getChildAt(0));
        Host.runUntil(() -> Host.shown(menu) instanceof ProductDetailFragment
                && Host.shown(menu).getView().findViewById(R.id.edit_cart_rl).isShown());

        // The detail was reached from the cart, and the product is already in it, so the edit
        // control is what shows.
        View popup = Host.tap(Host.shown(menu).getView().findViewById(R.id.edit_cart_rl));
        Host.tap(popup.findViewById(R.id.delete_from_cart_img));
        Host.yes();

        // A delete made in a detail opened from the cart must close the popup as well.
        assertFalse(popup.isAttachedToWindow());
        assertEquals(0, Host.cartRows("3"));
        assertEquals("0", MenuActivity.cartBadge.getText().toString());
    }

    /**
     * The position is an index among the attached child views, not among adapter positions, and
     * the method waits until that child exists.
     */
    private static View homeRow(MenuActivity menu, int position) {
        RecyclerView list = menu.findViewById(R.id.picture_list_rv);
        Host.runUntil(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private static int homeRowCount(MenuActivity menu) {
        homeRow(menu, 0);
        return ((RecyclerView) menu.findViewById(R.id.picture_list_rv)).getAdapter().getItemCount();
    }

    /**
     * WindowManagerGlobal keeps every window view of the process, so a popup or dialog that opens
     * adds one to this count.
     */
    private static int windowCount() {
        return android.view.WindowManagerGlobal.getInstance().getWindowViews().size();
    }

    /** A row as the add popup stores it: count 2, note "note", bought by the demo customer. */
    private void putInCart(String copyId, String title, String seller) {
        // The database is opened only for this insert and closed at once, leaving no open handle
        // when the activity starts.
        DatabaseManager db = new DatabaseManager(context).open();
        db.insertCartItem(copyId, title, "", "2", "note", seller, "", "3");
        db.close();
    }

    /**
     * This reads the first nine columns as strings. try-with-resources closes the cursor before
     * finally closes the database, even when the single-row assertion fails.
     */
    private String[] onlyCartRow(String buyer) {
        DatabaseManager db = new DatabaseManager(context).open();
        try (Cursor cursor = db.getCartItemsByBuyer(buyer)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            String[] row = new String[9];
            for (int i = 0; i < 9; i++) row[i] = cursor.getString(i);
            return row;
        } finally {
            db.close();
        }
    }
}
