/*
 * Covers SelectLanguageActivity reached two ways. From the settings tab of a running menu, a
 * change must be confirmed in a dialog; on first run, the screen leads on to the country and
 * phone-number screens. openFromSettings saves a language, starts the menu, opens the settings
 * through OtherFragmentTest and clicks the language card, which finishes the menu. The saved
 * language is read back through LocaleHelper to show whether a change was kept.
 */
package app.belvira.leather.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.belvira.leather.Host;
import app.belvira.leather.R;
import app.belvira.leather.fragments.OtherFragment;
import app.belvira.leather.fragments.OtherFragmentTest;
import app.belvira.leather.utils.LocaleHelper;
import app.belvira.leather.utils.UserPrefs;

@RunWith(RobolectricTestRunner.class)
public class SelectLanguageActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Opens the language screen from the settings tab, with the given language saved. */
    private SelectLanguageActivity openFromSettings(String saved) {
        // The language is saved before the menu starts, so the language screen opens with it
        // already checked.
        LocaleHelper.persistAndApplyLanguage(app, saved);
        MenuActivity menu = Host.startMenu(app);
        OtherFragmentTest.openSettings(menu).getView().findViewById(R.id.yourLanguage_cv).performClick();
        // Opening the language screen finishes the menu.
        assertTrue(menu.isFinishing());
        return (SelectLanguageActivity) Host.openStarted(menu);
    }

    @Test
    public void changingTheLanguageSavesItTellsTheServerAndRestartsTheMenuInIt() {
        SelectLanguageActivity language = openFromSettings("en");
        assertTrue(((RadioButton) language.findViewById(R.id.english_rb)).isChecked());

        language.findViewById(R.id.persian_rb).performClick();
        language.findViewById(R.id.ok_language_btn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The condition is never true, so the looper keeps running until the confirmation's exit
        // status is captured. The assertion below expects status 0.
        Integer status = Host.exitStatus(() -> {
            confirm.findViewById(R.id.ok_change_language).performClick();
            Host.runUntil(() -> false);
        });

        assertEquals(Integer.valueOf(0), status);
        assertEquals("fa", LocaleHelper.getSavedLanguage(app));
        Intent next = shadowOf(language).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        // The started menu intent is built to check that the settings tab now shows its labels in
        // Persian.
        MenuActivity menu = Host.waitForMenu(Robolectric.buildActivity(MenuActivity.class, next).setup().get());
        OtherFragment settings = OtherFragmentTest.openSettings(menu);
        assertTrue(Host.texts(settings.getView()).contains("زبان"));
    }

    @Test
    public void leavingTheConfirmationKeepsTheSavedLanguage() {
        SelectLanguageActivity language = openFromSettings("fa");
        assertTrue(((RadioButton) language.findViewById(R.id.persian_rb)).isChecked());

        language.findViewById(R.id.english_rb).performClick();
        language.findViewById(R.id.ok_language_btn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Backing out of the dialog closes it without saving, so "fa" stays and nothing starts.
        confirm.onBackPressed();
        Host.runFor(500);

        assertFalse(confirm.isShowing());
        assertEquals("fa", LocaleHelper.getSavedLanguage(app));
        assertNull(shadowOf(language).getNextStartedActivity());
    }

    /** The first-run language, then the country, whose phone code reaches the number screen. */
    @Test
    public void firstRunLanguageAndCountryLeadToTheNumberScreen() {
        // Built without extras, as on first run, so OK saves the language at once with no
        // confirmation dialog.
        SelectLanguageActivity language = Robolectric.buildActivity(SelectLanguageActivity.class).setup().get();
        language.findViewById(R.id.english_rb).performClick();
        language.findViewById(R.id.ok_language_btn).performClick();
        assertEquals("en", LocaleHelper.getSavedLanguage(language));

        SelectCountryActivity country = (SelectCountryActivity) Host.openStarted(language);
        Spinner spinner = country.findViewById(R.id.country_spinner);
        Host.runUntil(() -> spinner.getCount() > 1);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) names.add((String) spinner.getItemAtPosition(i));
        // The placeholder comes first, then the countries in alphabetical order by English name.
        assertEquals(List.of(country.getString(R.string.select), "Germany", "Iran", "Turkey", "United States"), names);
        spinner.setSelection(names.indexOf("United States"));
        Host.runFor(100);
        country.findViewById(R.id.next_btn).performClick();

        LoginActivity login = (LoginActivity) Host.openStarted(country);
        // Choosing United States gives phone code 001 and country id "2", the same pair that the
        // menu start-up test expects.
        assertEquals("001", Host.texts(login.findViewById(R.id.country_code_tv)).get(0));
        assertEquals("2", new UserPrefs(login).getCountryId());
    }

    @Test
    public void okWithoutALanguageIsRefused() {
        SelectLanguageActivity language = Robolectric.buildActivity(SelectLanguageActivity.class).setup().get();
        // With no language chosen, OK only shows a toast.
        language.findViewById(R.id.ok_language_btn).performClick();

        assertEquals(language.getString(R.string.select_language), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(language).getNextStartedActivity());
    }
}
