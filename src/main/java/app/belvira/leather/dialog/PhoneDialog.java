/*
 * Fetches a store's contact numbers from the server and shows them in a dialog with buttons to
 * dial, send a text or open a chat link. fetchPhone posts the store id and language with Volley,
 * resets and fills the shared string fields from the reply, and rewrites numbers from the user's
 * own country into local form. It then calls showPhoneDialog, which only reads those fields. Order
 * matters: showPhoneDialog expects the fields to have been filled by fetchPhone's success path.
 */
package app.belvira.leather.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.belvira.leather.R;
import app.belvira.leather.base.MainApplication;
import app.belvira.leather.utils.NetworkHelper;
import app.belvira.leather.utils.UserPrefs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneDialog {
    private Context context;
    UserPrefs settingsStore;
    /**
     * Opens the chat link. It is created anew each time showPhoneDialog runs.
     */
    NetworkHelper linkOpener;
    private ProgressDialog progressDialog;
    /**
     * Chat number derived from whatsapp each time the dialog is built; it stays "" when there is
     * none.
     */
    String whatsappNumber;
    /**
     * Filled by fetchPhone from the last row of the reply. The literal text "null" counts as no
     * value. The city codes and countryCode are only used while the dialable numbers are built.
     */
    private String phone, phone2, mobile, whatsapp, fax, name, cityCodePhone, cityCodePhone2, cityCodeFax, countryCode, countryTitle;
    private String phoneUrl = "https://app.example/sample/getPhone.php";

    public PhoneDialog(Context context) {
        this.context = context;
    }

    /**
     * Builds the dialog from the current fields. Fax, name and country are shown as text only.
     * Phone, second phone and mobile get dial buttons, mobile also drives the SMS button, and
     * whatsapp drives the chat button.
     */
    public void showPhoneDialog() {
        linkOpener = new NetworkHelper(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.select_phone_dialog2, null);

        builder.setView(dialogView);
        final Dialog dialog = builder.create();

        final Button telBtn = dialogView.findViewById(R.id.select_tel_btn);
        final Button mobileBtn = dialogView.findViewById(R.id.select_mobile_btn);
        final Button tel2Btn = dialogView.findViewById(R.id.select_tel2_btn);
        final Button whatsapp_btn = dialogView.findViewById(R.id.select_whatsapp_btn);
        final Button sms_btn = dialogView.findViewById(R.id.select_sms_btn);
        LinearLayout close = dialogView.findViewById(R.id.actionbar_close_btn);
        TextView fax_tv = dialogView.findViewById(R.id.fax_tv);
        TextView name_tv = dialogView.findViewById(R.id.name_bar);
        TextView country_tv = dialogView.findViewById(R.id.country_tv);

        //animation
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale_in);
        animation.setDuration(250);
        dialogView.startAnimation(animation);

        fax_tv.setText(fax);
        name_tv.setText(name);
        country_tv.setText(countryTitle);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        telBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty value or the text "null" (what org.json's getString gives for a JSON
                // null) means there is no number, so a toast is shown. Otherwise ACTION_DIAL opens
                // the dialer with the number filled in, without placing the call, and the dialog
                // closes.
                if (phone.trim().equals("") || phone.trim().equals("null")) {
                    Toast.makeText(context, context.getResources().getString(R.string.no_phone1), Toast.LENGTH_SHORT).show();
                } else {
                    Uri uri = Uri.parse("tel:" + phone);
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    context.startActivity(intent);
                    dialog.dismiss();
                }
            }
        });

        tel2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (phone2.trim().equals("") || phone2.trim().equals("null")) {
                    Toast.makeText(context, context.getResources().getString(R.string.no_phone2), Toast.LENGTH_SHORT).show();
                } else {
                    Uri uri = Uri.parse("tel:" + phone2);
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    context.startActivity(intent);
                    dialog.dismiss();
                }
            }
        });

        mobileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mobile.trim().equals("") || mobile.trim().equals("null")) {
                    Toast.makeText(context, context.getResources().getString(R.string.no_mobile), Toast.LENGTH_SHORT).show();
                } else {
                    Uri uri = Uri.parse("tel:" + mobile);
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    context.startActivity(intent);
                    dialog.dismiss();
                }
            }
        });

        // WhatsApp link uses the number without its first two characters
        whatsappNumber = "";
        // The prefix is cut only when a number is present. With none, whatsappNumber stays "" and
        // the button only shows the toast.
        if (!whatsapp.trim().equals("") && !whatsapp.trim().equals("null")) {
            whatsappNumber = whatsapp.substring(2);
        }
        whatsapp_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (whatsapp.trim().equals("") || whatsapp.trim().equals("null")) {
                    Toast.makeText(context, context.getResources().getString(R.string.no_mobile_whatsapp), Toast.LENGTH_SHORT).show();
                } else {
                    String url_part1 = context.getResources().getString(R.string.whatsapp_url_part1);
                    String url_part2_ir = context.getResources().getString(R.string.whatsapp_url_ir_prefix);
                    String url_part3 = context.getResources().getString(R.string.whatsapp_url_part3);
                    // The link is three string resources around the shortened number, opened
                    // through NetworkHelper. Unlike the dial buttons, this one leaves the dialog
                    // open.
                    linkOpener.openUrl(url_part1 + url_part2_ir + whatsappNumber + url_part3);
                }
            }
        });

        sms_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mobile.trim().equals("") || mobile.trim().equals("null")) {
                    Toast.makeText(context, context.getResources().getString(R.string.no_mobile), Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        Uri uri = Uri.parse("smsto:" + mobile);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        // The one-space body pre-fills the message composer. If no app handles
                        // smsto:, startActivity throws, the catch shows a failure toast, and the
                        // dialog stays open.
                        it.putExtra("sms_body", " ");
                        context.startActivity(it);
                        dialog.dismiss();
                    } catch (Exception e) {
                        Toast.makeText(context, context.getResources().getString(R.string.sms_faild), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        dialog.show();
    }


    /**
     * Shows a non-cancelable progress dialog that is dismissed in every callback: success, a
     * "success" value other than 1, a JSON error, or a network error. The name argument becomes
     * the dialog title only when the reply succeeds.
     */
    public void fetchPhone(final String storeId, final String name, final String language) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getResources().getString(R.string.progress_message_get));
        progressDialog.show();

        settingsStore = new UserPrefs(context);

        Request<String> stringRequest = new StringRequest(Request.Method.POST, phoneUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // All fields are reset first, so values from an earlier store never carry over. An
                // empty reserves array leaves everything "", and the dialog still opens with only
                // toasts behind its buttons.
                phone = "";
                phone2 = "";
                mobile = "";
                fax = "";
                whatsapp = "";
                PhoneDialog.this.name = "";
                countryTitle = "";
                cityCodePhone = "";
                cityCodePhone2 = "";
                cityCodeFax = "";
                countryCode = "";
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    if (jsonResponse.getInt("success") == 1) {
                        progressDialog.dismiss();
                        JSONArray reserves = jsonResponse.getJSONArray("reserves");
                        // Each row overwrites the previous one, so with several rows only the last
                        // is kept. A missing key throws JSONException, which shows
                        // server_catch_error and leaves the dialog unshown.
                        for (int i = 0; i < reserves.length(); i++) {
                            JSONObject c = reserves.getJSONObject(i);
                            phone = c.getString("m_phone");
                            phone2 = c.getString("m_phone2");
                            mobile = c.getString("m_mobile");
                            fax = c.getString("m_fax");
                            whatsapp = c.getString("m_whatsapp");
                            cityCodePhone = c.getString("m_city_code_phone");
                            cityCodePhone2 = c.getString("m_city_code_phone2");
                            cityCodeFax = c.getString("m_city_code_fax");
                            countryCode = c.getString("m_country_code");
                            countryTitle = c.getString("m_country_title");
                        }

                        // countryCode is swapped for "0" only while the numbers are built, and it
                        // is restored afterwards.
                        String savedCountryCode = countryCode;

                        // numbers in the home country are dialed with a local 0 prefix
                        if (countryCode.equals(settingsStore.getCountryPhoneCode())) {
                            countryCode = "0";
                        }
                        // Example: user code "12", record country "12", city "34", phone "5678"
                        // gives "0345678"; with record country "56" it gives "56345678". Empty or
                        // "null" numbers are left as they are.
                        if (!phone.trim().equals("") && !phone.trim().equals("null")) {
                            phone = countryCode + cityCodePhone + phone;
                        }
                        if (!phone2.trim().equals("") && !phone2.trim().equals("null")) {
                            phone2 = countryCode + cityCodePhone2 + phone2;
                        }
                        if (!fax.trim().equals("") && !fax.trim().equals("null")) {
                            fax = countryCode + cityCodeFax + fax;
                        }
                        if (!mobile.trim().equals("") && !mobile.trim().equals("null")) {
                            // Mobile has no city code. It is rewritten only when it starts with
                            // the user's country code, so "125551234" with code "12" becomes
                            // "05551234"; any other mobile is kept as stored.
                            if (mobile.startsWith(settingsStore.getCountryPhoneCode())) {
                                mobile = mobile.substring(settingsStore.getCountryPhoneCode().length());
                                mobile = "0" + mobile;
                            }
                        }
                        countryCode = savedCountryCode;

                        // The parameter shadows the field, hence the qualified assignment.
                        PhoneDialog.this.name = name;

                        showPhoneDialog();
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(context, context.getResources().getString(R.string.no_exist_phone), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    Toast.makeText(context, context.getResources().getString(R.string.server_catch_error), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(context, context.getResources().getString(R.string.server_response_error), Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("store_id", storeId);
                params.put("language", language);

                return params;
            }
        };
        // 20 s timeout per attempt, with Volley's default retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued on the app-wide request queue. Volley delivers both listeners on the main thread,
        // where the dialogs and toasts are created.
        MainApplication.getRequestQueue(context).add(stringRequest);
    }
}
