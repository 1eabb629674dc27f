package app.belvira.leather.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.utils.LocaleHelper;
import app.belvira.leather.utils.UserPrefs;

@RunWith(RobolectricTestRunner.class)
public class SelectLanguageActivityTest {

    /** Job 5: the first-run language, then the country, whose phone code reaches the number screen. */
    @Test
    public void firstRunLanguageAndCountryLeadToTheNumberScreen() {
        SelectLanguageActivity language = Robolectric.buildActivity(SelectLanguageActivity.class).setup().get();
        language.findViewById(R.id.english_rb).performClick();
        language.findViewById(R.id.ok_language_btn).performClick();
        assertEquals("en", LocaleHelper.getSavedLanguage(language));

        SelectCountryActivity country = (SelectCountryActivity) Host.openStarted(language);
        Spinner spinner = country.findViewById(R.id.country_spinner);
        Host.runUntil(() -> spinner.getCount() > 1);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) names.add((String) spinner.getItemAtPosition(i));
        assertEquals(List.of(country.getString(R.string.select), "Germany", "Iran", "Turkey", "United States"), names);
        spinner.setSelection(names.indexOf("United States"));
        Host.runFor(100);
        country.findViewById(R.id.next_btn).performClick();

        LoginActivity login = (LoginActivity) Host.openStarted(country);
        assertEquals("001", Host.texts(login.findViewById(R.id.country_code_tv)).get(0));
        assertEquals("2", new UserPrefs(login).getCountryId());
    }

    @Test
    public void okWithoutALanguageIsRefused() {
        SelectLanguageActivity language = Robolectric.buildActivity(SelectLanguageActivity.class).setup().get();
        language.findViewById(R.id.ok_language_btn).performClick();

        assertEquals(language.getString(R.string.select_language), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(language).getNextStartedActivity());
    }
}
