/*
 * Tests the invoice detail screen. One test writes its own customer, order, invoice and 21 lines
 * into the stub backend, sets that store id in UserPrefs and opens the invoice through
 * InvoicesFragmentTest's helpers. It then checks paging, that the totals row comes last, and
 * search. The other test exports invoice "#1" to a PDF and checks the text on its only page.
 */
package app.belvira.leather.fragments;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.pdf.PdfPaths;
import app.belvira.leather.utils.UserPrefs;
import stub.backend.Backend;

/** The invoice detail screen (the class is named CategoryFragment). */
@RunWith(RobolectricTestRunner.class)
public class CategoryFragmentTest {

    @Test
    public void theTotalsRowComesOnlyAfterTheLastPage() throws Exception {
        // A customer of its own with one invoice of 21 lines (one more than a page): 1000 x n each.
        Backend.execute("MERGE INTO stores (id, phone) KEY (id) VALUES (90902, '0090902')");
        Backend.execute("MERGE INTO orders (id, customer_id, seller_id, order_date, status, created_at) KEY (id)"
                + " VALUES (90931, 90902, 1, DATE '2024-06-01', '1', TIMESTAMP '2024-06-01 10:00:00')");
        Backend.execute("MERGE INTO invoices (id, order_id, customer_id, seller_id, invoice_date, discount) KEY (id)"
                + " VALUES (90902, 90931, 90902, 1, DATE '2024-06-02', 500)");
        // Line x is priced 1000 × x with quantity 1, so the subtotal is 1000 × (1 + … + 21) =
        // 231,000, and the 500 discount leaves 230,500.
        Backend.execute("MERGE INTO invoice_items (id, invoice_id, copy_id, title, image, price, qty, note) KEY (id)"
                + " SELECT 90900 + x, 90902, 100 + x, 'line ' || x, '', 1000 * x, 1, '' FROM SYSTEM_RANGE(1, 21)");
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        // The store id is saved before the invoices are opened, so the list shows customer 90902's
        // invoices.
        new UserPrefs(menu).setStoreId("90902");
        RecyclerView lines = InvoicesFragmentTest.openInvoice(menu, InvoicesFragmentTest.openInvoices(menu), "#90902");

        Host.runUntil(() -> lines.getAdapter().getItemCount() == 21); // 20 lines and the loading row
        // The totals row must not appear while more pages are left to load.
        assertFalse(hasTotals(lines));

        // Scrolling to the loading row at position 20 asks for the next page, and 21 lines plus
        // the totals row make 22 items.
        lines.scrollToPosition(20);
        Host.runUntil(() -> lines.getAdapter().getItemCount() == 22);
        // Position 21 is the totals row, which is scrolled into view so it gets attached.
        lines.scrollToPosition(21);
        Host.runUntil(() -> hasTotals(lines));
        String toman = " " + menu.getString(R.string.toman);
        assertEquals(Arrays.asList("231,000" + toman, "500" + toman, "230,500" + toman),
                Host.texts(lines.getChildAt(lines.getChildCount() - 1)));
        assertTrue(Host.texts(lines).contains("line 21"));

        // A search keeps lines 1 and 10-19; a blank one drops it and starts again from page 1.
        View screen = Host.shown(menu).getView();
        ((EditText) screen.findViewById(R.id.search_et)).setText("line 1");
        screen.findViewById(R.id.search_iv).performClick();
        // The 11 matching lines fit in one page, so the totals row follows at once with no loading
        // row.
        Host.runUntil(() -> lines.getAdapter().getItemCount() == 12); // 11 lines and the totals
        ((EditText) screen.findViewById(R.id.search_et)).setText("");
        screen.findViewById(R.id.search_iv).performClick();
        Host.runUntil(() -> lines.getAdapter().getItemCount() == 21);
    }

    /**
     * This checks only the attached child views, so the totals row counts only after it has been
     * scrolled into view.
     */
    private static boolean hasTotals(RecyclerView lines) {
        for (int i = 0; i < lines.getChildCount(); i++) {
            if (lines.getChildAt(i).findViewById(R.id.total_invoice_subtotal_tv_row) != null) return true;
        }
        return false;
    }

    @Test
    public void exportsTheInvoiceToAPdfWithItsLinesAndTotals() throws Exception {
        // The permission is granted before the tap, so create-PDF opens the title dialog directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        InvoicesFragmentTest.openInvoice(menu, InvoicesFragmentTest.openInvoices(menu), "#1");

        menu.findViewById(R.id.create_pdf_btn).performClick();
        AlertDialog title = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) title.findViewById(R.id.pdf_title_et)).setText("invoice1");
        title.findViewById(R.id.pdf_title_ok_btn).performClick();
        // The success toast is awaited before the file is opened, so the reader does not see a
        // file that is still being written.
        Host.runUntil(() -> menu.getString(R.string.pdf_success).equals(ShadowToast.getTextOfLatestToast()));

        PdfReader reader = new PdfReader(new File(PdfPaths.getPdfDirectory(menu), "invoice1.pdf").getPath());
        // The invoice's lines and totals must all fit on a single page.
        assertEquals(1, reader.getNumberOfPages());
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        reader.close();
        for (String line : new String[]{"کیف دستی مدل 02", "کیف اداری مدل 08", "کیف کمری مدل 11", "3,300,000"}) {
            // Three product titles and the figure 3,300,000 must each be found in the text
            // extracted from the page.
            assertTrue(line + " in " + text, YourOrderFragmentTest.pdfHolds(text, line));
        }
    }
}
