/*
 * Drives the menu's settings tab under Robolectric and checks its account row, share action,
 * update check, logout and notification badge. Each test starts the menu through Host, opens
 * settings with openSettings (which RulesFragmentTest also uses), taps a view, and then reads the
 * latest dialog, the next started intent or the stored UserPrefs. Tests that change the stub
 * backend's version row put it back in a finally block, so later tests see the stock data.
 * startMenuAndSettle is used wherever the menu's start-up work has to be over before the test
 * acts.
 */
package app.belvira.leather.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.activitys.IntroActivity;
import app.belvira.leather.activitys.LoginActivity;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.activitys.SelectLanguageActivity;
import app.belvira.leather.utils.UserPrefs;
import stub.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class OtherFragmentTest {

    /**
     * Both fields are built per test instance; prefs reads the same preference store the app
     * writes, which lets the asserts see what the fragment saved.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final UserPrefs prefs = new UserPrefs(app);

    /** Taps the settings item of the menu's bottom bar and waits for the settings tab. */
    public static OtherFragment openSettings(MenuActivity menu) {
        // The click only starts the tab switch, so runUntil loops until Host.shown reports an
        // OtherFragment, and only then does the cast below run.
        menu.findViewById(R.id.navigation_setting).performClick();
        Host.runUntil(() -> Host.shown(menu) instanceof OtherFragment);
        return (OtherFragment) Host.shown(menu);
    }

    /** Starts the menu and lets its start-up chain end (messages counted, update check answered). */
    private MenuActivity startMenuAndSettle() {
        MenuActivity menu = Host.startMenu(app);
        // The badge count leaves "0" once the start-up message count has been stored, which marks
        // the first step of the start-up chain as done.
        Host.runUntil(() -> !prefs.getBadgeCount().equals("0"));
        Host.runFor(1000);
        // The last wait ends on real elapsed time rather than on a condition, which gives work
        // that does not follow the scheduler's clock half a second more to finish.
        long end = System.currentTimeMillis() + 500;
        Host.runUntil(() -> System.currentTimeMillis() > end);
        return menu;
    }

    @Test
    public void accountShowsTheSignedInNumberWithALeadingZeroAndTheQrImage() {
        OtherFragment settings = openSettings(Host.startMenu(app));

        TextView mobile = settings.getView().findViewById(R.id.account_mobile_tv);
        // The stored number is expected back with a zero in front, and the QR view must already
        // hold a drawable.
        assertEquals("02020", mobile.getText().toString());
        assertNotNull(((ImageView) settings.getView().findViewById(R.id.qr_iv)).getDrawable());
    }

    @Test
    public void shareSendsTheShareTextThroughAChooserAndTheWaitDialogClosesByItself() {
        MenuActivity menu = Host.startMenu(app);
        openSettings(menu).getView().findViewById(R.id.share_cv).performClick();

        // The wait dialog is read right after the click, before any looper time passes; the
        // runFor(2000) below shows that it closes on a delay with no user action.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, so the share text is read
        // from that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
        Host.runFor(2000);
        assertFalse(wait.isShowing());
    }

    @Test
    public void updateCheckShowsTheUpdateDialogForANewerVersionAndTheNoUpdateDialogOtherwise() throws Exception {
        // The start is settled so that the start-up update check has answered, and its dialog
        // cannot be mistaken for the one this click opens.
        MenuActivity menu = startMenuAndSettle();
        View update = openSettings(menu).getView().findViewById(R.id.update_cv);

        update.performClick();
        // With the stock version the check answers with a dialog holding ok_btn; tapping it closes
        // that dialog before the second check.
        Host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();

        // Raising the stored version to 11 and "1.11" makes the next check find a newer version,
        // so it must open the dialog with update_btn; the finally block restores 10 and "1.10"
        // even if the wait fails.
        Backend.execute("UPDATE apps SET version_code = ?, version_name = ? WHERE name = ?", 11, "1.11", "belvira_leather");
        try {
            update.performClick();
            Host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.update_btn) != null);
        } finally {
            Backend.execute("UPDATE apps SET version_code = ?, version_name = ? WHERE name = ?", 10, "1.10", "belvira_leather");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("1.11", ((TextView) dialog.findViewById(R.id.new_version_name_tv)).getText().toString());
        // update_btn must open the update_page address from resources and also dismiss the dialog.
        dialog.findViewById(R.id.update_btn).performClick();
        assertEquals(app.getString(R.string.update_page), shadowOf(menu).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void logoutClearsTheSignInEndsTheProcessAndTheNextLaunchDoesNotReachTheMenu() {
        MenuActivity menu = startMenuAndSettle();
        openSettings(menu).getView().findViewById(R.id.fullexit_rl).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();

        // The confirm click and the looper idle both run inside Host.exitStatus, so the logout
        // work posted by the click happens there; the next assert expects the result 1.
        Integer status = Host.exitStatus(() -> {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });

        assertEquals(Integer.valueOf(1), status);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(menu.isFinishing());
        // After logout every signed-in value is blank again, the badge is back to "0" and the
        // first-time flag is set.
        assertEquals("", prefs.getStoreId());
        assertEquals("", prefs.getCountryPhoneCode());
        assertEquals("", prefs.getCountryId());
        assertEquals("", prefs.getShenase());
        assertEquals("0", prefs.getBadgeCount());
        assertFalse(prefs.isLogin());
        assertTrue(prefs.isFirstTime());

        // A fresh IntroActivity stands for the next launch; after 1.5 s of looper time it must
        // start the login or language screen, never the menu.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Host.runFor(1500);
        String next = shadowOf(intro).getNextStartedActivity().getComponent().getClassName();
        assertNotEquals(MenuActivity.class.getName(), next);
        assertTrue(next, Arrays.asList(LoginActivity.class.getName(), SelectLanguageActivity.class.getName()).contains(next));
    }

    @Test
    public void logoutAnsweredNoKeepsTheSignIn() {
        MenuActivity menu = Host.startMenu(app);
        openSettings(menu).getView().findViewById(R.id.fullexit_rl).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.are_u_sure_compelete_logout), shadowOf(confirm).getMessage().toString());

        // Only the negative button is tapped, so the dialog closes while the stored customer id,
        // the login flag and the activity stay as they were.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(confirm.isShowing());
        assertEquals(Host.CUSTOMER_ID, prefs.getStoreId());
        assertTrue(prefs.isLogin());
        assertFalse(menu.isFinishing());
    }

    @Test
    public void aBlankBadgeAsLogoutStoresItShowsNoBadge() {
        MenuActivity menu = startMenuAndSettle();
        // The blank count is written after the settled start, so the start-up count cannot
        // overwrite it before the settings tab reads it.
        prefs.setBadgeCount("");

        View badge = openSettings(menu).getView().findViewById(R.id.notifications_badge);

        assertEquals(View.GONE, badge.getVisibility());
    }
}
