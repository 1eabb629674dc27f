/*
 * Checks that SelectCountryActivity refuses next when no country is chosen. English is saved first
 * because in Persian Iran is already selected, which would let next go ahead.
 */
package app.belvira.leather.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.utils.LocaleHelper;

@RunWith(RobolectricTestRunner.class)
public class SelectCountryActivityTest {

    @Test
    public void nextWithoutACountryIsRefused() {
        // In English no country is chosen beforehand (in Persian Iran is).
        LocaleHelper.persistAndApplyLanguage(RuntimeEnvironment.getApplication(), "en");
        SelectCountryActivity country = Robolectric.buildActivity(SelectCountryActivity.class).setup().get();
        Spinner spinner = country.findViewById(R.id.country_spinner);
        // The country list loads later. More than one item means the countries have arrived beyond
        // the placeholder.
        Host.runUntil(() -> spinner.getCount() > 1);
        country.findViewById(R.id.next_btn).performClick();

        // The refusal shows only a toast and starts no screen.
        assertEquals(country.getString(R.string.select_country), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(country).getNextStartedActivity());
    }
}
