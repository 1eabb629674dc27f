/*
 * Reaches the invoice list from the cart tab, searches it, opens one invoice and follows a line to
 * its product. openInvoices and openInvoice are static helpers that wait on laid-out rows, so
 * other tests can reuse the same paths. The tall h1600dp screen lays out more rows at once, and
 * the totals assertion reads the last laid-out child.
 */
package app.belvira.leather.fragments;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class InvoicesFragmentTest {

    /** The cart tab's "invoices" button, as the user reaches the list; waits for its first page. */
    static RecyclerView openInvoices(MenuActivity menu) {
        menu.findViewById(R.id.navigation_cart).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof ShoppingCartFragment);
        menu.findViewById(R.id.invoice_ll).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof InvoicesFragment);
        // menu.findViewById searches the whole activity, which finds the list of the fragment just
        // shown.
        RecyclerView list = menu.findViewById(R.id.invoices_list_rv);
        Host.runUntil(() -> list.getChildCount() > 0);
        return list;
    }

    /** From the invoice list, the row's "view" button; waits for the invoice's lines. */
    static RecyclerView openInvoice(MenuActivity menu, RecyclerView list, String invoice) {
        Host.rowWith(list, invoice).findViewById(R.id.invoice_view_btn_row).performClick();
        // The invoice detail is shown in a CategoryFragment.
        Host.runUntil(() -> Host.shown(menu) instanceof CategoryFragment);
        RecyclerView lines = Host.shown(menu).getView().findViewById(R.id.invoice_detail_list_rv);
        Host.runUntil(() -> lines.getChildCount() > 0);
        return lines;
    }

    @Test
    public void listsTheInvoicesAndOpensOneWithItsLinesAndTotals() {
        MenuActivity menu = Host.startMenu(RuntimeEnvironment.getApplication());
        RecyclerView list = openInvoices(menu);
        String view = menu.getString(R.string.view);
        // Per row: order, invoice, date, line count.
        assertEquals(Arrays.asList("#2", "#1", "2024/04/12", "3", view, "#3", "#2", "2024/03/07", "2", view),
                Host.texts(list));

        EditText search = menu.findViewById(R.id.search_et);
        search.setText("3");
        menu.findViewById(R.id.search_iv).performClick();
        // Search "3" keeps only the row for order #3, invoice #2.
        Host.runUntil(() -> Host.texts(list).equals(Arrays.asList("#3", "#2", "2024/03/07", "2", view)));
        search.setText("");
        Host.shown(menu).getView().findViewById(R.id.search_close_iv).performClick();
        // Clearing the text and tapping the close mark brings both rows back: 2 rows of 5 texts
        // each is 10.
        Host.runUntil(() -> Host.texts(list).size() == 10);
        // emptied by hand (the close mark hides then) and searched: the search is dropped too
        search.setText("3");
        menu.findViewById(R.id.search_iv).performClick();
        // 5 texts means exactly one row matched.
        Host.runUntil(() -> Host.texts(list).size() == 5);
        search.setText("");
        menu.findViewById(R.id.search_iv).performClick();
        // An empty search through the search icon also drops the filter and restores both rows.
        Host.runUntil(() -> Host.texts(list).size() == 10);

        // #1 is the invoice number of the first row, whose order is #2.
        RecyclerView lines = openInvoice(menu, list, "#1");
        View header = Host.shown(menu).getView();
        // The header shows the order, the invoice, the date and the line count without the "#"
        // prefix.
        assertEquals(Arrays.asList("2", "1", "2024/04/12", "3"), Host.texts(header).subList(0, 4));
        String toman = " " + menu.getString(R.string.toman);
        // Each line shows its name, unit price, quantity, line total (890,000 × 2 = 1,780,000) and
        // its option text.
        assertEquals(Arrays.asList("کیف اداری مدل 08", "890,000" + toman, "2", "1,780,000" + toman, "بسته‌بندی هدیه"),
                Host.texts(Host.rowWith(lines, "کیف اداری مدل 08")));
        // After the last page, the totals: subtotal, discount and final amount.
        assertEquals(Arrays.asList("3,450,000" + toman, "150,000" + toman, "3,300,000" + toman),
                Host.texts(lines.getChildAt(lines.getChildCount() - 1)));

        Host.rowWith(lines, "کیف اداری مدل 08").performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof ProductDetailFragment);
        Bundle args = Host.shown(menu).getArguments();
        // Tapping a line opens that product's detail, passing the copy and store ids as strings.
        assertEquals("108", args.getString("view_product_copy_id"));
        assertEquals("1", args.getString("view_store_id"));
    }
}
