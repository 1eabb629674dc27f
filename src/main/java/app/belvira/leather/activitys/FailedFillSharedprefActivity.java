/*
 * Shows a failure screen whose only action is a button that opens MenuActivity. The saved language
 * is applied before the layout is inflated, so the screen's strings come out in that language.
 */
package app.belvira.leather.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.belvira.leather.R;
import app.belvira.leather.base.BaseActivity;
import app.belvira.leather.utils.LocaleHelper;

public class FailedFillSharedprefActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.applySavedLanguage(this);

        setContentView(R.layout.activity_failed_fill_sharedpref);

        Button tryAgainBtn = findViewById(R.id.try_again_receive_btn);
        tryAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FailedFillSharedprefActivity.this, MenuActivity.class);
                startActivity(intent);
                // Finishing right after starting MenuActivity removes this screen from the back
                // stack, so pressing back from the menu does not return here.
                finish();
            }
        });
    }
}
