/*
 * Lets the user choose Persian ("fa") or English ("en"), with two flows that depend on the
 * "language_page" extra. In the normal flow, the OK button saves the language and opens
 * SelectCountryActivity in a cleared task when the network is available. When the extra is
 * "OtherFragment", the saved language is preselected and OK opens a confirmation dialog. That
 * dialog's button saves the language and POSTs it with the stored country id, and on success
 * goToMenu starts MenuActivity and ends the process. applyOverrideConfiguration passes each
 * configuration through LocaleHelper before the framework applies it.
 */
package app.belvira.leather.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import app.belvira.leather.R;
import app.belvira.leather.base.BaseActivity;
import app.belvira.leather.base.MainApplication;
import app.belvira.leather.cart.DatabaseManager;
import app.belvira.leather.utils.JalaliDate;
import app.belvira.leather.utils.NetworkHelper;
import app.belvira.leather.utils.UserPrefs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectLanguageActivity extends BaseActivity {
    private RadioGroup languageGroup;
    private RadioButton persianRadio, englishRadio;
    /**
     * An empty string means no language is chosen, and the OK button blocks in that state;
     * otherwise it holds "fa" or "en".
     */
    private String selectedLanguage;
    ProgressDialog progressDialog;
    Button okButton;
    /**
     * The value "OtherFragment" switches the screen to change-language mode; any other value, or
     * none, uses the first-run flow.
     */
    String languagePage;
    private String countryUrl = "https://backend.example/sample/getUserCountryLng.php";

    UserPrefs userSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Apply locale, then set UI
        app.belvira.leather.utils.LocaleHelper.applySavedLanguage(this);
        setContentView(R.layout.activity_select_language);
        // Set Status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary, getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
        // Init views
        okButton = findViewById(R.id.ok_language_btn);
        persianRadio = findViewById(R.id.persian_rb);
        englishRadio = findViewById(R.id.english_rb);
        languageGroup = findViewById(R.id.select_language_rg);
        userSession = new UserPrefs(this);
        // Progress
        progressDialog = new ProgressDialog(this);
        DatabaseManager databaseManager = new DatabaseManager(this);
        // Init vars
        languagePage = "";
        // Both start empty so the equals checks work when no extras are passed.
        selectedLanguage = "";
        // Get Data From Prev
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            languagePage = bundle.getString("language_page");
        }
        // In change mode, the radio button for the saved language is checked. For any other saved
        // value, no radio button is checked, but selectedLanguage keeps that value.
        if (languagePage.equals("OtherFragment")) {
            selectedLanguage = app.belvira.leather.utils.LocaleHelper.getSavedLanguage(this);
            if (selectedLanguage.equals("fa")) {
                persianRadio.setChecked(true);
            } else  if (selectedLanguage.equals("en")) {
                englishRadio.setChecked(true);
            }
        }
        languageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Reset first so that a checked id matching neither button leaves the selection
                // empty.
                selectedLanguage = "";
                if (checkedId == R.id.persian_rb) {
                    selectedLanguage = "fa";
                } else if (checkedId == R.id.english_rb) {
                    selectedLanguage = "en";
                }
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedLanguage.equals("")) {
                    Toast.makeText(SelectLanguageActivity.this, getResources().getString(R.string.select_language), Toast.LENGTH_SHORT).show();
                } else {
                    if (languagePage.equals("OtherFragment")) {
                        showChangeLanguageDialog();
                    } else {
                        // Apply locale immediately
                        app.belvira.leather.utils.LocaleHelper.persistAndApplyLanguage(SelectLanguageActivity.this, selectedLanguage);
                        NetworkHelper networkHelper = new NetworkHelper(SelectLanguageActivity.this);
                        // The next screen loads countries from the server, so without a connection
                        // the user stays here and sees a toast.
                        if (networkHelper.isNetworkAvailable()) {
                            Intent intent = new Intent(SelectLanguageActivity.this, SelectCountryActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            Toast.makeText(SelectLanguageActivity.this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }


    /**
     * Builds a cancelable dialog from the change_language_info layout. Its button applies the
     * pending language and sends the server update. Today's date is formatted as yyyy-MM-dd, split
     * into year, month and day, and converted with JalaliDate.
     */
    private void showChangeLanguageDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SelectLanguageActivity.this);
        dialogBuilder.setCancelable(true);
        View mView = getLayoutInflater().inflate(R.layout.change_language_info, null);
        dialogBuilder.setView(mView);
        Dialog dialog = dialogBuilder.create();
        Button okButton = mView.findViewById(R.id.ok_change_language);
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date today = new Date();
        String currentDate = dateFormat.format(today);
        String[] dateArray = currentDate.split("-");
        int year = Integer.valueOf(dateArray[0]);
        int month = Integer.valueOf(dateArray[1]);
        int day = Integer.valueOf(dateArray[2]);
        JalaliDate jalali = new JalaliDate(year, month, day);
        jalali.toJalali();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Persist and apply locale
                app.belvira.leather.utils.LocaleHelper.persistAndApplyLanguage(SelectLanguageActivity.this, selectedLanguage);
                // The country id comes from prefs, where SelectCountryActivity stores it when the
                // user continues past that screen.
                updateUserCountry(selectedLanguage, userSession.getCountryId());
            }
        });
        dialog.show();

    }

    @Override
    public void applyOverrideConfiguration(android.content.res.Configuration overrideConfiguration) {
        app.belvira.leather.utils.LocaleHelper.fixConfiguration(this, overrideConfiguration);
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * Starts MenuActivity as the only activity of a fresh task. Runtime.exit(0) then terminates
     * the running process right after that start is requested.
     */
    public void goToMenu(Activity activity) {
        Intent intent = new Intent(activity, MenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        Runtime.getRuntime().exit(0);
        activity.finish();
    }
    public void updateUserCountry(String language, String countryId) {
        // Made non-cancelable so the user cannot dismiss it while the request is in flight.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.progress_message_get));
        progressDialog.show();
        Request<String> stringRequest = new StringRequest(Request.Method.POST, countryUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    int success = jsonObj.getInt("success");
                    // Only success=1 leads to the menu. A missing "m_country_title" throws into
                    // the catch branch, and any other success value just dismisses the dialog with
                    // no message.
                    if (success == 1) {
                        String message = jsonObj.getString("m_country_title");
                        progressDialog.dismiss();
                        goToMenu(SelectLanguageActivity.this);
                    } else {
                        progressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    Toast.makeText(SelectLanguageActivity.this, getResources().getString(R.string.server_catch_error), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(SelectLanguageActivity.this, getResources().getString(R.string.server_response_error), Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("country_id", countryId);
                params.put("language", language);
                return params;
            }
        };
        // Each attempt waits 20 seconds, with Volley's default retry count and backoff multiplier.
        int socketTimeout = 20000;//20 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        MainApplication.getRequestQueue(this).add(stringRequest);
    }

    @Override
    public void onBackPressed() {
        if (languagePage.equals("OtherFragment")) {
            Intent intent = new Intent(SelectLanguageActivity.this, MenuActivity.class);
            startActivity(intent);
            finish();
        }
        super.onBackPressed();
    }

}
