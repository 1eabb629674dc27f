/*
 * Each activity that extends this class gets its base context with the saved language from
 * LocaleHelper applied, before it loads any resources.
 */
package app.belvira.leather.base;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import app.belvira.leather.utils.LocaleHelper;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(

                LocaleHelper.applySavedLanguage(base)

        );

    }

}
