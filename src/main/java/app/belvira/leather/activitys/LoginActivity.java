/*
 * Collects a phone number, normalises it, and asks the server to send a verification code before
 * handing off to a verification screen. onCreate resets the login flag and sets defaults: prefix
 * "0098", page "" and an empty phone. Intent extras can override these defaults, and a number
 * passed in is pre-filled. onBtnSendClick converts digits, strips one leading zero, prepends the
 * prefix and picks the real request or the demo request. Both requests POST form parameters
 * through the shared Volley queue. On success they start VerificationActivity or
 * VerificationDemoActivity with the number, prefix, code and page, then finish this screen.
 */
package app.belvira.leather.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    /**
     * One dialog is shared by both requests. It is made non-cancelable and is dismissed on every
     * response, parse-failure and error path, so it never stays on screen after a request ends.
     */
    ProgressDialog progressDialog;

    EditText phoneEditText;
    TextView countryCodeText;

    NetworkHelper networkHelper;

    UserPrefs userPrefs;

    /**
     * Holds the full number with the prefix. It is set just before a request is sent and is the
     * value forwarded as the "phone" extra.
     */
    String phone;
    String phoneCode;
    String defaultCode;
    /**
     * Forwarded unchanged as the "page" extra; it defaults to "" and is replaced only by an
     * incoming "page" extra.
     */
    private String page;

    private String verificationUrl = "https://app.example/sample/sms.php";
    private String demoVerificationUrl = "https://app.example/sample/sms_demo.php";
    private ProgressHelper keyboardHelper;

    /**
     * Replaces each of the ten Persian digit characters with its ASCII digit, leaving every other
     * character as is; for example "۰۹۱۲" becomes "0912".
     */
    public static String toEnglishDigits(String newText) {
        newText = newText.replace("۰", "0").replace("۱", "1").replace("۲", "2").replace("۳", "3").replace("۴", "4");
        newText = newText.replace("۵", "5").replace("۶", "6").replace("۷", "7").replace("۸", "8").replace("۹", "9");
        return newText;
    }

    /**
     * On success it forwards the fixed code literal instead of one from the server; the response
     * only decides success through its boolean "error" field.
     */
    public void requestDemoVerificationCode(final String phone) {

        progressDialog.setMessage(getResources().getString(R.string.progress_message_get_sms));
        progressDialog.setCancelable(false);
        progressDialog.show();

        Request<String> stringRequest = new StringRequest(Request.Method.POST, demoVerificationUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getBoolean throws JSONException if "error" is missing or not a boolean,
                    // which lands in the catch block and shows the parse-error toast.
                    if (jsonObject.getBoolean("error")) {
                        progressDialog.dismiss();
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.failed_add), Toast.LENGTH_SHORT).show();
                    } else {
                        progressDialog.dismiss();
                        // Detaching here pairs with the attach call in onCreate and happens before
                        // the activity finishes.
                        keyboardHelper.detach(LoginActivity.this);
                        // The demo number always uses a fixed verification code
                        Intent intent = new Intent(LoginActivity.this, VerificationDemoActivity.class);
                        intent.putExtra("phone", LoginActivity.this.phone);
                        intent.putExtra("phone_code", phoneCode);
                        intent.putExtra("code", "435261");
                        intent.putExtra("page", page);
                        startActivity(intent);
                        finish();
                    }

                } catch (JSONException e) {
                    progressDialog.dismiss();
                    Toast.makeText(LoginActivity.this, R.string.server_catch_error, Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(LoginActivity.this, R.string.server_response_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("phone_number", phone);
                return params;
            }
        };

        // DefaultRetryPolicy(timeout, 1 retry, multiplier 1): the first try waits 20000 ms and the
        // retry waits 20000 + 20000×1 = 40000 ms, so a failing request can take about 60 s before
        // the error toast appears.
        int socketTimeout = 20000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1);
        stringRequest.setRetryPolicy(policy);

        MainApplication.getRequestQueue(LoginActivity.this).add(stringRequest);

    }

    /**
     * The "name" parameter is sent as a form field next to the number; the only caller passes "".
     */
    public void requestVerificationCode(final String phone, final String name) {

        progressDialog.setMessage(getResources().getString(R.string.progress_message_get_sms));
        progressDialog.setCancelable(false);
        progressDialog.show();

        Request<String> stringRequest = new StringRequest(Request.Method.POST, verificationUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("error")) {
                        progressDialog.dismiss();
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.failed_add), Toast.LENGTH_SHORT).show();
                    } else {
                        progressDialog.dismiss();
                        // Unlike the demo path, the code comes from the server's "code" field; if
                        // that field is absent, getString throws and the parse-error toast is
                        // shown instead of navigating.
                        String code = jsonObject.getString("code");
                        keyboardHelper.detach(LoginActivity.this);
                        Intent intent = new Intent(LoginActivity.this, VerificationActivity.class);
                        intent.putExtra("phone", LoginActivity.this.phone);
                        intent.putExtra("phone_code", phoneCode);
                        intent.putExtra("code", code);
                        intent.putExtra("page", page);
                        startActivity(intent);
                        finish();
                    }

                } catch (JSONException e) {
                    progressDialog.dismiss();
                    Toast.makeText(LoginActivity.this, R.string.server_catch_error, Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(LoginActivity.this, R.string.server_response_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("phone_number", phone);
                params.put("name", name);
                return params;
            }
        };

        int socketTimeout = 20000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1);
        stringRequest.setRetryPolicy(policy);

        MainApplication.getRequestQueue(LoginActivity.this).add(stringRequest);

    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // The helper adjusts the configuration before super applies it.
        LocaleHelper.fixConfiguration(LoginActivity.this, overrideConfiguration);
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Handler for the send button, bound by name from the layout rather than in onCreate.
     */
    public void onBtnSendClick(View view) {

        String phoneNumber = toEnglishDigits(phoneEditText.getText().toString().trim());
        // Drops one leading zero unless the input already starts with the prefix: input "0912345"
        // with prefix "0098" becomes "912345", giving full number "0098912345".
        if ((!phoneNumber.startsWith(phoneCode) && phoneNumber.startsWith("0"))) {
            phoneNumber = phoneNumber.substring(1);
        }

        // The check runs after the zero is stripped, so an input of just "0" becomes "" and gets
        // the fill-all-fields toast.
        if (!phoneNumber.equals("")) {

            String fullNumber = phoneCode + phoneNumber;
            if (networkHelper.isNetworkAvailable()) {
                // Storing the number before sending means the success callbacks forward exactly
                // the number that was requested.
                phone = fullNumber;
                // The real request is chosen when the prefix contains "0098". The demo request
                // runs only when the full number equals the one literal checked in the next
                // branch.
                if (phoneCode.contains("0098")) {
                    requestVerificationCode(fullNumber, "");

                } else if (fullNumber.equals("0012020")) {
                    requestDemoVerificationCode(fullNumber);
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.fill_all_fields), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // The saved language is applied here, after the layout has already been inflated by
        // setContentView.
        LocaleHelper.applySavedLanguage(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            int color = getResources().getColor(R.color.colorPrimary, getTheme());
            window.setStatusBarColor(color);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            int color = getResources().getColor(R.color.colorPrimary);
            window.setStatusBarColor(color);
        }

        keyboardHelper = new ProgressHelper(this);
        // Attached once here; each success path calls detach before leaving the screen.
        keyboardHelper.attach(this);


        page = "";
        phoneEditText = findViewById(R.id.phone_et);
        countryCodeText = findViewById(R.id.country_code_tv);

        LocaleHelper.getSavedLanguage(this);

        progressDialog = new ProgressDialog(this);

        userPrefs = new UserPrefs(this);
        // Opening this screen always clears the login flag, so IntroActivity will not treat the
        // user as logged in until the flag is set again.
        userPrefs.setLogin(false);
        networkHelper = new NetworkHelper(this);

        // Defaults are set before the extras loop, so any matching extra overrides them.
        phoneCode = "0098";

        defaultCode = "101";
        userPrefs.setCountryPhoneCode(defaultCode);

        phone = "";

        // Each known key replaces its default, and unknown keys are ignored. "phone" is expected
        // to be the full number including its prefix, which the pre-fill below strips.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                switch (key) {
                    case "phone":
                        phone = getIntent().getExtras().getString(key);
                        break;
                    case "phone_code":
                        phoneCode = getIntent().getExtras().getString(key);
                        break;
                    case "edit_number":
                        getIntent().getExtras().getBoolean(key);
                        break;
                    case "page":
                        page = getIntent().getExtras().getString(key);
                        break;
                }
            }
        }

        countryCodeText.setText(phoneCode);

        int phoneCodeLength = phoneCode.length();

        // Removes as many leading characters as the prefix has: phone "0098912345" with prefix
        // "0098" (length 4) shows "912345". An empty phone or the text "null" leaves the field
        // blank.
        if (!phone.equals("") && !phone.equals("null"))
            phoneEditText.setText(phone.substring(phoneCodeLength));
        else
            phoneEditText.setText("");
    }
}
