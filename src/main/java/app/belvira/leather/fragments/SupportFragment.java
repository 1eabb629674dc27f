/*
 * Shows the shop's contact details fetched from a server, and turns each detail row into an
 * action: the phone dialer, a browser link, an email chooser, a maps chooser, or a nested
 * about-shop screen. onCreateView binds the views, resets every value to empty, hides all rows,
 * wires the click handlers, then posts the request and registers the fragment as MenuActivity's
 * back handler. The string fields are shared state: the response listener overwrites them and the
 * click handlers read them at tap time. A tap before the response arrives finds an empty value and
 * shows a toast. A back press unregisters the handler and removes the fragment.
 */
package app.belvira.leather.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.belvira.leather.R;
import app.belvira.leather.base.MainApplication;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.callback.OrderActionListener;
import app.belvira.leather.cart.DatabaseManager;
import app.belvira.leather.utils.FragmentNavigator;
import app.belvira.leather.utils.NetworkHelper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportFragment extends Fragment implements OrderActionListener {

    private NetworkHelper browserHelper;
    private FragmentNavigator fragmentNavigator;
    /**
     * Tap targets for each contact row; updateRowVisibility hides a row while its value is empty
     * or the text "null".
     */
    private RelativeLayout telRl, tel2Rl, mobileRl, whatsappRl, websiteRl, instagramRl, addressRl, emailRl;
    private LinearLayout aboutLl;
    /**
     * aboutTv shows the about text in place, while moreAboutTv opens the same text in its own
     * fragment.
     */
    private TextView telTv, tel2Tv, mobileTv, whatsappTv, websiteTv, instagramTv, addressTv, emailTv, aboutTv, moreAboutTv;
    private ProgressBar progressBar;
    /**
     * After onCreateView none of these is null: they start as "" and are later set only by
     * JSONObject.getString, which returns a string or throws. Phone, mobile and WhatsApp hold the
     * server's international form until the response listener rewrites them.
     */
    private String phone, phone2, mobile, email, website, whatsapp, address, instagram, countryPhoneCode, aboutShop;

    private DatabaseManager localCache;

    /**
     * Posted with no form parameters; the reply must be a JSON object with an integer success
     * field and the m_ fields read in fetchSupportInfo.
     */
    private String supportUrl = "https://api.store.example/sample/getSupportInfo.php";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_support_app, container, false);
        telRl = view.findViewById(R.id.tel_rl);
        tel2Rl = view.findViewById(R.id.tel2_rl);
        mobileRl = view.findViewById(R.id.mobile_rl);
        whatsappRl= view.findViewById(R.id.whatsapp_rl);
        websiteRl = view.findViewById(R.id.website_rl);
        instagramRl = view.findViewById(R.id.instagram_rl);
        addressRl = view.findViewById(R.id.address_rl);
        emailRl = view.findViewById(R.id.email_rl);
        telTv = view.findViewById(R.id.tel_tv);
        tel2Tv = view.findViewById(R.id.tel2_tv);
        mobileTv = view.findViewById(R.id.mobile_tv);
        whatsappTv = view.findViewById(R.id.whatsapp_tv);
        websiteTv = view.findViewById(R.id.website_tv);
        instagramTv = view.findViewById(R.id.instagram_tv);
        addressTv = view.findViewById(R.id.address_tv);
        emailTv = view.findViewById(R.id.email_tv);
        aboutTv = view.findViewById(R.id.about_tv);
        moreAboutTv = view.findViewById(R.id.more_about_tv);
        aboutLl = view.findViewById(R.id.about_ll);
        progressBar = view.findViewById(R.id.info_progress_bar);

        // Built from the current context each time the view is created, so they never outlive the
        // view that uses them.
        browserHelper = new NetworkHelper(getContext());
        fragmentNavigator = new FragmentNavigator(getContext());
        localCache = new DatabaseManager(getContext());
        // Starting every value at "" means updateRowVisibility and the click handlers never
        // dereference null before the server answers.
        phone = "";
        phone2 = "";
        mobile = "";
        whatsapp = "";
        address = "";
        instagram = "";
        website = "";
        email = "";
        countryPhoneCode = "";
        aboutShop = "";
        telTv.setText("");
        tel2Tv.setText(phone2);
        mobileTv.setText(mobile);
        whatsappTv.setText(whatsapp);
        instagramTv.setText(instagram);
        websiteTv.setText(website);
        addressTv.setText(address);
        emailTv.setText(email);
        aboutTv.setText(aboutShop);
        // With every value still empty, this hides every contact row and the about block until a
        // successful response calls it again.
        updateRowVisibility();
        telRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value is trimmed, then both an empty string and the text "null" are
                // rejected, because org.json's getString returns "null" for a JSON null.
                // ACTION_DIAL only opens the dialer with the number filled in, so no call is
                // placed. By now the number may already be in local form, for example "05551".
                if (!phone.trim().equals("") && !phone.trim().equals("null")) {
                    Uri uri = Uri.parse("tel:" + phone);
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    getContext().startActivity(intent);
                }
                else
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.no_phone1), Toast.LENGTH_SHORT).show();
            }
        });
        tel2Rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!phone2.trim().equals("") && !phone2.trim().equals("null")) {
                    Uri uri = Uri.parse("tel:" + phone2);
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    getContext().startActivity(intent);
                }
                else
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.no_phone2), Toast.LENGTH_SHORT).show();
            }
        });
        mobileRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mobile.trim().equals("") && !mobile.trim().equals("null")) {
                    Uri uri = Uri.parse("tel:" + mobile);
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    getContext().startActivity(intent);
                }
                else
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.no_mobile), Toast.LENGTH_SHORT).show();
            }
        });
        whatsappRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!whatsapp.trim().equals("") && !whatsapp.trim().equals("null")) {
                    // Drop the international "00" prefix for the WhatsApp link
                    String whatsappReplaced = whatsapp;
                    // For example, "00125551" becomes "125551", and a number without "00" is used
                    // unchanged. The whatsapp field keeps the server's form, because the response
                    // listener localises only the displayed copy.
                    if (whatsapp.startsWith("00"))
                        whatsappReplaced = whatsapp.substring(2);

                    String url1 = getContext().getResources().getString(R.string.whatsapp_url_part1);
                    String urlIRPart = getContext().getResources().getString(R.string.whatsapp_url_ir_prefix);
                    String url3 = getContext().getResources().getString(R.string.whatsapp_url_part3);

                    // The link is a plain concatenation of the three string resources around the
                    // digits, opened through NetworkHelper.
                    browserHelper.openUrl(url1 + urlIRPart + whatsappReplaced + url3);
                }
                else
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.no_mobile_whatsapp), Toast.LENGTH_SHORT).show();
            }
        });
        websiteRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the phone rows, this check does not trim, so a value of only spaces
                // passes it and is handed to the browser.
                if (!website.equals("") && !website.equals("null")) {
                    browserHelper.openUrl(website);
                }
                else
                    Toast.makeText(getContext(), getResources().getString(R.string.no_site), Toast.LENGTH_SHORT).show();
            }
        });
        instagramRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!instagram.equals("") && !instagram.equals("null")) {
                    // The stored value is appended directly to the instagram_url resource.
                    browserHelper.openUrl(getResources().getString(R.string.instagram_url) + instagram);
                }
                else
                    Toast.makeText(getContext(), getResources().getString(R.string.no_instagram), Toast.LENGTH_SHORT).show();
            }
        });
        emailRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!email.equals("") && !email.equals("null")) {
                    // EXTRA_EMAIL takes an array, so the single address is wrapped. The chooser
                    // lets the user pick which app sends it.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setType("vnd.android.cursor.item/email");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                    getContext().startActivity(Intent.createChooser(intent, getResources().getString(R.string.sned_mail_using)));
                }
                else
                    Toast.makeText(getContext(), getResources().getString(R.string.no_email), Toast.LENGTH_SHORT).show();
            }
        });
        addressRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Directions to a fixed destination
                Uri locationUri = Uri.parse("http://maps.google.com/maps?f=d&hl=en&daddr=0.0,0.0");
                // The address field decides only whether this row is shown; it is not part of the
                // link that opens.
                Intent intent = new Intent(Intent.ACTION_VIEW, locationUri);
                startActivity(Intent.createChooser(intent, getContext().getResources().getString(R.string.select_app)));
            }
        });
        moreAboutTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty or "null" about text makes the tap do nothing, with no toast.
                if (!aboutShop.equals("") && !aboutShop.equals("null")) {
                    Fragment aboutShopFragment = new AboutShopFragment();
                    Bundle bundle = new Bundle();
                    // AboutShopFragment receives the text under the key "about_shop" and is added
                    // over the nav_frame container.
                    bundle.putString("about_shop", aboutShop);
                    aboutShopFragment.setArguments(bundle);
                    fragmentNavigator.addFragmentToContainer(aboutShopFragment, R.id.nav_frame);
                }
            }
        });
        // Runs after all listeners are attached, so the response can fill the fields the handlers
        // will read.
        loadSupportInfo();
        attachMenuListener();
        return view;
    }

    @Override
    public void onBackPressed() {
        // Unregisters from MenuActivity and removes this fragment through FragmentNavigator.
        detachMenuListener();
    }

    /**
     * Uses the same empty-or-"null" rule as the click handlers but without trimming. It must run
     * again after each change to the fields.
     */
    private void updateRowVisibility() {
        if (aboutShop.equals("") || aboutShop.equals("null"))
            aboutLl.setVisibility(View.GONE);
        else
            aboutLl.setVisibility(View.VISIBLE);

        if (phone.equals("") || phone.equals("null"))
            telRl.setVisibility(View.GONE);
        else
            telRl.setVisibility(View.VISIBLE);

        if (phone2.equals("") || phone2.equals("null"))
            tel2Rl.setVisibility(View.GONE);
        else
            tel2Rl.setVisibility(View.VISIBLE);

        if (mobile.equals("") || mobile.equals("null"))
            mobileRl.setVisibility(View.GONE);
        else
            mobileRl.setVisibility(View.VISIBLE);

        if (whatsapp.equals("") || whatsapp.equals("null"))
            whatsappRl.setVisibility(View.GONE);
        else
            whatsappRl.setVisibility(View.VISIBLE);

        if (website.equals("") || website.equals("null"))
            websiteRl.setVisibility(View.GONE);
        else
            websiteRl.setVisibility(View.VISIBLE);

        if (instagram.equals("") || instagram.equals("null"))
            instagramRl.setVisibility(View.GONE);
        else
            instagramRl.setVisibility(View.VISIBLE);

        if (email.equals("") || email.equals("null"))
            emailRl.setVisibility(View.GONE);
        else
            emailRl.setVisibility(View.VISIBLE);

        if (address.equals("") || address.equals("null"))
            addressRl.setVisibility(View.GONE);
        else
            addressRl.setVisibility(View.VISIBLE);
    }

    private void loadSupportInfo() {
        fetchSupportInfo();
    }

    /**
     * Each call shows the progress bar and queues a new request. Every path through the listeners
     * hides the bar again.
     */
    public void fetchSupportInfo() {
        progressBar.setVisibility(View.VISIBLE);
        StringRequest strReq = new StringRequest(Request.Method.POST, supportUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    // A missing or non-numeric success field throws JSONException and lands in the
                    // catch below.
                    int success = result.getInt("success");

                    // Any value other than 1 is treated as a server-side failure, with the same
                    // toast used for malformed JSON.
                    if (success == 1) {
                        progressBar.setVisibility(View.GONE);
                        // Any missing m_ field below throws and skips all later assignments, so
                        // fields read before it keep their new values.
                        localCache.open();
                        phone = result.getString("m_phone");
                        phone2 = result.getString("m_phone2");
                        mobile = result.getString("m_mobile");
                        whatsapp = result.getString("m_whatsapp");
                        email = result.getString("m_email");
                        website = result.getString("m_website");
                        address = result.getString("m_address");
                        instagram = result.getString("m_instagram");
                        aboutShop = result.getString("m_about_shop");
                        countryPhoneCode = result.getString("m_country_phone_code");
                        // Visibility is decided on the raw server values. Reformatting only ever
                        // prepends "0", so it cannot empty a value, and this order never changes
                        // which rows show.
                        updateRowVisibility();


                        // Show numbers in local form: country code replaced by a leading zero
                        if (!phone.equals("") && !phone.equals("null") && phone.startsWith(countryPhoneCode)) {
                            // The country code prefix is replaced with a leading zero. For
                            // example, with code "0012", "00125551" becomes "5551" and then
                            // "05551". If the code is empty, startsWith("") is true for every
                            // number, so "5551" also becomes "05551".
                            phone = phone.substring(countryPhoneCode.length());
                            phone = "0" + phone;
                        }
                        if (!phone2.equals("") && !phone2.equals("null") && phone2.startsWith(countryPhoneCode)) {
                            phone2 = phone2.substring(countryPhoneCode.length());
                            phone2 = "0" + phone2;
                        }
                        if (!mobile.equals("") && !mobile.equals("null") && mobile.startsWith(countryPhoneCode)) {
                            mobile = mobile.substring(countryPhoneCode.length());
                            mobile = "0" + mobile;
                        }
                        // The WhatsApp link needs the international form, so only this display
                        // copy is localised and the field keeps the original.
                        String mWhatsapp = whatsapp;
                        if (!whatsapp.equals("") && !whatsapp.equals("null") && whatsapp.startsWith(countryPhoneCode)) {
                            mWhatsapp = whatsapp.substring(countryPhoneCode.length());
                            mWhatsapp = "0" + mWhatsapp;
                        }
                        // These are set after the rewrite, so the phone, second phone and mobile
                        // numbers shown are the same strings the dialer receives.
                        telTv.setText(phone);
                        tel2Tv.setText(phone2);
                        mobileTv.setText(mobile);
                        whatsappTv.setText(mWhatsapp);
                        instagramTv.setText(instagram);
                        websiteTv.setText(website);
                        addressTv.setText(address);
                        emailTv.setText(email);
                        aboutTv.setText(aboutShop);
                    }
                    else {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.server_catch_error), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) { // JSON error
                    // Malformed JSON or any missing field ends here, with the same message as a
                    // success value other than 1.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.server_catch_error), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                // Network and HTTP failures use a separate message from malformed or unsuccessful
                // replies.
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.server_response_error), Toast.LENGTH_SHORT).show();
            }
        })
                {
                };

            // A timeout of 20000 ms, one retry and a backoff multiplier of 1 give two attempts of
            // up to 20 s each. That is about 40 s before the error listener runs.
            strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
            // Tagging with the fragment lets the shared queue cancel this fragment's requests as a
            // group with cancelAll(this).
            strReq.setTag(this);
            MainApplication.getRequestQueue(getContext()).add(strReq);
    }

    /**
     * The cast throws ClassCastException unless getActivity() returns a MenuActivity.
     */
    public void attachMenuListener() {
        // Define the listener of the interface type
        ((MenuActivity) getActivity()).setBackPressHandler(this);
    }

    /**
     * The back handler is cleared before the fragment is removed, so MenuActivity no longer holds
     * a reference to a fragment that has been taken away.
     */
    private void detachMenuListener() {
        ((MenuActivity) getActivity()).setBackPressHandler(null);
        fragmentNavigator.removeFragment(this);
    }
}
