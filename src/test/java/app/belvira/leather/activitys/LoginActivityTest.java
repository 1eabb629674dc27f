/*
 * Drives LoginActivity as SelectCountryActivity opens it: a number is typed, send is pressed, and
 * the test checks which verification screen starts and with what extras. send waits for the login
 * screen to finish before it reads the started activity. Backend is the stub server's database,
 * and it is queried to confirm that a code row was written for the number.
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
import stub.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** As SelectCountryActivity opens it. */
    private static LoginActivity login(String phoneCode) {
        Intent intent = new Intent().putExtra("phone_code", phoneCode).putExtra("page", "");
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static Intent send(LoginActivity login, String number) {
        ((EditText) login.findViewById(R.id.phone_et)).setText(number);
        Host.click(login, R.string.send_code);
        // The started activity is read only after the screen finishes, so it is never looked for
        // too early.
        Host.runUntil(login::isFinishing);
        return shadowOf(login).getNextStartedActivity();
    }

    /** An Iranian number gets a code from sms.php, the demo number goes the demo way. */
    @Test
    public void aNumberGetsACodeAndOpensCodeEntry() throws Exception {
        Intent next = send(login("0098"), "9121230401");
        assertEquals(VerificationActivity.class.getName(), next.getComponent().getClassName());
        // The phone extra is the phone code followed by the typed number: "0098" + "9121230401"
        // gives "00989121230401".
        assertEquals("00989121230401", next.getStringExtra("phone"));
        assertEquals("0098", next.getStringExtra("phone_code"));
        // execute returns 1 here, meaning the query found the code row stored for that full
        // number.
        assertEquals(1, Backend.execute("SELECT code FROM verification_codes WHERE phone = ?", "00989121230401"));

        // "001" + "2020" gives the demo number "0012020". It opens the demo screen and carries the
        // code 435261 in its extras.
        next = send(login("001"), "2020");
        assertEquals(VerificationDemoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("0012020", next.getStringExtra("phone"));
        assertEquals("435261", next.getStringExtra("code"));
    }

    /** The number as typed: empty is refused; Persian digits and a leading 0 are what users type. */
    @Test
    public void theTypedNumberIsCheckedAndNormalised() {
        LoginActivity login = login("0098");
        // With the field left empty, the click only toasts and starts nothing.
        Host.click(login, R.string.send_code);
        assertEquals(login.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        // The Persian digits become Latin digits and the leading 0 is dropped, so "9121230402"
        // with "0098" in front gives "00989121230402".
        Intent next = send(login, "۰۹۱۲۱۲۳۰۴۰۲");
        assertEquals("00989121230402", next.getStringExtra("phone"));
    }
}
