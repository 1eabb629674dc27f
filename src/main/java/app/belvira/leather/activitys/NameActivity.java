/*
 * Asks for a display name and registers the user as a guest through two chained POST requests. The
 * button trims the name and, if it is not empty, calls registerStore with the shenase, country id
 * and store id from prefs, empty city fields and version "10". When that answer has "error" false,
 * registerStore calls setSingleShop with the name, the saved store id and the trimmed update_name
 * string. Only success in that second step marks the user as logged in and moves on to
 * MenuActivity.
 */
package app.belvira.leather.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.belvira.leather.R;
import app.belvira.leather.base.BaseActivity;
import app.belvira.leather.base.MainApplication;
import app.belvira.leather.utils.LocaleHelper;
import app.belvira.leather.utils.NotificationSender;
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

public class NameActivity extends BaseActivity {

    /**
     * Used in order: registerStore posts to addGuestUrl, then setSingleShop posts to setShopUrl.
     */
    private String addGuestUrl = "https://app.store-backend.example/sample/addStoreGuest.php";
    private String setShopUrl = "https://app.store-backend.example/sample/setSingleShop.php";
    EditText nameInput;
    Button loginButton;
    UserPrefs prefs;
    ProgressDialog progressDialog;

    /**
     * Attached in onCreate and detached only when setSingleShop succeeds.
     */
    private ProgressHelper keyboardHelper;

    /**
     * Second step. Only "success" == 1 turns off first-time, sets login, notifies the admin and
     * closes the keyboard. It then replaces this screen with MenuActivity. Any other
     * answer or error leaves the user here to try again.
     */
    public void setSingleShop(final String userName, final String userId, final String updateName) {

        StringRequest request = new StringRequest(Request.Method.POST, setShopUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jObj = new JSONObject(response);
                            int success = jObj.getInt("success");
                            if (success == 1) {
                                progressDialog.dismiss();
                                // Both flags are saved before MenuActivity starts.
                                prefs.setFirstTime(false);
                                prefs.setLogin(true);
                                // The admin notification body is a fixed label, a newline and the
                                // entered name.
                                NotificationSender.sendAdminNotification("guest","مهمان : " + "\n" + userName,NameActivity.this);
                                Toast.makeText(NameActivity.this, getResources().getString(R.string.welcome), Toast.LENGTH_SHORT).show();
                                keyboardHelper.detach(NameActivity.this);
                                Intent i = new Intent(NameActivity.this, MenuActivity.class);
                                startActivity(i);
                                // Finishing means back from the menu does not return to name
                                // entry.
                                finish();
                            } else {
                                Toast.makeText(NameActivity.this, getResources().getString(R.string.failed_add), Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                            }
                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            Toast.makeText(NameActivity.this, getResources().getString(R.string.server_catch_error), Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(NameActivity.this, getResources().getString(R.string.server_response_error), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userId);
                params.put("app_name", updateName);
                return params;
            }
        };

        // 20 second timeout with Volley's default retry count and backoff multiplier, as in
        // registerStore.
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding the request to the queue

            MainApplication.getRequestQueue(NameActivity.this).add(request);

    }


    /**
     * First step: shows the progress dialog and posts city, city id, shenase, store id, person
     * name, country id and version. The dialog is dismissed as soon as any answer arrives. "error"
     * true toasts failed_add, and false goes on to setSingleShop. Bad JSON or a missing "error"
     * key toasts server_catch_error, and a network failure toasts server_response_error, leaving
     * the user on this screen.
     */
    public void registerStore(final String name, final String city, final String cityId, final String shenase, final String storeId, final String countryId, final String version) {

        progressDialog.setMessage(getResources().getString(R.string.progress_message_checking));
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, addGuestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        progressDialog.dismiss();

                        try {
                            JSONObject jObj = new JSONObject(response);

                            boolean error = jObj.getBoolean("error");
                            if (error) {
                                progressDialog.dismiss();
                                Toast.makeText(NameActivity.this, getResources().getString(R.string.failed_add), Toast.LENGTH_SHORT).show();
                            } else {

                                // trim strips surrounding whitespace from the resource before it
                                // is sent as app_name.
                                String updateName = getResources().getString(R.string.update_name).trim();
                                // Reads the store id from prefs again instead of using the storeId
                                // argument, though the button handler took that argument from the
                                // same prefs call.
                                setSingleShop(name, prefs.getStoreId(), updateName);

                            }

                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            Toast.makeText(NameActivity.this, getResources().getString(R.string.server_catch_error), Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(NameActivity.this, getResources().getString(R.string.server_response_error), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("city", city);
                params.put("city_id", cityId);
                params.put("shenase", shenase);
                params.put("store_id", storeId);
                params.put("person_name", name);
                params.put("country_id", countryId);
                params.put("version", version);
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding the request to the queue

            MainApplication.getRequestQueue(NameActivity.this).add(request);

    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        LocaleHelper.fixConfiguration(this, overrideConfiguration);
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.applySavedLanguage(NameActivity.this);
        setContentView(R.layout.activity_name);
        nameInput = findViewById(R.id.name_et);
        loginButton = findViewById(R.id.login_to_app_btn);
        // change Status Bar Color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary, getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        nameInput.setText("");
        prefs = new UserPrefs(NameActivity.this);
        progressDialog = new ProgressDialog(NameActivity.this);

        keyboardHelper = new ProgressHelper(this);
        // The keyboard stays open until setSingleShop succeeds and closes it.
        keyboardHelper.attach(this);
        Bundle b = getIntent().getExtras();
        String page = null;
        if (b != null)
            page = b.getString("page");


        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a name made only of spaces counts as empty and shows
                // fill_all_fields.
                String name = nameInput.getText().toString().trim();
                if (name.equals("")) {
                    Toast.makeText(NameActivity.this, getResources().getString(R.string.fill_all_fields), Toast.LENGTH_SHORT).show();
                } else {
                    String version = String.valueOf(10);
                    // City and city id are always sent empty. Shenase and country id come from the
                    // prefs keys that MenuActivity.loadStoreInfo writes.
                    String countryId =  "";
                    String city = "";
                    String cityId = "";
                    String shenase = prefs.getShenase();
                    countryId = prefs.getCountryId();
                    String storeId =  prefs.getStoreId();
                    registerStore(name, city, cityId, shenase, storeId, countryId, version);
                }
            }
        });
    }


}
