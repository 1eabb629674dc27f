/*
 * Tests of YourOrderFragment, the items of one order, reached through the order list's view button
 * or built directly as a notification with only an order id. They cover the item rows and their
 * availability icons, the search, opening an item's detail, the order-again button, the invoice
 * button, and export of the order to a PDF. The PDF tests cover writing, reading back and showing
 * the file, and the storage permission path. Tests that read the cart open DatabaseManager
 * themselves and close it after use.
 */
package app.belvira.leather.fragments;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.cart.DatabaseManager;
import app.belvira.leather.pdf.PdfPaths;
import app.belvira.leather.utils.FragmentNavigator;

/**
 * The tall screen lets all five items of order 2 be laid out as children at once, which the child
 * counts rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class YourOrderFragmentTest {

    /**
     * Titles of order 2's items. Indexes 0 to 3 are used below for the available, unavailable,
     * searched and not-answered rows.
     */
    private static final String[] ORDER_2 = {"کیف دستی مدل 02", "کوله پشتی مدل 05", "کیف اداری مدل 08",
            "کیف کمری مدل 10", "کیف کمری مدل 11"};

    /** From the cart tab's order list, the order's "view" button; waits for its items. */
    public static RecyclerView openOrder(MenuActivity menu, String order) {
        Host.rowWith(OrderListFragmentTest.openOrders(menu), order).findViewById(R.id.order_view_btn).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof YourOrderFragment);
        RecyclerView items = Host.shown(menu).getView().findViewById(R.id.yourOrder_list_rv);
        Host.runUntil(() -> items.getChildCount() > 0);
        return items;
    }

    @Test
    public void listsTheOrdersItemsAndOpensTheirImageAndProduct() {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        RecyclerView items = openOrder(menu, "#2");

        View bag = Host.rowWith(items, ORDER_2[1]);
        // A row shows the title, count, availability label and note.
        assertEquals(Arrays.asList(ORDER_2[1], "3", menu.getString(R.string.unavailable), "سایز بزرگ"), Host.texts(bag));
        assertEquals(5, items.getChildCount());

        bag.findViewById(R.id.ordered_product_img).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        // The search's parameters reach the stand-in: one item is left.
        View screen = Host.shown(menu).getView();
        ((EditText) screen.findViewById(R.id.search_et)).setText("مدل 08");
        screen.findViewById(R.id.search_iv).performClick();
        // The wait needs both the count and the title, since the list briefly keeps its old five
        // rows.
        Host.runUntil(() -> items.getChildCount() == 1 && Host.texts(items).contains(ORDER_2[2]));
        // A blank search drops the search: every item comes back.
        ((EditText) screen.findViewById(R.id.search_et)).setText("");
        screen.findViewById(R.id.search_iv).performClick();
        Host.runUntil(() -> items.getChildCount() == 5);

        Host.rowWith(items, ORDER_2[2]).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof ProductDetailFragment);
        Bundle args = Host.shown(menu).getArguments();
        // The detail is opened with the item's copy id 108, store id "1" and the product_detail
        // section.
        assertEquals("108", args.getString("view_product_copy_id"));
        assertEquals("1", args.getString("view_store_id"));
        assertEquals("product_detail", args.getString("section"));
    }

    @Test
    public void availabilityShowsItsIconAndColourPerState() {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        RecyclerView items = openOrder(menu, "#2");

        // Each availability state has its own icon, colour and label: not answered in grey,
        // available in blue, unavailable in red.
        assertAvailability(Host.rowWith(items, ORDER_2[3]), R.drawable.ic_baseline_horizontal_rule_24, R.color.grey_700, R.string.not_answered_yet);
        assertAvailability(Host.rowWith(items, ORDER_2[0]), R.drawable.ic_check_black_24dp, R.color.blue_500, R.string.available);
        assertAvailability(Host.rowWith(items, ORDER_2[1]), R.drawable.ic_baseline_schedule_24, R.color.red_500, R.string.unavailable);
    }

    private static void assertAvailability(View row, int icon, int colour, int text) {
        // The same resolved colour must tint the icon with SRC_ATOP and colour the label text.
        int color = ContextCompat.getColor(row.getContext(), colour);
        ImageView image = row.findViewById(R.id.ordered_available_img);
        TextView label = row.findViewById(R.id.ordered_available_tv);
        assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), image.getColorFilter());
        assertEquals(row.getContext().getString(text), label.getText().toString());
        assertEquals(color, label.getCurrentTextColor());
    }

    @Test
    public void openedAsANotificationItFirstLoadsTheOrderHeader() {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        // Built by hand with only order_id and is_notification, as a notification would open it.
        // The date and count are therefore not in the arguments and must be fetched.
        YourOrderFragment order = new YourOrderFragment();
        Bundle args = new Bundle();
        args.putString("order_id", "3");
        args.putBoolean("is_notification", true);
        order.setArguments(args);
        new FragmentNavigator(menu).addFragmentToContainer(order, R.id.nav_frame);
        Host.runUntil(() -> order.getView() != null);
        // The PDF buttons show once getYourOrder.php has given the header the arguments lack.
        View pdf = order.getView().findViewById(R.id.pdf_ll);
        Host.runUntil(() -> pdf.getVisibility() == View.VISIBLE);
        TextView date = order.getView().findViewById(R.id.order_date_tv);
        TextView count = order.getView().findViewById(R.id.order_count_tv);
        assertEquals("2024/03/05", date.getText().toString());
        assertEquals("2", count.getText().toString());
    }

    @Test
    public void orderAgainFillsAnEmptyCartAndOpensTheCartTab() {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        openOrder(menu, "#1");
        assertEquals(View.GONE, menu.findViewById(R.id.view_invoice_btn).getVisibility()); // order 1 has no invoice

        menu.findViewById(R.id.order_again_btn).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof ShoppingCartFragment);
        // Order 1's items still on offer (copy 125 is no longer active).
        assertEquals(Arrays.asList("101", "104"), cartCopies(menu));
        assertEquals("2", MenuActivity.cartBadge.getText().toString());
        assertEquals(View.VISIBLE, MenuActivity.cartBadge.getVisibility());
        // Bottom menu item 2 is the cart tab, and it is checked after the cart opens.
        assertTrue(MenuActivity.bottomMenu.getItem(2).isChecked());
    }

    @Test
    public void orderAgainIsRefusedWhileTheCartHoldsItems() {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        DatabaseManager cart = new DatabaseManager(menu);
        cart.open();
        // A row of copy 110 already in the signed-in customer's cart, which makes order again
        // refuse.
        cart.insertCartItem("110", "کیف کمری مدل 10", "", "1", "", "1", "", Host.CUSTOMER_ID);
        cart.close();
        openOrder(menu, "#1");

        menu.findViewById(R.id.order_again_btn).performClick();
        // There is no state to wait on when the request is refused, so the test runs the looper
        // for a fixed time.
        Host.runFor(1500);
        assertEquals(menu.getString(R.string.cart_not_empty), ShadowToast.getTextOfLatestToast());
        // The existing cart row is left as it was and nothing from order 1 is added.
        assertEquals(Arrays.asList("110"), cartCopies(menu));
        assertTrue(Host.shown(menu) instanceof YourOrderFragment);
    }

    private static List<String> cartCopies(MenuActivity menu) {
        DatabaseManager cart = new DatabaseManager(menu);
        cart.open();
        List<String> copies = new ArrayList<>();
        try (Cursor rows = cart.getCartItemsByBuyer(Host.CUSTOMER_ID)) {
            while (rows.moveToNext()) copies.add(rows.getString(1));
        }
        cart.close();
        return copies;
    }

    @Test
    public void viewInvoiceOpensTheOrdersInvoiceAsANotification() {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        openOrder(menu, "#2");
        View viewInvoice = menu.findViewById(R.id.view_invoice_btn);
        assertEquals(View.VISIBLE, viewInvoice.getVisibility());

        viewInvoice.performClick();
        // The invoice screen shown here is a CategoryFragment instance.
        Host.runUntil(() -> Host.shown(menu) instanceof CategoryFragment);
        View invoice = Host.shown(menu).getView();
        // The header comes from getYourInvoice.php: invoice 1 of order 2, 3 lines.
        Host.runUntil(() -> invoice.findViewById(R.id.pdf_ll).getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) invoice.findViewById(R.id.invoice_id_tv)).getText().toString());
        assertEquals("2", ((TextView) invoice.findViewById(R.id.order_id_tv)).getText().toString());
        assertEquals("2024/04/12", ((TextView) invoice.findViewById(R.id.invoice_date_tv)).getText().toString());
        // The screen shows the invoice id, the order id, the date and a count of 3.
        assertEquals("3", ((TextView) invoice.findViewById(R.id.invoice_count_tv)).getText().toString());
    }

    @Test
    public void exportsTheOrderToAPdfThatHoldsItsItemsAndShowsIt() throws Exception {
        // The permission is granted before the menu starts, so the export button opens the title
        // dialog at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        openOrder(menu, "#2");

        menu.findViewById(R.id.create_pdf_btn).performClick();
        AlertDialog title = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) title.findViewById(R.id.pdf_title_et)).setText(" order two ");
        title.findViewById(R.id.pdf_title_ok_btn).performClick();
        Host.runUntil(() -> menu.getString(R.string.pdf_success).equals(ShadowToast.getTextOfLatestToast()));

        // PdfPaths.getPdfDirectory is joined to the name with no separator added, so its value
        // must end in one.
        File pdf = new File(PdfPaths.getPdfDirectory(menu) + "order two.pdf");
        PdfReader reader = new PdfReader(pdf.getPath());
        assertEquals(1, reader.getNumberOfPages());
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        reader.close();
        for (String item : ORDER_2) {
            // Each title is checked on page 1 through pdfHolds, since the extracted text is not in
            // logical order.
            assertTrue(item + " in " + text, pdfHolds(text, item));
        }

        menu.findViewById(R.id.show_pdf_btn).performClick();
        Intent show = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, show.getAction());
        // The file is shared as a content URI of the app's file provider, with the space encoded
        // as %20, and a read grant.
        assertEquals("content://app.belvira.leather.fileprovider/pdf/order%20two.pdf", show.getData().toString());
        assertEquals("application/pdf", show.getType());
        assertTrue((show.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * Whether the text read from a PDF page holds the (Persian) text: the page has it in visual
     * order, in the shaped letter forms, so the text is put in that order (numbers stay as they
     * read) and the page's letters back in their plain forms.
     */
    static boolean pdfHolds(String page, String text) {
        // Reverses the whole text, then turns each digit run back so numbers read forward; commas
        // count as digits. For example "ab 12" reverses to "21 ba", and the run "21" is turned
        // back, giving "12 ba".
        Matcher numbers = Pattern.compile("[0-9,]+").matcher(new StringBuilder(text).reverse());
        StringBuffer visual = new StringBuffer();
        while (numbers.find()) numbers.appendReplacement(visual, new StringBuilder(numbers.group()).reverse().toString());
        numbers.appendTail(visual);
        // NFKC folds the page's shaped letter forms back to plain letters before the search.
        return Normalizer.normalize(page, Normalizer.Form.NFKC).contains(visual);
    }

    @Test
    public void aBlankPdfTitleDoesNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        openOrder(menu, "#2");

        menu.findViewById(R.id.create_pdf_btn).performClick();
        AlertDialog title = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) title.findViewById(R.id.pdf_title_et)).setText("   ");
        title.findViewById(R.id.pdf_title_ok_btn).performClick();
        // There is no state to wait on after a blank title, so the test runs the looper for a
        // fixed time.
        Host.runFor(1500);
        assertFalse(title.isShowing());
        assertEquals(title, ShadowAlertDialog.getLatestAlertDialog()); // no progress dialog either
        assertNull(ShadowToast.getLatestToast());
        // A title of spaces trims to nothing: the dialog closes, no progress dialog or toast
        // appears and the PDF directory stays empty.
        assertEquals(0, new File(PdfPaths.getPdfDirectory(menu)).list().length);
    }

    @Test
    public void withoutStoragePermissionItAsksThenOffersTheSettings() {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        openOrder(menu, "#2");

        menu.findViewById(R.id.create_pdf_btn).performClick();
        // Without the permission the tap asks for it and opens no title dialog. The request code
        // is kept so the denial can be sent back to the activity.
        int request = shadowOf(menu).getLastRequestedPermission().requestCode; // the screen's own request
        assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(menu).getLastRequestedPermission().requestedPermissions));
        assertNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pdf_title_et)); // no title dialog
        // Sends a denial back through the activity with the same code, as the system would.
        menu.onRequestPermissionsResult(request, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        Host.runFor(500);

        // Asked before and denied: the next tap offers the app's settings page.
        menu.findViewById(R.id.create_pdf_btn).performClick();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.access_permission_title), shadowOf(settings).getTitle().toString());
        // The positive button opens this package's app settings page and shows do_permission.
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.runFor(500);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:app.belvira.leather", intent.getData().toString());
        assertEquals(menu.getString(R.string.do_permission), ShadowToast.getTextOfLatestToast());
    }
}
