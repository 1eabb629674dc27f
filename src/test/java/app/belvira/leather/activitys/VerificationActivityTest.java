/*
 * Drives VerificationActivity as LoginActivity opens it, with Host.pendingCode first seeding the
 * code the backend expects for a number. The verification helper is package-visible so
 * NameActivityTest can reuse it; it types the code and presses verify but leaves any waiting to
 * the caller. A right code for a known store fills UserPrefs and links that store to shop 1, while
 * a wrong code leaves the prefs empty.
 */
package app.belvira.leather.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
public class VerificationActivityTest {

    /** As LoginActivity opens it after sms.php. */
    static VerificationActivity verification(String phone, String code) {
        Intent intent = new Intent().putExtra("phone", phone).putExtra("phone_code", "0098")
                .putExtra("code", "").putExtra("page", "");
        VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class, intent).setup().get();
        ((EditText) verification.findViewById(R.id.code_et)).setText(code);
        Host.click(verification, R.string.verify);
        return verification;
    }

    /** The right code of a known user registers them with the app and opens the menu. */
    @Test
    public void aKnownUserWithTheRightCodeIsRegisteredAndOpensTheMenu() throws Exception {
        // The link is removed first, so the assertion at the end proves that verification adds it
        // back.
        Backend.execute("DELETE FROM shop_customers WHERE shop_id = ? AND customer_id = ?", 1, 4);
        Host.pendingCode("00989123334444", "246801");

        // The code is typed in Persian digits and has to match the seeded "246801" once converted.
        VerificationActivity verification = verification("00989123334444", "۲۴۶۸۰۱");
        Host.runUntil(verification::isFinishing);

        assertEquals(MenuActivity.class.getName(),
                shadowOf(verification).getNextStartedActivity().getComponent().getClassName());
        UserPrefs prefs = new UserPrefs(verification);
        // That number already belongs to store 4, so no name screen appears and the store id comes
        // from the backend.
        assertEquals("4", prefs.getStoreId());
        assertEquals("00989123334444", prefs.getMobileNumber());
        assertEquals("0098", prefs.getPhoneCode());
        assertEquals(1, Backend.execute("SELECT 1 FROM shop_customers WHERE shop_id = ? AND customer_id = ?", 1, 4));
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        Host.pendingCode("00989121230403", "135790");

        VerificationActivity verification = verification("00989121230403", "135791");
        // The refusal arrives after the reply, so the test waits for the incorrect-code toast.
        Host.runUntil(() -> verification.getString(R.string.incorrect_code).equals(ShadowToast.getTextOfLatestToast()));

        assertNull(shadowOf(verification).getNextStartedActivity());
        assertEquals("", new UserPrefs(verification).getStoreId());
    }
}
