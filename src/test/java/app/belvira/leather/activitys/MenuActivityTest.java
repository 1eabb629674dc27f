/*
 * Exercises MenuActivity against the stub backend, covering the start-up access check that fills
 * prefs, the update dialog, tab switching, back handling, the cart badge, connectivity toasts and
 * the in-app update path. Most tests start through Host.startMenu and then run the main looper
 * with Host.runFor or Host.runUntil, because server replies arrive later. Tests that edit the apps
 * table restore it in a finally block, since those backend rows are shared with later tests. The
 * helpers at the end wait for the store-info reply, press back as a down/up key pair, and run the
 * looper for a span of wall-clock time.
 */
package app.belvira.leather.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallException;
import com.google.android.play.core.install.model.InstallErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.cart.DatabaseManager;
import app.belvira.leather.fragments.CatalogFragment;
import app.belvira.leather.fragments.InboxFragment;
import app.belvira.leather.fragments.OtherFragment;
import app.belvira.leather.fragments.ProductListFragment;
import app.belvira.leather.fragments.ShopInfoFragment;
import app.belvira.leather.fragments.ShoppingCartFragment;
import app.belvira.leather.utils.FragmentNavigator;
import app.belvira.leather.utils.UserPrefs;
import stub.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /**
     * This one Application backs the prefs, the cart database and the broadcasts in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // Access check, store info, home tab, unread messages (message 1 read), update check.
    @Test
    public void startUpFillsPrefsShowsHomeAndCountsUnreadMessages() {
        // Message 1 is marked read beforehand, so the expected badge of "1" counts only the
        // remaining unread messages.
        new UserPrefs(app).setReadMessageIds(new ArrayList<>(Arrays.asList("1")));
        MenuActivity menu = Host.startMenu(app);

        UserPrefs prefs = new UserPrefs(app);
        // shopId is a static field on MenuActivity, and start-up sets it to the shop returned by
        // the access check.
        assertEquals(Host.SHOP_ID, MenuActivity.shopId);
        assertEquals("2", prefs.getCountryId());
        assertEquals("001", prefs.getCountryPhoneCode());
        assertTrue(Host.shown(menu) instanceof ProductListFragment);
        assertTrue(nav(menu).getMenu().findItem(R.id.navigation_home).isChecked());
        // The unread count is stored after a later reply, so the test waits for it instead of
        // asserting at once.
        Host.runUntil(() -> "1".equals(prefs.getBadgeCount()));
        assertFalse(menu.isFinishing());
    }

    @Test
    public void updateCheckShowsTheDialogOnlyForANewerVersion() throws Exception {
        MenuActivity menu = Host.startMenu(app);
        Host.runFor(1000);
        // The update check needs real elapsed time as well as looper time. Afterwards the latest
        // dialog is only the progress dialog, already dismissed.
        waitReal(1500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // only the progress dialog, dismissed
        assertFalse(menu.isFinishing());

        // With version_code 11 on the server the dialog appears and shows version name 1.10. The
        // finally block puts 10 back so other tests see no update.
        Backend.execute("UPDATE apps SET version_code = ? WHERE name = ?", 11, "belvira_leather");
        try {
            Host.startMenu(app);
            // The progress dialog is the latest dialog at first, so the test waits until the
            // latest one holds the version-name view.
            Host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.new_version_name_tv) != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("1.10", ((TextView) dialog.findViewById(R.id.new_version_name_tv)).getText().toString());
        } finally {
            Backend.execute("UPDATE apps SET version_code = ? WHERE name = ?", 10, "belvira_leather");
        }
    }

    @Test
    public void unknownAppOrNoShopIdOpensTheFailureScreen() throws Exception {
        try {
            // Renaming the app row means no app named belvira_leather is found. The second case
            // keeps the name but clears shop_id. The finally block restores the name and shop_id
            // 1.
            Backend.execute("UPDATE apps SET name = ? WHERE id = ?", "other_app", 1);
            assertAccessNotPossible();
            Backend.execute("UPDATE apps SET name = ?, shop_id = NULL WHERE id = ?", "belvira_leather", 1);
            assertAccessNotPossible();
        } finally {
            Backend.execute("UPDATE apps SET name = ?, shop_id = ? WHERE id = ?", "belvira_leather", 1, 1);
        }
    }

    private void assertAccessNotPossible() {
        Host.signIn(app);
        // The menu is built directly, and the test waits only for it to finish after the failed
        // check.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        Host.runUntil(menu::isFinishing);
        assertEquals(menu.getString(R.string.access_not_possible), ShadowToast.getTextOfLatestToast());
        assertEquals(FailedFillSharedprefActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // Nothing is shown in nav_frame, because the failure path leaves before any tab is placed.
        assertNull(Host.shown(menu));
    }

    // Each bottom item shows its screen in nav_frame and is checked.
    @Test
    public void eachBottomItemShowsItsScreen() {
        MenuActivity menu = Host.startMenu(app);
        // Home comes last, so the loop ends on the tab the menu started on before settleHome.
        int[] items = {R.id.navigation_catalog, R.id.navigation_cart, R.id.navigation_mystore,
                R.id.navigation_setting, R.id.navigation_home};
        Class<?>[] screens = {CatalogFragment.class, ShoppingCartFragment.class, ShopInfoFragment.class,
                OtherFragment.class, ProductListFragment.class};
        for (int i = 0; i < items.length; i++) {
            menu.findViewById(items[i]).performClick();
            Host.runFor(100);
            assertEquals(screens[i], Host.shown(menu).getClass());
            assertTrue(nav(menu).getMenu().findItem(items[i]).isChecked());
            // The my-store reply has to arrive before the tab is left; the helper's comment
            // explains why.
            if (items[i] == R.id.navigation_mystore) waitForStoreInfo(menu);
        }
        Host.settleHome(menu);
    }

    // Back on another tab returns home; on home it asks once, then finishes within 2 s.
    @Test
    public void backReturnsHomeThenAsksBeforeExiting() {
        MenuActivity menu = Host.startMenu(app);
        menu.findViewById(R.id.navigation_mystore).performClick();
        waitForStoreInfo(menu);
        // Back from a non-home tab returns to home instead of asking to exit.
        pressBack(menu);
        assertTrue(Host.shown(menu) instanceof ProductListFragment);
        assertTrue(nav(menu).getMenu().findItem(R.id.navigation_home).isChecked());
        Host.settleHome(menu);

        pressBack(menu);
        assertEquals(menu.getString(R.string.try_again_to_exit), ShadowToast.getTextOfLatestToast());
        // Running 2100 ms, past the 2 s window, makes the next back ask again instead of exiting.
        // Only a second back inside the new window finishes the menu.
        Host.runFor(2100);
        pressBack(menu);
        assertFalse(menu.isFinishing());
        pressBack(menu);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void backGoesToTheRegisteredHandlerElseRemovesTheTopScreen() {
        MenuActivity menu = Host.startMenu(app);
        new FragmentNavigator(menu).replaceFragmentInContainer(new InboxFragment(), R.id.nav_frame);
        Host.runFor(100);
        // InboxFragment registers its own back handler, so back lands on the settings tab and not
        // on home.
        pressBack(menu); // the inbox's own handler goes to the settings tab
        assertTrue(Host.shown(menu) instanceof OtherFragment);
        menu.findViewById(R.id.navigation_home).performClick();
        Host.runFor(100);

        Fragment plain = new Fragment();
        new FragmentNavigator(menu).addFragmentToContainer(plain, R.id.nav_frame);
        Host.runFor(100);
        // A plain fragment has no handler, so back just removes it. The null toast shows the exit
        // prompt was not triggered.
        pressBack(menu);
        assertFalse(plain.isAdded());
        assertTrue(Host.shown(menu) instanceof ProductListFragment);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // The cart badge counts the current user's cart rows and hides at zero.
    @Test
    public void cartBadgeCountsTheUsersRowsAndHidesAtZero() {
        MenuActivity menu = Host.startMenu(app);
        TextView badge = menu.findViewById(R.id.carts_badge);
        // With no cart rows the badge is hidden.
        assertEquals(View.GONE, badge.getVisibility());

        DatabaseManager cart = new DatabaseManager(app).open();
        // Two rows belong to Host.CUSTOMER_ID and one to customer "4". Only the current user's
        // rows count, so the badge reads "2". The menu is started again so it reads the new rows.
        cart.insertCartItem("101", "a", "", "1", "", Host.SHOP_ID, "S1", Host.CUSTOMER_ID);
        cart.insertCartItem("102", "b", "", "2", "", Host.SHOP_ID, "S1", Host.CUSTOMER_ID);
        cart.insertCartItem("103", "c", "", "1", "", Host.SHOP_ID, "S1", "4");
        cart.close();
        menu = Host.startMenu(app);
        badge = menu.findViewById(R.id.carts_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
    }

    // Going offline while the menu is resumed tells the user; a paused menu hears nothing.
    @Test
    public void goingOfflineIsToldWhileResumed() {
        Host.signIn(app);
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        Host.waitForMenu(controller.get());
        assertNull(ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow network is set to disconnected Wi-Fi, and then the connectivity broadcast is
        // sent.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.runFor(100);
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());

        // The toast is reset so that a later null proves nothing new was shown while paused.
        ShadowToast.reset();
        controller.pause();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.runFor(100);
        assertNull(ShadowToast.getTextOfLatestToast());

        // After resume the same broadcast produces the toast again.
        controller.resume();
        Host.runFor(100);
        ShadowToast.reset();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.runFor(100);
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    // With no Play Store the library offers no update, on create and on resume alike.
    @Test
    public void withoutPlayStoreNoInAppUpdateAndTheMenuGoesOn() {
        Host.signIn(app);
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        MenuActivity menu = Host.waitForMenu(controller.get());
        // Pausing and resuming runs the update check on resume as well as on create.
        controller.pause().resume();
        Host.runFor(500);

        // A separate manager's info task fails with ERROR_PLAY_STORE_NOT_FOUND here, which shows
        // what the menu's own check receives.
        Task<AppUpdateInfo> info = AppUpdateManagerFactory.create(menu).getAppUpdateInfo();
        Host.runUntil(info::isComplete);
        assertEquals(InstallErrorCode.ERROR_PLAY_STORE_NOT_FOUND, ((InstallException) info.getException()).getErrorCode());
        // No update flow starts, and the menu still switches tabs afterwards.
        assertNull(shadowOf(menu).getNextStartedActivity());
        menu.findViewById(R.id.navigation_catalog).performClick();
        Host.runFor(100);
        assertTrue(Host.shown(menu) instanceof CatalogFragment);
    }

    // All five labels are shown and the item views stay, the badge inside item view 2.
    @Test
    public void allFiveLabelsShownAndTheBadgeSitsInTheCartItem() {
        MenuActivity menu = Host.startMenu(app);
        menu.findViewById(R.id.navigation_mystore).performClick();
        waitForStoreInfo(menu);
        List<String> labels = Arrays.asList(menu.getString(R.string.menu_home), menu.getString(R.string.menu_catalog),
                menu.getString(R.string.menu_cart), menu.getString(R.string.menu_mystore), menu.getString(R.string.menu_setting));
        assertEquals(labels, Host.texts(nav(menu)));
        // Child 0 of the bottom navigation view holds the five item views in menu order, so index
        // 2 is the cart item.
        ViewGroup items = (ViewGroup) nav(menu).getChildAt(0);
        assertEquals(5, items.getChildCount());
        assertTrue(items.getChildAt(2).findViewById(R.id.carts_badge) != null);
    }

    /** The my-store tab has its store info: its reply would find the tab gone if it were left sooner. */
    private static void waitForStoreInfo(MenuActivity menu) {
        // A non-empty store name means the store-info reply has been applied to the tab.
        Host.runUntil(() -> {
            TextView storeName = menu.findViewById(R.id.store_name_tv);
            return storeName != null && storeName.getText().length() > 0;
        });
    }

    private static BottomNavigationView nav(MenuActivity menu) {
        return menu.findViewById(R.id.navigation);
    }

    private static void pressBack(MenuActivity menu) {
        // A full press is sent: a down event followed by an up event.
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.runFor(100);
    }

    private static void waitReal(long millis) throws InterruptedException {
        // The loop is timed by the wall clock and runs 50 ms of looper per pass, so work waiting
        // on real time and work waiting on posted callbacks both get to run.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Host.runFor(50);
        }
    }
}
