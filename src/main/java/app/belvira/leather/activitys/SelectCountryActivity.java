/*
 * Lets the user pick a country from a list fetched from the server, then opens LoginActivity with
 * that country's phone code. onCreate applies the saved locale, builds the views and reads the
 * "page" extra, then calls loadCountries. loadCountries fills two lists: countries holds the
 * parsed Country objects, and countryNames backs the spinner adapter. The spinner listener matches
 * the selected name back to a Country to set phoneCode and countryId, and the next button reads
 * both. The "page" value decides whether the login flag is cleared and where the back button
 * leads.
 */
package app.belvira.leather.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import app.belvira.leather.R;
import app.belvira.leather.base.BaseActivity;
import app.belvira.leather.base.MainApplication;
import app.belvira.leather.model.Country;
import app.belvira.leather.utils.UserPrefs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCountryActivity extends BaseActivity {
    Spinner countrySpinner;
    Button nextButton;
    UserPrefs userSession;
    ProgressDialog progressDialog;
    /**
     * Holds the parsed Country objects in the order the server sent them, and is searched by nice
     * name when the spinner selection changes.
     */
    ArrayList<Country> countries;
    /**
     * Backs the spinner adapter, so changes to this list appear after notifyDataSetChanged; index
     * 0 is the "select" placeholder.
     */
    ArrayList<String> countryNames;
    ArrayAdapter<String> countryAdapter;
    /**
     * An empty phoneCode means no real country is chosen, and the next button refuses to continue
     * in that state.
     */
    String languageCode, phoneCode, selectedCountryName, countryId, page;
    /**
     * Spinner position chosen once the list loads; it stays 0, the placeholder, unless the
     * Persian-name search in loadCountries finds a match.
     */
    int selectedIndex;
    private String countriesUrl = "https://backend.example/sample/getCountrysLng.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Apply locale, then set UI
        app.belvira.leather.utils.LocaleHelper.applySavedLanguage(this);
        // The locale is applied before setContentView so the layout inflates with the saved
        // language's resources.
        setContentView(R.layout.activity_select_country);
        // Set Status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary, getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        // Init views
        nextButton = findViewById(R.id.next_btn);
        countrySpinner = findViewById(R.id.country_spinner);
        languageCode = app.belvira.leather.utils.LocaleHelper.getSavedLanguage(this);
        // Progress
        progressDialog = new ProgressDialog(SelectCountryActivity.this);
        userSession = new UserPrefs(this);
        // Arrays
        countries = new ArrayList<>();
        countryNames = new ArrayList<>();
        // Vars For Get Data
        phoneCode = "";
        // Defaults to empty so the equals checks below and in onBackPressed work when the intent
        // carries no extras.
        page = "";
        selectedIndex = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            page = extras.getString("page");
        }
        // Outside the account flow the stored login flag is cleared, so the user goes through
        // LoginActivity again.
        if (!page.equals("account")) {
            userSession.setLogin(false);
        }
        // Spinner
        countryAdapter = new ArrayAdapter<String>(SelectCountryActivity.this, android.R.layout.simple_spinner_dropdown_item, countryNames);
        countrySpinner.setAdapter(countryAdapter);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder, so choosing it clears phoneCode and countryId,
                // and the next button then shows a toast instead of moving on.
                if (position != 0) {
                    selectedCountryName = parent.getItemAtPosition(position).toString();
                    // Linear search by nice name; if two countries share a name, the first one in
                    // server order wins.
                    for (int c = 0; c < countries.size(); c++) {
                        if (countries.get(c).getNiceName().equals(selectedCountryName)) {
                            phoneCode = countries.get(c).getPhoneCode();
                            countryId = countries.get(c).getId();
                            break;
                        }
                    }
                    // Adds the international dialling prefix to the stored code, for example "44"
                    // becomes "0044".
                    phoneCode = "00" + phoneCode;
                } else {
                    phoneCode = "";
                    countryId = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continues only after a real country is picked: it saves countryId to prefs,
                // passes phone_code and page to LoginActivity, and finishes this screen.
                if (!phoneCode.equals("")) {
                    userSession.setCountryId(countryId);
                    Intent intent = new Intent(SelectCountryActivity.this, LoginActivity.class);
                    intent.putExtra("phone_code", phoneCode);
                    intent.putExtra("page", page);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(SelectCountryActivity.this, getResources().getString(R.string.select_country), Toast.LENGTH_SHORT).show();
                }

            }
        });
        // Get Countries
        loadCountries(languageCode);

    }

    /**
     * Shows a loading dialog and POSTs the language as a form parameter. On success=1 it rebuilds
     * the spinner entries; any other outcome dismisses the dialog and shows a toast.
     */
    public void loadCountries(String language) {
        progressDialog.setMessage(getResources().getString(R.string.progress_message_loading));
        progressDialog.show();
        Request<String> stringRequest = new StringRequest(Request.Method.POST, countriesUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // A missing or non-numeric "success" key throws JSONException and ends in the
                    // catch branch's toast.
                    int success = jsonObj.getInt("success");
                    if (success == 1) {
                        progressDialog.dismiss();
                        countries.clear();
                        JSONArray countryArray = jsonObj.getJSONArray("countrys");
                        // The placeholder is inserted at index 0 on each successful response,
                        // ahead of the country names.
                        countryNames.add(0, getResources().getString(R.string.select));
                        for (int i = 0; i < countryArray.length(); i++) {
                            JSONObject jsonObject = countryArray.getJSONObject(i);
                            String id = jsonObject.getString("m_country_id");
                            String countryIso = jsonObject.getString("m_country_iso");
                            String countryName = jsonObject.getString("m_country_name");
                            String niceName = jsonObject.getString("m_country_nicename");
                            String country_iso3 = jsonObject.getString("m_country_iso3");
                            String country_numcode = jsonObject.getString("m_country_numcode");
                            String country_phonecode = jsonObject.getString("m_country_phonecode");
                            Country country = new Country(id, countryIso, countryName, niceName, country_iso3, country_numcode, country_phonecode);
                            // Right after clear() the index i equals the list size, so this
                            // appends in server order.
                            countries.add(i, country);
                            // Each name goes in at index 1, just after the placeholder, so the
                            // names end up in reverse server order. For example, a server order A,
                            // B, C yields [select, C, B, A]. Lookups go by name, so this order
                            // differs from countries without harm.
                            countryNames.add(1, niceName);
                        }
                        countryAdapter.notifyDataSetChanged();
                        // With Persian active, the first entry that contains either name fragment
                        // becomes the default selection.
                        if (languageCode.equals("fa")) {
                            for (int j = 0; j < countryNames.size(); j++) {
                                String curName = countryNames.get(j);
                                if (curName.contains("\u0627\u06cc\u0631\u0627\u0646") || curName.contains("iran")) {
                                    selectedIndex = j;
                                    break;
                                }
                            }
                        }
                        // Moves the spinner to selectedIndex, which is the placeholder unless the
                        // Persian search found a match.
                        countrySpinner.setSelection(selectedIndex);
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(app.belvira.leather.activitys.SelectCountryActivity.this, getResources().getString(R.string.failed_add), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    Toast.makeText(app.belvira.leather.activitys.SelectCountryActivity.this, getResources().getString(R.string.server_catch_error), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(app.belvira.leather.activitys.SelectCountryActivity.this, getResources().getString(R.string.server_response_error), Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("language", language);
                return params;
            }
        };
        // Each attempt waits 20 seconds, with Volley's default retry count and backoff multiplier.
        int socketTimeout = 20000;//20 seconds - change to what you want
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        // Queued on the application-wide request queue; Volley delivers the listener callbacks on
        // the main thread, where the views are updated.
        MainApplication.getRequestQueue(this).add(stringRequest);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent;
        if (page.equals("account")) {
            intent = new Intent(SelectCountryActivity.this, MenuActivity.class);
        } else {
            intent = new Intent(SelectCountryActivity.this, SelectLanguageActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
