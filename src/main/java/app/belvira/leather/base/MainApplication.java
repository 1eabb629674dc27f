package app.belvira.leather.base;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import app.belvira.leather.utils.LocaleHelper;
import app.belvira.leather.utils.SslContextProvider;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

public class MainApplication extends Application {

    private RequestQueue requestQueue;

    /**
     * The app's one request queue, started on first use and kept for the life of the process, so
     * its dispatcher threads are not started again for each request. Its HTTPS connections use the
     * socket factory from SslContextProvider.
     */
    public static RequestQueue getRequestQueue(Context context) {
        MainApplication app = (MainApplication) context.getApplicationContext();
        if (app.requestQueue == null) {
            app.requestQueue = Volley.newRequestQueue(app,
                    new HurlStack(null, new SslContextProvider(app).createSslSocketFactory()));
        }
        return app.requestQueue;
    }

    /**
     * Reapplied on create and after every configuration change, but only when a language was
     * saved.
     */
    private void updateLocale() {
        String lang = LocaleHelper.getSavedLanguage(this);

        if (lang != null) {
            LocaleHelper.persistAndApplyLanguage(this, lang);
        }
    }

    /**
     * The saved language is applied before the base context is attached, so resources resolve in
     * it from the start. lang may be null here and is passed on anyway.
     */
    @Override
    protected void attachBaseContext(Context base) {

        String lang = LocaleHelper.getSavedLanguage(base);

        super.attachBaseContext(

                LocaleHelper.applyLanguageOrDefault(base, lang)

        );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        updateLocale();
    }

    @Override
    public void onCreate() {

        super.onCreate();

        updateLocale();
    }
}
