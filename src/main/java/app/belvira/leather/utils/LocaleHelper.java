/*
 * Stores the chosen language code in a private preferences file and applies it to Locale's
 * default, a context's resources and configurations. applySavedLanguage reads the stored code and
 * applies it; persistAndApplyLanguage writes first, then applies; fixConfiguration only edits the
 * configuration object passed in.
 */
package app.belvira.leather.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the app's language ("fa" or "en", "fa" until one is chosen) and applies it to contexts and
 * configurations.
 */
public class LocaleHelper {

    private static final String PREFS = "locale";
    private static final String KEY_LANGUAGE = "language";
    private static final String DEFAULT_LANGUAGE = "fa";

    public static String getSavedLanguage(Context context) {
        return prefs(context).getString(KEY_LANGUAGE, DEFAULT_LANGUAGE);
    }

    public static Context applySavedLanguage(Context context) {
        return applyLanguageOrDefault(context, getSavedLanguage(context));
    }

    /** Saves the language at once (callers may end the process right after) and applies it. */
    public static void persistAndApplyLanguage(Context context, String language) {
        prefs(context).edit().putString(KEY_LANGUAGE, language).commit();
        applyLanguageOrDefault(context, language);
    }

    /** Applies the language to the context's resources and returns a context in it. */
    public static Context applyLanguageOrDefault(Context context, String language) {
        // A null language falls back to "fa". Locale.setDefault changes the default for the whole
        // process, so default-locale formatting elsewhere follows it.
        Locale locale = new Locale(language == null ? DEFAULT_LANGUAGE : language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // Working on a copy leaves the live configuration untouched until updateConfiguration
        // installs it in this context's resources; the returned context is built from the same
        // copy.
        Configuration configuration = new Configuration(resources.getConfiguration());
        setLocale(configuration, locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context.createConfigurationContext(configuration);
    }

    /** Keeps the saved language in the configuration that AppCompat overrides. */
    public static void fixConfiguration(Context context, Configuration configuration) {
        setLocale(configuration, new Locale(getSavedLanguage(context)));
    }

    private static void setLocale(Configuration configuration, Locale locale) {
        configuration.setLocale(locale);
        // setLayoutDirection lays "fa" out right to left and "en" left to right.
        configuration.setLayoutDirection(locale);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
