/*
 * Static helpers that tests call from the test thread. runUntil is the core loop: it advances the
 * paused main looper by 50 ms of its clock, then sleeps 10 ms of real time so that network threads
 * can post their replies. runFor, waitForMenu, settleHome, openFromList and the other waits are
 * built on it. signIn writes what sign-in writes, and startMenu resets caches that live for the
 * whole JVM before it starts MenuActivity. The view helpers walk the tree depth first and count
 * only shown views; exitStatus catches System.exit through a temporary SecurityManager.
 */
package app.belvira.leather;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.utils.UserPrefs;

/** Does the host's part for the tests: runs the main looper, opens started screens, signs in. */
public final class Host {

    /** The seed's demo customer (phone 0012020) and the shop that owns the app. */
    public static final String CUSTOMER_ID = "3";
    public static final String SHOP_ID = "1";

    private Host() {
    }

    /**
     * Lets the main looper run (its clock moves on with it) until the condition holds, while the
     * network threads answer; fails after about 20 s of real time.
     */
    public static void runUntil(BooleanSupplier condition) {
        // The limit is wall-clock time, because the looper clock moves 50 ms each round however
        // long the network takes.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // Runs every main-looper task due within the next 50 ms and moves the looper clock
            // forward by that amount.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                // The real-time sleep lets threads outside the looper finish and post their
                // results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The number of Volley dispatcher threads alive in this JVM (a request queue starts five). */
    public static long volleyThreads() {
        // Matches on the thread's class name, so every live thread whose class is in a
        // com.android.volley package counts, busy or idle.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().startsWith("com.android.volley.")).count();
    }

    /** Lets the main looper run for the given time of its clock. */
    public static void runFor(long millis) {
        // uptimeMillis is the paused looper's clock, so this waits on the looper's time, not real
        // time. Example: runFor(500) takes about ten rounds of 50 ms each.
        long end = SystemClock.uptimeMillis() + millis;
        runUntil(() -> SystemClock.uptimeMillis() >= end);
    }

    /** Starts the activity that the given one asked for last, as the system would. */
    public static Activity openStarted(Activity from) {
        // getNextStartedActivity takes the intent off the queue, so each call returns the next
        // one. When nothing was started it returns null, and getComponent then throws.
        Intent next = shadowOf(from.getApplication()).getNextStartedActivity();
        try {
            // setup() creates, starts, resumes and shows the activity, as a launch would.
            return Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Stores what sign-in stores for the seed's demo customer. */
    public static void signIn(Context context) {
        UserPrefs prefs = new UserPrefs(context);
        prefs.setStoreId(CUSTOMER_ID);
        prefs.setMobileNumber("0012020");
        prefs.setPhoneCode("001");
        prefs.setFirstTime(false);
        // Each setter commits on its own, so every value is on disk before the next activity reads
        // it.
        prefs.setLogin(true);
    }

    /** Signs in and starts the menu, then waits for it as waitForMenu does. */
    public static MenuActivity startMenu(Context context) {
        // Robolectric restarts the clock for each test, but the animation clock keeps the last time
        // an earlier test in this JVM read, and inside a frame scrollers would wait for that time:
        // one read outside a frame brings it back.
        AnimationUtils.currentAnimationTimeMillis();
        // Each test has directories of its own, but FileProvider keeps the roots it read first.
        try {
            // Clears FileProvider's private static sCache by reflection. If the field is renamed,
            // the test fails with an AssertionError instead of running on stale roots.
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        signIn(context);
        // setup() only starts the activity; fragments and network replies arrive later, which is
        // why the wait follows.
        return waitForMenu(Robolectric.buildActivity(MenuActivity.class).setup().get());
    }

    /**
     * Waits for the menu's start-up chain to show the home tab, and for the home tab's banner and
     * products, so that a test starts from a home tab that has all it asked for.
     */
    public static MenuActivity waitForMenu(MenuActivity menu) {
        // The first wait ends when any fragment sits in nav_frame; settleHome then waits for its
        // content.
        runUntil(() -> shown(menu) != null);
        settleHome(menu);
        return menu;
    }

    /** Waits until the home tab has its banner, and its products or the block that says why not. */
    public static void settleHome(MenuActivity menu) {
        // The views are looked up once, and the condition reads their state again each round.
        RecyclerView products = menu.findViewById(R.id.picture_list_rv);
        ViewPager banner = menu.findViewById(R.id.slide_view_pager);
        View failed = menu.findViewById(R.id.connection_block);
        View empty = menu.findViewById(R.id.nothing_layout_kala);
        // A failed or empty load also ends the wait, through the connection block or the empty
        // block, so neither case times out.
        runUntil(() -> banner.getAdapter() != null && (products.getChildCount() > 0
                || failed.getVisibility() == View.VISIBLE || empty.getVisibility() == View.VISIBLE));
    }

    /** The top fragment in the menu's frame. */
    public static Fragment shown(FragmentActivity activity) {
        // Null while nothing is in nav_frame, for example during start-up.
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_frame);
    }

    /** The texts of the visible TextViews (buttons and fields included) under the view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view is skipped with its whole subtree, and empty texts are left out. Parents
        // come before their children.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Gives the number a pending verification code in the stand-in, as sms.php would. */
    public static void pendingCode(String phone, String code) throws Exception {
        // MERGE keyed on phone replaces any code already pending for that number and resets
        // attempts to 0 and the expiry to ten minutes from now. Calling it twice leaves only the
        // second code.
        stub.backend.Backend.execute("MERGE INTO verification_codes (phone, code, expires_at, attempts) KEY (phone)"
                + " VALUES (?, ?, DATEADD('MINUTE', 10, LOCALTIMESTAMP), 0)", phone, code);
    }

    /** Clicks the visible view that shows the given text, as a user would. */
    public static void click(Activity activity, int textId) {
        String text = activity.getString(textId);
        // Fails the test when no shown TextView with that text takes the click.
        assertTrue("nothing to click shows " + text, click(activity.getWindow().getDecorView(), text));
    }

    private static boolean click(View view, String text) {
        // A match that is not shown is passed over. performClick returns false when no listener
        // ran; that makes the parent's loop go on to the next match.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Runs the action while the JVM refuses to exit (needs -Djava.security.manager=allow, see
     * pom.xml) and returns the status the app tried to exit with, or null when it did not try.
     */
    public static Integer exitStatus(Runnable action) {
        // A one-element array lets the anonymous SecurityManager hand the exit code back to this
        // method.
        final int[] status = new int[1];
        // Both checkPermission overrides allow everything, so only exiting is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkPermission(java.security.Permission permission, Object context) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing stops System.exit, and the exception unwinds through the action.
                throw new SecurityException("exit refused");
            }
        });
        try {
            action.run();
            return null;
        } catch (RuntimeException e) {
            // The refusal may come wrapped as the cause of another exception, so the whole cause
            // chain is searched for the exact message. Any other exception is thrown on.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof SecurityException && "exit refused".equals(t.getMessage())) return status[0];
            }
            throw e;
        } finally {
            // Removed in every case, so later tests run without this manager.
            System.setSecurityManager(null);
        }
    }

    // Product detail; names spelled out so that these methods stand apart from the imports.

    /** Opens a product as the home list does: scrolls the list down to the row titled so, taps it. */
    public static app.belvira.leather.fragments.ProductDetailFragment openFromList(MenuActivity menu, String title) {
        androidx.recyclerview.widget.RecyclerView list = menu.findViewById(R.id.picture_list_rv);
        View[] row = new View[1];
        int[] next = {0};
        // Each round scrolls one adapter position further, starting at 0, and checks the attached
        // rows for an exact title. If several match, the last one wins. If the positions run out
        // with no match, the wait times out.
        runUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(title)) row[0] = list.getChildAt(i);
            }
            if (row[0] == null && next[0] < list.getAdapter().getItemCount()) list.scrollToPosition(next[0]++);
            return row[0] != null;
        });
        // Clicks the row view itself, so the row's own click listener has to open the detail.
        row[0].performClick();
        runUntil(() -> shown(menu) instanceof app.belvira.leather.fragments.ProductDetailFragment);
        return (app.belvira.leather.fragments.ProductDetailFragment) shown(menu);
    }

    /** Opens a product as a cart, order or invoice row does: only its copy id and store id. */
    public static app.belvira.leather.fragments.ProductDetailFragment openCopy(MenuActivity menu, String copyId, String storeId) {
        android.os.Bundle bundle = new android.os.Bundle();
        // Only these four arguments are set.
        bundle.putString("view_product_copy_id", copyId);
        bundle.putString("view_store_id", storeId);
        bundle.putInt("frame", R.id.nav_frame);
        bundle.putString("section", "product_detail");
        app.belvira.leather.fragments.ProductDetailFragment detail = new app.belvira.leather.fragments.ProductDetailFragment();
        detail.setArguments(bundle);
        new app.belvira.leather.utils.FragmentNavigator(menu).addFragmentToContainer(detail, R.id.nav_frame);
        // The wait compares identity, so it ends only when this exact instance is on top.
        runUntil(() -> shown(menu) == detail);
        return detail;
    }

    /** The window opened last (a popup or dialog over the activity). */
    public static View lastWindow() {
        List<View> windows = android.view.WindowManagerGlobal.getInstance().getWindowViews();
        // The list is in the order windows were added, so the last entry is the newest window.
        // With no window, get throws IndexOutOfBoundsException.
        return windows.get(windows.size() - 1);
    }

    /** The shown row of the list that holds a TextView with exactly this text (fails if none). */
    public static View rowWith(androidx.recyclerview.widget.RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only attached rows are searched, so a row scrolled off the screen is not found.
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row with " + text + " in " + texts(list));
    }

    /** Scrolls the list by the given pixels (down when positive), as a user's swipe would. */
    public static void scroll(RecyclerView list, int pixels) {
        list.scrollBy(0, pixels);
        // scrollBy moves the list without a fling. runFor(100) lets the layout and scroll
        // callbacks that follow run.
        runFor(100);
    }

    /**
     * Pulls the layout down from its top and lets go, as a user's pull-to-refresh does, then tells
     * its listener: the layout would at the end of its spinner's animation, whose end Robolectric's
     * animation stand-in does not report to the spinner view.
     */
    public static void pullToRefresh(SwipeRefreshLayout layout, SwipeRefreshLayout.OnRefreshListener listener) {
        long time = SystemClock.uptimeMillis();
        // Every event carries the same time. The finger starts 10 px from the top at mid-width and
        // moves down in 30 px steps to 1000, which makes 34 moves.
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 10; y <= 1000; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, 1000, 0));
        // Checked before the listener is called, so a pull that did not start a refresh fails
        // here.
        assertTrue("not pulled", layout.isRefreshing());
        listener.onRefresh();
    }

    /** Clicks as a user would and lets the click animation end; returns the top window. */
    public static View tap(View view) {
        view.performClick();
        // 500 ms of the looper clock covers the click animation. The window returned may be a
        // popup that the click opened.
        runFor(500);
        return lastWindow();
    }

    /** Answers the dialog shown last with its positive button. */
    public static void yes() {
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The cast needs the latest dialog to be an androidx AlertDialog; any other kind throws
        // ClassCastException.
        runFor(500);
    }

    /** The text of the TextView with that id under the view. */
    public static String text(View root, int id) {
        // Throws NullPointerException when no view has that id, and ClassCastException when that
        // view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The number of cart rows the buyer has in the app's local cart. */
    public static int cartRows(String buyer) {
        app.belvira.leather.cart.DatabaseManager db = new app.belvira.leather.cart.DatabaseManager(
                org.robolectric.RuntimeEnvironment.getApplication()).open();
        // The cursor is closed first by try-with-resources, then the database in finally, even
        // when counting fails.
        try (android.database.Cursor cursor = db.getCartItemsByBuyer(buyer)) {
            return cursor.getCount();
        } finally {
            db.close();
        }
    }
}
