/*
 * Follows a new phone number through VerificationActivity into NameActivity and checks that
 * submitting a name signs the user in, creates a guest store linked to shop 1, and records a guest
 * notification. Host.pendingCode seeds the expected code first, and
 * VerificationActivityTest.verification types and submits that code. The count helper wraps
 * Backend.execute so it can be called inside the lambda given to Host.runUntil.
 */
package app.belvira.leather.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.utils.UserPrefs;
import stub.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class NameActivityTest {

    /** A new user's right code leads here; their name signs them up as a guest of the shop. */
    @Test
    public void aNewUserNamesThemselvesAndOpensTheMenu() throws Exception {
        String phone = "00989121230405";
        // The number has no store yet, so the right code leads to NameActivity instead of the
        // menu.
        Host.pendingCode(phone, "112233");
        VerificationActivity verification = VerificationActivityTest.verification(phone, "112233");
        Host.runUntil(verification::isFinishing);
        NameActivity name = (NameActivity) Host.openStarted(verification);

        ((EditText) name.findViewById(R.id.name_et)).setText(" Sara Amini ");
        // The name is typed with spaces around it, and the backend row is expected to hold the
        // trimmed value.
        name.findViewById(R.id.login_to_app_btn).performClick();
        Host.runUntil(name::isFinishing);

        assertEquals(MenuActivity.class.getName(), shadowOf(name).getNextStartedActivity().getComponent().getClassName());
        UserPrefs prefs = new UserPrefs(name);
        assertTrue(prefs.isLogin());
        assertFalse(prefs.isFirstTime());
        // The join checks that the store from prefs is a customer of shop 1, has this phone and
        // name, and is marked as a guest.
        assertEquals(1, Backend.execute("SELECT 1 FROM stores s JOIN shop_customers c ON c.customer_id = s.id"
                + " WHERE c.shop_id = 1 AND s.id = ? AND s.phone = ? AND s.person_name = ? AND s.is_guest = 1",
                Integer.valueOf(prefs.getStoreId()), phone, "Sara Amini"));
        // The notification is written later, so the test waits until exactly one row matches both
        // the guest type and the name.
        Host.runUntil(() -> count("SELECT 1 FROM notifications WHERE fields LIKE ? AND fields LIKE ?",
                "%\"type\":\"guest\"%", "%Sara Amini%") == 1);
    }

    @Test
    public void anEmptyNameIsRefused() {
        // Built without extras, since the empty-name check happens before any extra is used.
        NameActivity name = Robolectric.buildActivity(NameActivity.class).setup().get();
        ((EditText) name.findViewById(R.id.name_et)).setText("   ");
        name.findViewById(R.id.login_to_app_btn).performClick();

        assertEquals(name.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(name).getNextStartedActivity());
    }

    /**
     * The checked exception becomes an AssertionError because the runUntil lambda cannot throw it.
     */
    private static int count(String sql, Object... params) {
        try {
            return Backend.execute(sql, params);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
