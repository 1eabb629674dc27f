/*
 * Checks that the demo verification screen, opened with the extras LoginActivity sends for the
 * demo number, shows its fixed code. It also checks that "change number" reopens LoginActivity
 * with the country code and the local number filled in.
 */
package app.belvira.leather.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.belvira.leather.Host;
import app.belvira.leather.R;

@RunWith(RobolectricTestRunner.class)
public class VerificationDemoActivityTest {

    /** The demo screen shows its code; "change number" goes back with the number filled in. */
    @Test
    public void changeNumberGoesBackWithTheNumberFilledIn() {
        Intent asLoginOpensIt = new Intent().putExtra("phone", "0012020").putExtra("phone_code", "001")
                .putExtra("code", "435261").putExtra("page", "");
        VerificationDemoActivity verification = Robolectric.buildActivity(VerificationDemoActivity.class,
                asLoginOpensIt).setup().get();
        assertTrue(Host.texts(verification.getWindow().getDecorView()).contains("435261"));

        Host.click(verification, R.string.change_number);
        LoginActivity login = (LoginActivity) Host.openStarted(verification);
        assertEquals("001", Host.texts(login.findViewById(R.id.country_code_tv)).get(0));
        // The phone "0012020" without the phone code "001" leaves "2020" in the field.
        assertEquals("2020", ((EditText) login.findViewById(R.id.phone_et)).getText().toString());
    }
}
