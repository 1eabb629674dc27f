/*
 * Shows a splash screen, then routes the user on a fixed timer according to two flags read through
 * UserPrefs. onCreate sets the status bar colour, hides the action bar, starts the same scale
 * animation on two images and then schedules openNextScreen. After 1500 ms the user goes to one of
 * three screens: LoginActivity for a logged-in first-time user, MenuActivity on a fresh task for a
 * returning user, or SelectLanguageActivity otherwise. Both non-menu routes first store "fa" as
 * the language. The splash always finishes itself, so it is never left on the back stack.
 */
package app.belvira.leather.activitys;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;

import app.belvira.leather.R;
import app.belvira.leather.base.BaseActivity;
import app.belvira.leather.utils.AnimationHelper;
import app.belvira.leather.utils.LocaleHelper;
import app.belvira.leather.utils.UserPrefs;

public class IntroActivity extends BaseActivity {

    /**
     * Created in onCreate before openNextScreen is scheduled, so the delayed Runnable always sees
     * it assigned.
     */
    private UserPrefs userPrefs;
    private AnimationHelper animationHelper;

    /**
     * The delay is a plain Handler timer on the main thread and is not tied to the animation end
     * callback, so changing the animation's length does not change when navigation happens.
     */
    private void openNextScreen() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent;
                // Three outcomes: logged in and first time goes to login; logged in and not first
                // time goes to the menu; not logged in goes to language selection.
                if (userPrefs.isLogin()) {
                    if (userPrefs.isFirstTime()) {
                        LocaleHelper.persistAndApplyLanguage(IntroActivity.this, "fa");
                        intent = new Intent(IntroActivity.this, LoginActivity.class);
                    } else {
                        intent = new Intent(IntroActivity.this, MenuActivity.class);
                        // CLEAR_TASK only takes effect together with NEW_TASK; together they drop
                        // every activity under the menu, so back from the menu leaves the app.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                } else {
                    LocaleHelper.persistAndApplyLanguage(IntroActivity.this, "fa");
                    intent = new Intent(IntroActivity.this, SelectLanguageActivity.class);
                }
                startActivity(intent);
                finish();
            }
        }, 1500);
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // The helper adjusts the configuration before super applies it, so the override that
        // reaches the framework already carries the helper's changes.
        LocaleHelper.fixConfiguration(IntroActivity.this, overrideConfiguration);
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.applySavedLanguage(this);

        setContentView(R.layout.activity_intro);

        userPrefs = new UserPrefs(this);
        animationHelper = new AnimationHelper(this);

        // API 23 and later resolve the colour against the current theme. API 21–22 use the older
        // theme-less getColor, and below 21 setStatusBarColor does not exist, so the status bar is
        // left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            int color = getResources().getColor(R.color.colorPrimary, getTheme());
            window.setStatusBarColor(color);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            int color = getResources().getColor(R.color.colorPrimary);
            window.setStatusBarColor(color);
        }

        getSupportActionBar().hide();

        ImageView imgIntro = findViewById(R.id.intro_img);
        ImageView img = findViewById(R.id.img);
        animationHelper.playAnimation(imgIntro, "scale_intro");
        animationHelper.playAnimation(img, "scale_intro");

        // The listener is empty, so the end of the animation triggers nothing; navigation comes
        // only from the timer in openNextScreen.
        animationHelper.setListener(new AnimationHelper.AnimationEndListener() {
            @Override
            public void onAnimationFinished(boolean isSuccess) {
            }
        });

        openNextScreen();
    }
}
