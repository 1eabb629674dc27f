/*
 * Runs the SMS-code verification step of sign-in. onCreate reads the phone number, country code
 * and page from the launching Intent and shows a prompt. onBtnLoginClick then checks the typed
 * code, converts Persian digits to ASCII, checks the network and calls verifyCode. A successful
 * verification stores the store id and phone in UserPrefs. A known user continues through
 * registerSingleShop to MenuActivity, while a new user has their profile fields reset and goes to
 * NameActivity. One ProgressDialog is shared by both requests: verifyCode shows it, and whichever
 * callback ends the chain dismisses it.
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationActivity extends BaseActivity {

    /**
     * Created in onCreate and shared by verifyCode and registerSingleShop, so onCreate must run
     * before either request is sent.
     */
    ProgressDialog progressDialog;
    UserPrefs userPreferences;
    NetworkHelper networkChecker;
    Bundle extras;
    EditText codeInput;
    TextView messageText;
    private ProgressHelper keyboardHelper;
    /**
     * phone, phoneCode and page come from Intent extras; code is filled by validateFields from the
     * input box.
     */
    String phone, code, phoneCode, page;

    private String verificationUrl = "https://app.backend.example/sample/verification.php";
    private String registerShopUrl = "https://app.backend.example/sample/setSingleShop.php";

    /**
     * Maps each Persian digit ۰ to ۹ onto its ASCII digit and leaves every other character
     * unchanged, so "۱۲۳" becomes "123" and mixed input like "۱2۳" becomes "123".
     */
    public static String toEnglishDigits(String input) {
        return input
                .replace("۰", "0").replace("۱", "1").replace("۲", "2")
                .replace("۳", "3").replace("۴", "4").replace("۵", "5")
                .replace("۶", "6").replace("۷", "7").replace("۸", "8")
                .replace("۹", "9");
    }

    // Registers the shop of this user for the app, then opens the menu on success
    public void registerSingleShop(final String user_id, final String app_name) {
        // Runs only after verifyCode has found an existing user, and the progress dialog is still
        // on screen. Every outcome below therefore dismisses it.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, registerShopUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            JSONObject result = new JSONObject(response);
                            // Only an integer success of 1 counts as done. Any other value shows
                            // failed_add and leaves the user on this screen to retry.
                            if (result.getInt("success") == 1) {
                                progressDialog.dismiss();
                                // The login flags are saved before MenuActivity starts, so the
                                // next screen already sees the user as logged in.
                                userPreferences.setFirstTime(false);
                                userPreferences.setLogin(true);
                                Toast.makeText(VerificationActivity.this, getResources().getString(R.string.welcome), Toast.LENGTH_SHORT).show();
                                keyboardHelper.detach(VerificationActivity.this);
                                Intent i = new Intent(VerificationActivity.this, MenuActivity.class);
                                startActivity(i);
                                // Finishing removes this screen from the back stack, so Back from
                                // the menu cannot return to code entry.
                                finish();
                            } else {
                                Toast.makeText(VerificationActivity.this, getResources().getString(R.string.failed_add), Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                            }

                        } catch (JSONException e) {
                            // Reached when the body is not JSON or has no integer "success" key.
                            progressDialog.dismiss();
                            Toast.makeText(VerificationActivity.this, getResources().getString(R.string.server_catch_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley calls this after the retry policy is used up, or on an HTTP error
                        // status.
                        progressDialog.dismiss();
                        Toast.makeText(VerificationActivity.this, getResources().getString(R.string.server_response_error), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {

                // Volley sends these pairs as a form-encoded POST body.
                Map<String, String> params = new HashMap<>();
                params.put("user_id", user_id);
                params.put("app_name", app_name);
                return params;
            }
        };
        // Sets a 20000 ms timeout with one retry and a backoff multiplier of 1. The timeout grows
        // by itself on the retry (20000 + 20000 × 1), so the second attempt waits 40000 ms before
        // the error listener fires.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                (float) 1
        ));
        MainApplication.getRequestQueue(this).add(stringRequest);

    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // LocaleHelper adjusts the override configuration first, so the adjusted values are what
        // super applies to this activity.
        LocaleHelper.fixConfiguration(this, overrideConfiguration);
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * Sends the typed code as register_id together with the phone number. The response decides
     * between the existing-user path (registerSingleShop) and the new-user path (NameActivity).
     */
    public void verifyCode(final String register_id, final String phone_number) {
        progressDialog.setMessage(getResources().getString(R.string.progress_message_checking));
        // The dialog cannot be cancelled, which stops a second tap from sending a duplicate
        // request while one is pending.
        progressDialog.setCancelable(false);
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, verificationUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            JSONObject result = new JSONObject(response);
                            // Both "error" and "exist" are read before the branch, so a response
                            // missing either key goes to the JSONException handler, even for an
                            // error reply.
                            boolean error = result.getBoolean("error");
                            boolean exist = result.getBoolean("exist");

                            if (error) {
                                progressDialog.dismiss();
                                String errorMsg = result.getString("error_msg");
                                // "incorrect_code" gets its own message. "failed" and any unknown
                                // value both show failed_add.
                                switch (errorMsg) {
                                    case "failed":
                                        Toast.makeText(VerificationActivity.this, getResources().getString(R.string.failed_add), Toast.LENGTH_SHORT).show();
                                        break;
                                    case "incorrect_code":
                                        Toast.makeText(VerificationActivity.this, getResources().getString(R.string.incorrect_code), Toast.LENGTH_SHORT).show();
                                        break;
                                    default:
                                        Toast.makeText(VerificationActivity.this, getResources().getString(R.string.failed_add), Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            } else {
                                // A success reply must still contain "error_msg" and "m_store_id",
                                // or parsing falls through to the catch block.
                                String errorMsg = result.getString("error_msg");
                                String store_id = result.getString("m_store_id");

                                // These are saved before the exist branch, so both the
                                // existing-user and the new-user path start with the store id and
                                // phone set.
                                userPreferences.setStoreId(store_id);
                                userPreferences.setMobileNumber(phone);
                                userPreferences.setPhoneCode(phoneCode);

                                if (exist) {
                                    // Non-guests must supply all three user_* keys. Only the store
                                    // name from them is stored.
                                    boolean is_guest = result.getBoolean("is_guest");
                                    if (!is_guest) {
                                        String job = result.getString("user_job_id");
                                        String main_job = result.getString("user_main_job_id");
                                        String store_name = result.getString("user_store_name");
                                        userPreferences.setStoreName(store_name);
                                    }
                                    // The dialog is deliberately left showing here, because
                                    // registerSingleShop's callbacks dismiss it when the second
                                    // request ends.
                                    String app_name = getResources().getString(R.string.update_name).trim();
                                    registerSingleShop(store_id, app_name);
                                } else {
                                    progressDialog.dismiss();

                                    // A new user starts with an empty store name, job id "0" and
                                    // empty job lists before choosing a name on the next screen.
                                    userPreferences.setStoreName("");
                                    userPreferences.setJobId("0");

                                    ArrayList<String> arrayList = new ArrayList<>();
                                    userPreferences.setJobIds(arrayList);
                                    userPreferences.setMainJobIds(arrayList);

                                    // The helper attached in onCreate is detached before every
                                    // navigation that finishes this activity.
                                    keyboardHelper.detach(VerificationActivity.this);
                                    Intent i = new Intent(VerificationActivity.this, NameActivity.class);
                                    startActivity(i);
                                    finish();
                                }
                            }

                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            Toast.makeText(VerificationActivity.this, getResources().getString(R.string.server_catch_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(VerificationActivity.this, getResources().getString(R.string.server_response_error), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {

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

        // Saves the trimmed text into the code field as a side effect, and onBtnLoginClick reads
        // that field right after this returns true. Input of only spaces trims to "" and is
        // rejected.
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
        // Back returns to LoginActivity in edit mode with the number, country code and page filled
        // in, so the user can correct the number.
        super.onBackPressed();
        keyboardHelper.detach(VerificationActivity.this);
        Intent i = new Intent(VerificationActivity.this, LoginActivity.class);
        i.putExtra("phone", phone);
        i.putExtra("phone_code", phoneCode);
        i.putExtra("edit_number", true);
        i.putExtra("page", page);
        startActivity(i);
        finish();
    }

    /**
     * Same as Back, but page is not forwarded, so LoginActivity receives no page extra from this
     * button.
     */
    public void onBtnChangePNumerClick(View v) {
        keyboardHelper.detach(VerificationActivity.this);
        Intent i = new Intent(VerificationActivity.this, LoginActivity.class);
        i.putExtra("phone", phone);
        i.putExtra("phone_code", phoneCode);
        i.putExtra("edit_number", true);
        startActivity(i);
        finish();
    }

    public void onBtnLoginClick(View v) {

        if (validateFields()) {

            // Both values are normalised so the server always gets ASCII digits: a typed "  ۴۵۶۷ "
            // is trimmed to "۴۵۶۷" and then becomes "4567".
            code = toEnglishDigits(code);
            phone = toEnglishDigits(phone);

            // With no network, only a toast is shown and no request or dialog is created.
            if (networkChecker.isNetworkAvailable()) {

                verifyCode(code, phone);
            } else
                Toast.makeText(this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        // Applies the saved language right after the layout is set, before any text is read from
        // resources below.
        LocaleHelper.applySavedLanguage(this);

        TextView returnToLogin = findViewById(R.id.return_to_login);
        codeInput = findViewById(R.id.code_et);
        messageText = findViewById(R.id.txtview2);

        // API 23 and up uses the theme-aware getColor. API 21 and 22 use the older overload. Below
        // API 21 the status bar colour is not set at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary, getTheme()));
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));

        // Attached once here. Every path that leaves this screen calls detach first.
        keyboardHelper = new ProgressHelper(this);
        keyboardHelper.attach(VerificationActivity.this);

        // Defaults to "" so Back forwards a non-null page even when the Intent had no "page"
        // extra.
        page = "";
        progressDialog = new ProgressDialog(this);
        userPreferences = new UserPrefs(this);
        networkChecker = new NetworkHelper(this);

        // getting values from last activity
        extras = getIntent().getExtras();
        // Unknown keys are skipped by the switch. The prompt is only built when some extras exist.
        if (extras != null) {
            for (String key : getIntent().getExtras().keySet()) {
                switch (key) {
                    case "phone":
                        phone = extras.getString(key);
                        break;
                    case "code":
                        extras.getString(key);
                        break;
                    case "phone_code":
                        phoneCode = extras.getString(key);
                        break;
                    case "page":
                        page = extras.getString(key);
                        break;
                }
            }

            // Builds the prompt as part1, a space, the phone and a space, then part2, so a phone
            // of "5550100" reads "part1 5550100 part2".
            String message = getResources().getString(R.string.code_number_request_part1) + " " + phone + " " +
                    getResources().getString(R.string.code_number_request_part2);

            messageText.setText(message);
        }
    }
}
