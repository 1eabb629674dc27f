/*
 * Tests the search screen opened from the home tab. A submitted word filters the product list and
 * the chips, and the recent searches are kept through DatabaseManager. openHome seeds recent words
 * into the database before the menu starts and waits for the first page of 21 rows. recent reads
 * the words the adapter shows, while storedSearches counts the rows stored, so each test can check
 * both the screen and the storage.
 */
package app.belvira.leather.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.adapter.RecentSearchAdapter;
import app.belvira.leather.cart.DatabaseManager;

/** The home tab's search screen and the recent searches it keeps. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    private MenuActivity menu;
    private View home;
    private RecyclerView products;

    private void openHome(String... recent) {
        DatabaseManager database = new DatabaseManager(RuntimeEnvironment.getApplication());
        database.open();
        // The words are inserted before the menu starts and in the order given, so the last word
        // is the newest one the search screen reads.
        for (String word : recent) database.insertRecentSearch(word);
        database.close();
        menu = Host.startMenu(RuntimeEnvironment.getApplication());
        home = Host.shown(menu).getView();
        products = home.findViewById(R.id.picture_list_rv);
        Host.runUntil(() -> rows() == 21);
    }

    private int rows() {
        return products.getAdapter() == null ? 0 : products.getAdapter().getItemCount();
    }

    /** Taps the search text and waits for the search screen. */
    private View openSearch() {
        home.findViewById(R.id.kala_search_tv).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof SearchFragment && Host.shown(menu).getView() != null);
        return Host.shown(menu).getView();
    }

    /** Types the word and submits it from the keyboard. */
    private void submit(View search, String word) {
        EditText box = search.findViewById(R.id.search_et);
        box.setText(word);
        // The editor action is sent the way the keyboard's search key would send it, which is the
        // path that submits the word.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static List<String> recent(View search) {
        RecentSearchAdapter adapter = (RecentSearchAdapter) ((RecyclerView) search.findViewById(R.id.recent_search_rv)).getAdapter();
        List<String> words = new ArrayList<>();
        // The adapter's index order is the order shown on screen.
        for (int i = 0; i < adapter.getItemCount(); i++) words.add(adapter.getSearch(i));
        return words;
    }

    private static int storedSearches() {
        DatabaseManager database = new DatabaseManager(RuntimeEnvironment.getApplication());
        database.open();
        Cursor cursor = database.getRecentSearches();
        int count = cursor.getCount();
        // The cursor is closed before the database it came from.
        cursor.close();
        database.close();
        return count;
    }

    @Test
    public void aSubmittedWordFiltersProductsAndChipsAndIsKept() {
        openHome();
        submit(openSearch(), "کمربند");
        // Six product rows and no loading row match the word, and the chips narrow to the two
        // categories that contain it.
        Host.runUntil(() -> Host.shown(menu) instanceof ProductListFragment && rows() == 6);
        assertEquals("کمربند", ((TextView) home.findViewById(R.id.kala_search_tv)).getText().toString());
        RecyclerView chips = home.findViewById(R.id.category_horizontal_list_rv);
        Host.runUntil(() -> chips.getChildCount() == 2);
        assertEquals(Arrays.asList("کمربند کلاسیک", "کمربند اسپرت"), Host.texts(chips));

        View search = openSearch();
        assertEquals("کمربند", ((EditText) search.findViewById(R.id.search_et)).getText().toString());
        assertEquals(Arrays.asList("کمربند"), recent(search));
    }

    @Test
    public void recentSearchesComeNewestFirstWithoutRepeatsAndAtMostTen() {
        openHome("w1", "w2", "w3", "w4", "w5", "w6", "w7", "w8", "w9", "w10", "w11");
        View search = openSearch();
        // Eleven seeded words come back newest first and capped at ten, so w1 is dropped.
        assertEquals(Arrays.asList("w11", "w10", "w9", "w8", "w7", "w6", "w5", "w4", "w3", "w2"), recent(search));

        submit(search, "w5");
        Host.runUntil(() -> Host.shown(menu) instanceof ProductListFragment);
        // Submitting w5 again moves it to the front rather than adding a repeat, and the list
        // stays at ten.
        assertEquals(Arrays.asList("w5", "w11", "w10", "w9", "w8", "w7", "w6", "w4", "w3", "w2"), recent(openSearch()));
    }

    @Test
    public void aRecentEntryFillsTheBoxItsCrossDeletesItAndClearAllAsksFirst() {
        openHome("a", "b", "c");
        View search = openSearch();
        RecyclerView list = search.findViewById(R.id.recent_search_rv);
        Host.runUntil(() -> list.getChildCount() == 3);

        // The rows are shown newest first (c, b, a), so the cross on row 1 deletes b from both the
        // list and the database.
        list.getChildAt(1).findViewById(R.id.close_recent_iv_row).performClick();
        assertEquals(Arrays.asList("c", "a"), recent(search));
        assertEquals(2, storedSearches());

        Host.runUntil(() -> list.getChildCount() == 2);
        // Tapping a row puts its word in the box without submitting it.
        list.getChildAt(0).performClick();
        assertEquals("c", ((EditText) search.findViewById(R.id.search_et)).getText().toString());

        search.findViewById(R.id.close_iv).performClick();
        search.findViewById(R.id.clear_all_recent_tv).performClick();
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Clear all first only asks: the 2 rows stay stored until the positive button is tapped,
        // which then empties the storage and hides the recent section.
        assertEquals(2, storedSearches());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runFor(100);
        assertEquals(0, storedSearches());
        assertEquals(View.GONE, search.findViewById(R.id.recent_search_cl).getVisibility());
    }

    @Test
    public void aWordNothingMatchesShowsTheEmptyLayoutAndABlankSubmitClearsTheSearch() {
        openHome();
        submit(openSearch(), "zzz");
        View empty = home.findViewById(R.id.nothing_layout_kala);
        Host.runUntil(() -> Host.shown(menu) instanceof ProductListFragment && empty.getVisibility() == View.VISIBLE);
        // A word that matches nothing leaves no rows and hides the chips and the catalog button
        // beside the empty layout.
        assertEquals(0, rows());
        assertEquals(View.GONE, home.findViewById(R.id.category_horizontal_list_rv).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.catalog_btn).getVisibility());

        submit(openSearch(), "  ");
        Host.runUntil(() -> rows() == 21);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("", ((TextView) home.findViewById(R.id.kala_search_tv)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.catalog_btn).getVisibility());
        // A blank submit clears the search and brings back the first page, and it is not stored:
        // only the earlier word remains.
        assertTrue(storedSearches() == 1);
    }
}
