/*
 * Runs a variant of the verification screen that sends the typed code to the same verification
 * endpoint, shows the code passed in the launching Intent, and completes in a single request.
 * onCreate fills the phone, country code, received code and page from the Intent extras.
 * onBtnLoginClick validates the input, converts Persian digits and checks the network before
 * verifyCode posts the code. A success response stores the store id and phone in UserPrefs, then
 * opens MenuActivity for an existing user, or NameActivity with page "demo" for a new one.
 */
package app.belvira.leather.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.belvira.leather.R;
import app.belvira.leather.base.BaseActivity;
import app.belvira.leather.base.MainApplication;
import app.belvira.leather.utils.LocaleHelper;
import app.belvira.leather.utils.NetworkHelper;
import app.belvira.leather.utils.ProgressHelper;
import app.belvira.leather.utils.UserPrefs;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationDemoActivity extends BaseActivity {

    /**
     * Created in onCreate. verifyCode shows it and every callback dismisses it, so onCreate must
     * run first.
     */
    ProgressDialog progressDialog;
    UserPrefs userPreferences;
    NetworkHelper networkChecker;
    Bundle extras;
    EditText codeInput;
    TextView messageText;
    private ProgressHelper keyboardHelper;
    /**
     * receivedCode holds the "code" Intent extra and is what the text view displays. code holds
     * the user's typed input.
     */
    String phone, code, phoneCode, receivedCode, page;

    private String verificationUrl = "https://app.backend.example/sample/verification.php";

    /**
     * Maps each Persian digit ۰ to ۹ onto ASCII 0 to 9 and leaves other characters alone, so "۸۹۰"
     * becomes "890".
     */
    public static String toEnglishDigits(String input) {
        return input
                .replace("۰", "0").replace("۱", "1").replace("۲", "2")
                .replace("۳", "3").replace("۴", "4").replace("۵", "5")
                .replace("۶", "6").replace("۷", "7").replace("۸", "8")
                .replace("۹", "9");
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // The configuration is adjusted by LocaleHelper before super applies it, so the activity
        // uses the adjusted values.
        LocaleHelper.fixConfiguration(this, overrideConfiguration);
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * Sends the typed code as register_id along with the phone number. There is no follow-up
     * request, so every branch ends inside this callback.
     */
    public void verifyCode(final String register_id, final String phone_number) {
        progressDialog.setMessage(getResources().getString(R.string.progress_message_checking));
        // The dialog cannot be cancelled, which blocks repeated taps while the request is pending.
        progressDialog.setCancelable(false);
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, verificationUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            JSONObject result = new JSONObject(response);
                            // Both flags must exist in every reply, or the JSONException handler
                            // runs instead.
                            boolean error = result.getBoolean("error");
                            boolean exist = result.getBoolean("exist");
                            // The dialog is dismissed as soon as both flags parse, so none of the
                            // branches below needs to dismiss it.
                            progressDialog.dismiss();
                            if (error) {

                                String errorMsg = result.getString("error_msg");
                                // "incorrect_code" shows its own message. "failed" and any
                                // unrecognised value show failed_add.
                                switch (errorMsg) {
                                    case "failed":
                                        Toast.makeText(VerificationDemoActivity.this, getResources().getString(R.string.failed_add), Toast.LENGTH_SHORT).show();
                                        break;
                                    case "incorrect_code":
                                        Toast.makeText(VerificationDemoActivity.this, getResources().getString(R.string.incorrect_code), Toast.LENGTH_SHORT).show();
                                        break;
                                    default:
                                        Toast.makeText(VerificationDemoActivity.this, getResources().getString(R.string.failed_add), Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            } else {
                                // Success replies must include "error_msg" and "m_store_id",
                                // otherwise parsing fails into the catch block.
                                String errorMsg = result.getString("error_msg");
                                String store_id = result.getString("m_store_id");

                                userPreferences.setStoreId(store_id);
                                userPreferences.setMobileNumber(phone);
                                userPreferences.setPhoneCode(phoneCode);

                                // An existing user is marked logged in here directly, with no
                                // separate shop registration request.
                                if (exist) {
                                    boolean is_guest = result.getBoolean("is_guest");
                                    // A non-guest reply must hold all three user_* keys, and only
                                    // the store name is saved.
                                    if (!is_guest) {
                                        String job = result.getString("user_job_id");
                                        String main_job = result.getString("user_main_job_id");
                                        String store_name = result.getString("user_store_name");
                                        userPreferences.setStoreName(store_name);
                                    }
                                    userPreferences.setFirstTime(false);
                                    userPreferences.setLogin(true);
                                    Toast.makeText(VerificationDemoActivity.this, getResources().getString(R.string.welcome), Toast.LENGTH_SHORT).show();
                                    keyboardHelper.detach(VerificationDemoActivity.this);
                                    Intent i = new Intent(VerificationDemoActivity.this, MenuActivity.class);
                                    startActivity(i);
                                } else {
                                    // New users get an empty store name, job id "0" and empty job
                                    // lists before the name screen.
                                    userPreferences.setStoreName("");
                                    userPreferences.setJobId("0");

                                    ArrayList<String> arrayList = new ArrayList<>();
                                    userPreferences.setJobIds(arrayList);
                                    userPreferences.setMainJobIds(arrayList);

                                    keyboardHelper.detach(VerificationDemoActivity.this);
                                    Intent i = new Intent(VerificationDemoActivity.this, NameActivity.class);
                                    // The "demo" page extra tells NameActivity which flow it came
                                    // from.
                                    i.putExtra("page", "demo");
                                    startActivity(i);
                                }

                                // Called for both success paths so this screen leaves the back
                                // stack. Error replies keep it open for another try.
                                finish();
                            }

                        } catch (JSONException e) {
                            // Reached when the body is not JSON or a required key is missing or
                            // has the wrong type.
                            progressDialog.dismiss();
                            Toast.makeText(VerificationDemoActivity.this, getResources().getString(R.string.server_catch_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(VerificationDemoActivity.this, getResources().getString(R.string.server_response_error), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley posts these pairs as a form-encoded body.
                Map<String, String> params = new HashMap<>();
                params.put("register_id", register_id);
                params.put("phone_number", phone_number);

                return params;
            }
        };

        MainApplication.getRequestQueue(this).add(stringRequest);
    }


    // checking for blank values ( EDITTEXT )
    public boolean validateFields() {

        // Stores the trimmed input in the code field. onBtnLoginClick uses that value, and a blank
        // or spaces-only entry is rejected with a toast.
        code = codeInput.getText().toString().trim();

        if (!code.equals("")) {

            return true;

        } else {
            Toast.makeText(this, getResources().getString(R.string.fill_all_fields), Toast.LENGTH_SHORT).show();
            return false;

        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to LoginActivity in edit mode with phone, country code and page, so the number
        // can be corrected.
        super.onBackPressed();
        keyboardHelper.detach(VerificationDemoActivity.this);
        Intent i = new Intent(VerificationDemoActivity.this, LoginActivity.class);
        i.putExtra("phone", phone);
        i.putExtra("phone_code", phoneCode);
        i.putExtra("edit_number", true);
        i.putExtra("page", page);
        startActivity(i);
        finish();
    }

    /**
     * Like Back, but without the page extra.
     */
    public void onBtnChangePNumerClick(View v) {
        keyboardHelper.detach(VerificationDemoActivity.this);
        Intent i = new Intent(VerificationDemoActivity.this, LoginActivity.class);
        i.putExtra("phone", phone);
        i.putExtra("phone_code", phoneCode);
        i.putExtra("edit_number", true);
        startActivity(i);
        finish();
    }

    public void onBtnLoginClick(View v) {

        if (validateFields()) {

            // Both values are converted so the request only carries ASCII digits, for example "
            // ۱۲۳۴" trimmed and converted to "1234".
            code = toEnglishDigits(code);
            phone = toEnglishDigits(phone);

            if (networkChecker.isNetworkAvailable()) {

                verifyCode(code, phone);
            } else
                Toast.makeText(this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_demo);
        // The saved language is applied before resources are read for the views below.
        LocaleHelper.applySavedLanguage(this);

        TextView returnToLogin = findViewById(R.id.return_to_login);
        codeInput = findViewById(R.id.code_et);
        messageText = findViewById(R.id.txtview2);

        // API 23 and up uses the theme-aware getColor, API 21 and 22 the older call, and lower
        // levels leave the status bar colour unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary, getTheme()));
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));

        keyboardHelper = new ProgressHelper(this);
        keyboardHelper.attach(VerificationDemoActivity.this);

        // Defaults to "" so Back sends a non-null page when no "page" extra arrived.
        page = "";
        progressDialog = new ProgressDialog(this);
        userPreferences = new UserPrefs(this);
        networkChecker = new NetworkHelper(this);

        // getting values from last activity
        extras = getIntent().getExtras();
        // Only the four known keys are read, and the text view is set only when the Intent carried
        // extras.
        if (extras != null) {
            for (String key : getIntent().getExtras().keySet()) {
                switch (key) {
                    case "phone":
                        phone = extras.getString(key);
                        break;
                    case "code":
                        receivedCode = extras.getString(key);
                        break;
                    case "phone_code":
                        phoneCode = extras.getString(key);
                        break;
                    case "page":
                        page = extras.getString(key);
                        break;
                }
            }

            String message = getResources().getString(R.string.code_number_request_part1) + " " + phone + " " +
                    getResources().getString(R.string.code_number_request_part2);

            messageText.setText(receivedCode);
        }
    }
}
