/*
 * Checks the settings tab's unread badge and the inbox reached from it: row texts, expanding a
 * message, marking messages read, opening a link and greying read rows. The unread count and read
 * ids live in UserPrefs, which the test and the app share through the application context. The
 * tests therefore seed read ids before starting the menu and poll getBadgeCount for the count the
 * app computes. grey() decides whether a row is read from its background colour, and row() looks
 * rows up by adapter position so recycled views do not mix up positions.
 */
package app.belvira.leather.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.adapter.MessageAdapter;
import app.belvira.leather.utils.UserPrefs;
import stub.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class InboxFragmentTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final UserPrefs prefs = new UserPrefs(app);

    /** Starts the menu, waits for its unread count and opens the settings tab. */
    private OtherFragment settingsAfterCount(String count) {
        MenuActivity menu = Host.startMenu(app);
        // The count is stored as a string; waiting for it ensures the count request has finished
        // before settings opens, so the badge shows the final value.
        Host.runUntil(() -> prefs.getBadgeCount().equals(count));
        return OtherFragmentTest.openSettings(menu);
    }

    /** Taps the settings' messages row and waits for the inbox to list that many messages. */
    private RecyclerView openInbox(OtherFragment settings, int messages) {
        MenuActivity menu = (MenuActivity) settings.getActivity();
        settings.getView().findViewById(R.id.yourmessage_cv).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof InboxFragment && Host.shown(menu).getView() != null);
        RecyclerView list = Host.shown(menu).getView().findViewById(R.id.fragment_inbox_listview);
        // Both the adapter's count and at least one laid-out row are needed before rows can be
        // looked up.
        Host.runUntil(() -> list.getAdapter().getItemCount() == messages && list.getChildCount() > 0);
        return list;
    }

    private boolean grey(View row) {
        Drawable background = row.getBackground();
        // Any background that is not a ColorDrawable, including none, counts as not grey.
        return background instanceof ColorDrawable
                && ((ColorDrawable) background).getColor() == ContextCompat.getColor(app, R.color.grey_200);
    }

    private View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for positions that are not laid out, so
        // callers pass only positions on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void messagesShowTheUnreadBadgeListTheMessagesAndATapMarksOneReadAndOpensItsLink() {
        OtherFragment settings = settingsAfterCount("2");
        MenuActivity menu = (MenuActivity) settings.getActivity();
        TextView badge = settings.getView().findViewById(R.id.notifications_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Two unread messages show a visible badge reading 2.
        assertEquals("2", badge.getText().toString());

        RecyclerView list = openInbox(settings, 2);
        View first = row(list, 0);
        assertEquals(Arrays.asList("حراج بهاره",
                        "تا پایان فروردین همه کیف‌های دستی و اداری با ۲۰٪ تخفیف عرضه می‌شوند.", "2024/03/01"),
                Host.texts(first).subList(0, 3));
        TextView text = first.findViewById(R.id.message_text_tv_row);
        int collapsed = text.getMaxLines();
        text.performClick();
        // Tapping a message's text raises its line limit so the full text shows.
        assertTrue(text.getMaxLines() > collapsed);

        // Tapping the row itself marks the message read, greys the row, starts an ACTION_VIEW
        // intent for its link and sets the stored count to 0.
        first.performClick();

        assertTrue(grey(first));
        Intent link = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://belvira.example/sale", link.getDataString());
        assertEquals("0", prefs.getBadgeCount());
    }

    @Test
    public void readMessagesGreyTheirOwnRowsAndOneWithoutLinkSaysSo() {
        // Message 1 is marked read before the menu starts, so the unread count the app computes is
        // 1.
        prefs.setReadMessageIds(new ArrayList<>(Arrays.asList("1")));
        RecyclerView list = openInbox(settingsAfterCount("1"), 2);
        InboxFragment inbox = (InboxFragment) Host.shown((MenuActivity) list.getContext());

        SwipeRefreshLayout swipe = inbox.getView().findViewById(R.id.swipeRefresh);
        inbox.onRefresh();
        // After a refresh the rows are rebound; the test waits for refreshing to stop, no pending
        // layout and both rows, so the backgrounds reflect the new bind.
        Host.runUntil(() -> !swipe.isRefreshing() && !list.isLayoutRequested() && list.getChildCount() == 2);
        assertTrue(grey(row(list, 0)));
        assertFalse(grey(row(list, 1)));

        row(list, 1).performClick();
        // A message without a link shows the no-link toast but is still marked read and greyed.
        assertEquals(app.getString(R.string.no_link), ShadowToast.getTextOfLatestToast());
        assertTrue(grey(row(list, 1)));
    }

    @Test
    public void afterScrollingDownAndBackOnlyTheReadRowsAreGrey() throws Exception {
        // Adds ten bare messages, ids 11 to 20, to the two seeded ones: 12 rows, and with ids 1
        // and 15 read, 12 - 2 = 10 unread.
        for (int id = 11; id <= 20; id++) {
            Backend.execute("INSERT INTO messages (id, title, start_date) VALUES (?, ?, DATE '2024-01-01')", id, "پیام " + id);
        }
        try {
            prefs.setReadMessageIds(new ArrayList<>(Arrays.asList("1", "15")));
            RecyclerView list = openInbox(settingsAfterCount("10"), 12);
            MessageAdapter messages = (MessageAdapter) list.getAdapter();
            // Scrolls down 300 pixels at a time until the list cannot go further, then up the same
            // way; canScrollVertically takes the same sign as the direction.
            for (int pixels : new int[]{300, -300}) {
                do {
                    Host.scroll(list, pixels);
                    for (int i = 0; i < list.getChildCount(); i++) {
                        View row = list.getChildAt(i);
                        // Every visible row is checked after each step, because recycled views are
                        // rebound for new positions and must not keep another message's grey.
                        String id = messages.getMessageId(list.getChildAdapterPosition(row));
                        assertEquals("message " + id, id.equals("1") || id.equals("15"), grey(row));
                    }
                } while (list.canScrollVertically(pixels));
            }
        } finally {
            // Removes the added messages even if an assertion failed.
            Backend.execute("DELETE FROM messages WHERE id BETWEEN 11 AND 20");
        }
    }

    @Test
    public void afterReadingTheUnreadCountDropsOnTheNextStart() {
        OtherFragment settings = settingsAfterCount("2");
        MenuActivity menu = (MenuActivity) settings.getActivity();
        // Reading the second message lowers the unread count from 2 to 1.
        row(openInbox(settings, 2), 1).performClick();
        menu.onBackPressed();
        Host.runUntil(() -> Host.shown(menu) instanceof OtherFragment);

        // A new menu start must recompute the count from the saved read ids, so it waits for 1
        // instead of 2.
        OtherFragment next = settingsAfterCount("1");

        assertEquals("1", ((TextView) next.getView().findViewById(R.id.notifications_badge)).getText().toString());
    }
}
