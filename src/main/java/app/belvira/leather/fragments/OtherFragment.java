/*
 * Builds the account page. It shows the stored mobile number, a QR image and a message badge count
 * from UserPrefs, and wires cards that open inbox, support, rules and language screens, share
 * text, check for updates or log out. Fragment pages open in the nav_frame container through
 * FragmentNavigator. The update check posts to a remote endpoint and reports through UpdateDialogs
 * or a toast. Logging out clears stored session values and ends the process. The page sets
 * MenuActivity's back-press handler to null, so back presses get no handling from this fragment.
 */
package app.belvira.leather.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.belvira.leather.R;
import app.belvira.leather.base.MainApplication;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.activitys.SelectLanguageActivity;
import app.belvira.leather.dialog.UpdateDialogs;
import app.belvira.leather.utils.FragmentNavigator;
import app.belvira.leather.utils.ProgressDialogHelper;
import app.belvira.leather.utils.UserPrefs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherFragment extends Fragment {
    private CardView shareCard, updateCard, contactCard, languageCard, messageCard, rulesCard;
    private RelativeLayout logoutButton;
    private TextView mobileText, badgeText;
    private ImageView qrImage;
    /**
     * Static, so it is shared across instances and replaced each time a view is created.
     */
    public static View rootView;

    /**
     * Endpoint posted to by checkForUpdate.
     */
    private String updateUrl = "https://api.shop.example/sample/checkUpdate.php";

    private ProgressDialog progressDialog;
    private FragmentNavigator fragmentNavigator;
    private UserPrefs userSession;
    private View badgeContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_other, container, false);

        languageCard = rootView.findViewById(R.id.yourLanguage_cv);
        rulesCard = rootView.findViewById(R.id.rule_cv);
        logoutButton = rootView.findViewById(R.id.fullexit_rl);
        messageCard = rootView.findViewById(R.id.yourmessage_cv);
        contactCard = rootView.findViewById(R.id.contactus_cv);
        mobileText = rootView.findViewById(R.id.account_mobile_tv);
        shareCard = rootView.findViewById(R.id.share_cv);
        updateCard = rootView.findViewById(R.id.update_cv);
        qrImage = rootView.findViewById(R.id.qr_iv);

        // Looks up the menu bar in the host activity and shows it again if it is hidden when this
        // page opens.
        RelativeLayout menuLayout = getActivity().findViewById(R.id.relativeLayout_menu);

        if (menuLayout.getVisibility() == View.GONE) menuLayout.setVisibility(View.VISIBLE);

        userSession = new UserPrefs(getContext());

        fragmentNavigator = new FragmentNavigator(getContext());

        progressDialog = new ProgressDialog(getContext());

        // show the mobile number with a leading zero instead of the country code
        if (userSession.getMobileNumber().startsWith(userSession.getPhoneCode())) {
            // For example, with phone code "44" and stored number "4412345", the text becomes
            // "012345". A number that does not start with the code is shown as stored.
            mobileText.setText("0" + userSession.getMobileNumber().substring(userSession.getPhoneCode().length()));
        } else {
            mobileText.setText(userSession.getMobileNumber());
        }

        // Loads the bundled QR drawable, showing sample_logo while it loads or if it fails.
        Glide.with(getContext())
                .load(R.drawable.qr_code)
                .placeholder(R.drawable.sample_logo)
                .error(R.drawable.sample_logo)
                .fitCenter()
                .into(qrImage);

        // inflating custom badge
        badgeContainer = LayoutInflater.from(getContext()).inflate(R.layout.notification_badge, messageCard, true);
        // Inflating with attachToRoot true returns messageCard itself, so the badge text view is
        // looked up inside the card.
        badgeText = badgeContainer.findViewById(R.id.notifications_badge);
        badgeText.setVisibility(View.GONE);
        // Stays 0 unless the stored count is positive. A stored "3" shows the badge with "3"; "0"
        // or a negative count hides it, with its text set to "0".
        int shownCount = 0;

        int badgeCount = Integer.parseInt(userSession.getBadgeCount());
        // set the visibility
        if (badgeCount > 0) {
            if (badgeText.getVisibility() == View.GONE) {
                badgeText.setVisibility(View.VISIBLE);
            }
            shownCount = badgeCount;
        } else {
            if (badgeText.getVisibility() == View.VISIBLE) {
                badgeText.setVisibility(View.GONE);
            }
        }
        // set the basket badge count
        badgeText.setText(String.valueOf(shownCount));

        // The inbox uses replaceFragmentInContainer, while the support and rules pages use
        // addFragmentToContainer.
        messageCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragmentNavigator.replaceFragmentInContainer(new InboxFragment(), R.id.nav_frame);
            }
        });

        contactCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentNavigator.addFragmentToContainer(new SupportFragment(), R.id.nav_frame);
            }
        });

        languageCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tags the intent with language_page set to "OtherFragment" and then finishes the
                // host activity, so back from the language screen does not return to it.
                Intent languageIntent = new Intent(getActivity(), SelectLanguageActivity.class);
                languageIntent.putExtra("language_page", "OtherFragment");
                startActivity(languageIntent);
                getActivity().finish();
            }
        });

        rulesCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragmentNavigator.addFragmentToContainer(new RulesFragment(), R.id.nav_frame);
            }
        });

        shareCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A wait dialog is shown before the plain-text share chooser opens.
                new ProgressDialogHelper(getContext()).showWaitDialog();

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_using)));
            }
        });

        updateCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the name from the update_name resource and the version string "10".
                checkForUpdate(getContext().getResources().getString(R.string.update_name), String.valueOf(10));
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Logging out needs confirmation; "no" only dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.logout_acount));
                builder.setMessage(getResources().getString(R.string.are_u_sure_compelete_logout));
                builder.setIcon(R.drawable.ic_message);

                builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears the stored badge, phone code, country, store id and shenase,
                        // marks the user logged out and sets first-time to true.
                        userSession.setBadgeCount("");
                        userSession.setCountryPhoneCode("");
                        userSession.setCountryId("");
                        userSession.setStoreId("");
                        userSession.setShenase("");
                        userSession.setLogin(false);
                        userSession.setFirstTime(true);

                        // After finishing the activity, the app kills its own process;
                        // System.exit(1) runs only if the process is still alive after that.
                        getActivity().finish();

                        android.os.Process.killProcess(android.os.Process.myPid());

                        System.exit(1);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert1 = builder.create();
                alert1.show();

            }
        });

        // Clears the handler so no earlier fragment keeps receiving back presses while this page
        // is shown.
        MenuActivity mainActivity = (MenuActivity) getActivity();
        mainActivity.setBackPressHandler(null);

        return rootView;
    }

    /**
     * Shows a non-cancelable progress dialog before posting. Each response path dismisses it:
     * update available, no update, bad JSON and network error.
     */
    public void checkForUpdate(final String name, final String version) {
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.progress_message_checking));
        progressDialog.show();

        Request<String> stringRequest = new StringRequest(Request.Method.POST, updateUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // org.json's getBoolean also accepts the strings "true" and "false",
                            // and throws JSONException for anything else, which leads to the error
                            // toast.
                            if (jsonObject.getBoolean("update")) {
                                progressDialog.dismiss();
                                String mNewVersionName = jsonObject.getString("m_new_version_name");
                                UpdateDialogs.showUpdateDialog(getContext(), mNewVersionName);


                            } else {
                                progressDialog.dismiss();
                                UpdateDialogs.showDontUpdateDialog(getContext());
                            }
                        } catch (JSONException e) {
                            // A reply that cannot be parsed shows the server_catch_error toast,
                            // while a failed request shows server_response_error.
                            progressDialog.dismiss();
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.server_catch_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.server_response_error), Toast.LENGTH_SHORT).show();
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The name and version passed to checkForUpdate are captured here and sent as form
                // fields.
                params.put("name", name);
                params.put("version", version);
                return params;
            }
        };

        // 20-second initial timeout, with Volley's default retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));



        stringRequest.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(stringRequest);
    }

}
