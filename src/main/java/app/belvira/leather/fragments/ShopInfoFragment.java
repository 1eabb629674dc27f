/*
 * Shows a store's contact details, about text, image slider and video button, filled from one POST
 * request for the store id read from MenuActivity.shopId when the view is created. onCreateView
 * binds the views, sets every text field to the empty string so updateSectionVisibility hides all
 * rows, wires the click handlers, then calls loadShopInfo, which calls fetchShopInfo. On a success
 * response the parsed strings overwrite the shared fields, the slider is built if any image URL
 * passes filtering, and rows are shown or hidden again. Phone numbers are then rewritten to local
 * form before display. The click handlers read those same fields at click time, so they act on
 * whatever the last response stored.
 */
package app.belvira.leather.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import app.belvira.leather.R;
import app.belvira.leather.base.MainApplication;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.adapter.ImageSliderAdapter;
import app.belvira.leather.cart.DatabaseManager;
import app.belvira.leather.utils.FragmentNavigator;
import app.belvira.leather.utils.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that must be hosted by MenuActivity, since onCreateView casts getActivity() to that
 * type and a ClassCastException would follow in any other host.
 */
public class ShopInfoFragment extends Fragment {

    /**
     * Tappable rows, one per contact channel; each is hidden by updateSectionVisibility while its
     * backing string is "" or "null".
     */
    private RelativeLayout telRelativeLayout;
    private RelativeLayout tel2RelativeLayout;
    private RelativeLayout mobileRelativeLayout;
    private RelativeLayout whatsappRelativeLayout;
    private RelativeLayout websiteRelativeLayout;
    private RelativeLayout instagramRelativeLayout;
    private RelativeLayout addressRelativeLayout;
    private RelativeLayout emailRelativeLayout;

    private RelativeLayout storeNameRelativeLayout;
    private RelativeLayout personNameRelativeLayout;

    private LinearLayout aboutLinearLayout;
    private LinearLayout shopParentLinearLayout;
    private LinearLayout storeGalleryLinearLayout;

    /**
     * Display views for the contact fields, set once with empty strings in onCreateView and again
     * with the response values in fetchShopInfo.
     */
    private TextView telTv;
    private TextView tel2Tv;
    private TextView mobileTv;
    private TextView whatsappTv;
    private TextView websiteTv;
    private TextView instagramTv;
    private TextView addressTv;
    private TextView emailTv;
    private TextView aboutTv;
    private TextView moreAboutTv;

    private TextView storeNameTv;
    private TextView personNameTv;

    private ProgressBar progressBar;

    private ViewPager2 imageViewPager;
    /**
     * Number of slider pages, taken from the adapter in setupImageSlider and used as the loop
     * bound when the page callback repaints the dots.
     */
    private int imageCount;
    /**
     * One indicator dot per slider page, indexed by page position so onPageSelected can mark
     * dotViews[position] as active.
     */
    private ImageView[] dotViews;
    private LinearLayout sliderDotsLinearLayout;

    private NetworkHelper linkOpener;

    /**
     * Endpoint that fetchShopInfo posts the store_id form parameter to.
     */
    private String storeInfoUrl = "https://api.storefront.example/sample/getStoreInfo.php";
    private String storeId;

    /**
     * Values parsed from the response; they start as "" and may hold the literal text "null" when
     * the server sends JSON null, which is why every check tests both.
     */
    private String phone;
    private String phone2;
    private String mobile;
    private String whatsapp;
    private String instagram;
    private String website;
    private String address;
    private String email;
    private String aboutShop;
    private String videoUrl;

    /**
     * Prefix that is stripped from phone numbers for display; it stays "" until a response
     * arrives.
     */
    private String countryPhoneCode;

    private String personName;
    private String storeName;

    private ImageView shopVideoButton;

    /**
     * URLs for the slider; fetchShopInfo replaces the list on each success and keeps only
     * non-empty, non-"null" entries.
     */
    private ArrayList<String> imageUrls;

    private FragmentNavigator navigator;
    private DatabaseManager dataStore;

    /**
     * Builds the view, clears all fields to "", wires the click handlers and starts the fetch; the
     * view is returned before the response arrives, so the screen first appears with every contact
     * row hidden.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_shop_info, container, false);

        telRelativeLayout = view.findViewById(R.id.tel_rl);
        tel2RelativeLayout = view.findViewById(R.id.tel2_rl);
        mobileRelativeLayout = view.findViewById(R.id.mobile_rl);
        whatsappRelativeLayout = view.findViewById(R.id.whatsapp_rl);
        websiteRelativeLayout = view.findViewById(R.id.website_rl);
        instagramRelativeLayout = view.findViewById(R.id.instagram_rl);
        addressRelativeLayout = view.findViewById(R.id.address_rl);
        emailRelativeLayout = view.findViewById(R.id.email_rl);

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

        aboutLinearLayout = view.findViewById(R.id.about_ll);

        progressBar = view.findViewById(R.id.info_progress_bar);

        sliderDotsLinearLayout = view.findViewById(R.id.SliderDots);
        imageViewPager = view.findViewById(R.id.viewPager);

        LinearLayout brandLinearLayout = view.findViewById(R.id.sahebesh_ll);
        storeNameRelativeLayout = view.findViewById(R.id.store_name_rl);
        storeNameTv = view.findViewById(R.id.store_name_tv);
        personNameRelativeLayout = view.findViewById(R.id.person_name_rl);
        personNameTv = view.findViewById(R.id.person_name_tv);

        shopParentLinearLayout = view.findViewById(R.id.shop_parent_ll);

        storeGalleryLinearLayout = view.findViewById(R.id.store_gallery_ll);

        shopVideoButton = view.findViewById(R.id.shop_video_iv);

        // Helpers are created from getContext(), so they belong to the context the fragment is
        // attached to at view creation.
        linkOpener = new NetworkHelper(getContext());
        navigator = new FragmentNavigator(getContext());
        dataStore = new DatabaseManager(getContext());


        imageUrls = new ArrayList<>();

        // Starting every field at "" makes updateSectionVisibility hide each row, and makes the
        // click checks report absence instead of failing on null.
        phone = "";
        phone2 = "";
        mobile = "";
        whatsapp = "";
        instagram = "";
        website = "";
        address = "";
        email = "";
        aboutShop = "";

        countryPhoneCode = "";

        personName = "";
        storeName = "";

        videoUrl = "";

        // Read once when the view is created. A later change to MenuActivity.shopId does not
        // refetch.
        storeId = MenuActivity.shopId;

        // The gallery entry stays hidden until a success response; fetchShopInfo makes it visible.
        storeGalleryLinearLayout.setVisibility(View.GONE);

        telTv.setText(phone);
        tel2Tv.setText(phone2);
        mobileTv.setText(mobile);
        whatsappTv.setText(whatsapp);
        instagramTv.setText(instagram);
        websiteTv.setText(website);
        addressTv.setText(address);
        emailTv.setText(email);
        aboutTv.setText(aboutShop);

        personNameTv.setText(personName);
        storeNameTv.setText(storeName);

        // Runs with all fields empty, so every row, the about block and the video button start
        // GONE.
        updateSectionVisibility();

        // Opens VideoFragment in nav_frame, passing the video URL, the store name and the page tag
        // "shop" as arguments read at click time.
        shopVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoFragment videoFragment = new VideoFragment();
                Bundle bundle = new Bundle();
                bundle.putString("video_url", videoUrl);
                bundle.putString("store_name", storeName);
                bundle.putString("page", "shop");
                videoFragment.setArguments(bundle);
                navigator.addFragmentToContainer(videoFragment, R.id.nav_frame);
            }
        });

        // Dial handlers trim before testing, so a value of only spaces counts as absent;
        // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
        telRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (phone.trim().equals("") || phone.trim().equals("null")) {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.no_phone1), Toast.LENGTH_SHORT).show();
                } else {
                    // phone has already been rewritten to local form by fetchShopInfo, so the
                    // dialer receives e.g. "0123456" rather than the prefixed number.
                    Uri intentUri = Uri.parse("tel:" + phone);
                    Intent intent = new Intent(Intent.ACTION_DIAL, intentUri);
                    getContext().startActivity(intent);
                }
            }
        });

        tel2RelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (phone2.trim().equals("") || phone2.trim().equals("null")) {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.no_phone2), Toast.LENGTH_SHORT).show();
                } else {
                    Uri intentUri = Uri.parse("tel:" + phone2);
                    Intent intent = new Intent(Intent.ACTION_DIAL, intentUri);
                    getContext().startActivity(intent);
                }
            }
        });

        mobileRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mobile.trim().equals("") || mobile.trim().equals("null")) {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.no_mobile), Toast.LENGTH_SHORT).show();
                } else {
                    Uri intentUri = Uri.parse("tel:" + mobile);

                    Intent intent = new Intent(Intent.ACTION_DIAL, intentUri);
                    getContext().startActivity(intent);
                }
            }
        });

        whatsappRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the dial rows, this uses the whatsapp field, which fetchShopInfo never
                // rewrites, so the link is built from the number as the server sent it.
                if (whatsapp.trim().equals("") || whatsapp.trim().equals("null")) {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.no_mobile_whatsapp), Toast.LENGTH_SHORT).show();
                } else {
                    String url;
                    String number = whatsapp;

                    // Drop the international "00" prefix
                    if (number.startsWith("00")) {
                        number = number.substring(2);
                    }

                    // URL is assembled from three string resources around the number, e.g. number
                    // "0012345" becomes "12345" and is placed between whatsapp_url_ir_prefix and
                    // whatsapp_url_part3.
                    url = getContext().getResources().getString(R.string.whatsapp_url_part1) +
                            getContext().getResources().getString(R.string.whatsapp_url_ir_prefix) +
                            number +
                            getContext().getResources().getString(R.string.whatsapp_url_part3);

                    linkOpener.openUrl(url);
                }
            }
        });

        websiteRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the dial handlers, this test does not trim, so only an exact "" or "null"
                // counts as absent.
                if (website.equals("") || website.equals("null")) {
                    Toast.makeText(getContext(), getResources().getString(R.string.no_site), Toast.LENGTH_SHORT).show();
                } else {
                    linkOpener.openUrl(website);
                }
            }
        });

        instagramRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (instagram.equals("") || instagram.equals("null")) {
                    Toast.makeText(getContext(), getResources().getString(R.string.no_instagram), Toast.LENGTH_SHORT).show();
                } else {
                    // The stored handle is appended directly to the instagram_url resource to form
                    // the profile link.
                    linkOpener.openUrl(getResources().getString(R.string.instagram_url) + instagram);
                }
            }
        });

        emailRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (email.equals("") || email.equals("null")) {
                    Toast.makeText(getContext(), getResources().getString(R.string.no_email), Toast.LENGTH_SHORT).show();
                } else {
                    // ACTION_SEND with the address in EXTRA_EMAIL, wrapped in a chooser so the
                    // user picks the mail app; FLAG_ACTIVITY_NEW_TASK lets the chooser start from
                    // this context.
                    Intent mailIntent = new Intent(Intent.ACTION_SEND);
                    mailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mailIntent.setType("vnd.android.cursor.item/email");
                    mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                    getContext().startActivity(Intent.createChooser(mailIntent, getResources().getString(R.string.sned_mail_using)));
                }
            }
        });

        addressRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The destination is the fixed coordinate pair in the URL, not the address field,
                // and the chooser lets the user pick a maps app.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?f=d&hl=en&daddr=35.0000000000000,51.0000000000000"));
                startActivity(Intent.createChooser(intent, getContext().getResources().getString(R.string.select_app)));
            }
        });

        moreAboutTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no about text the tap does nothing; otherwise the full text goes to
                // AboutShopFragment under the key "about_shop".
                if (aboutShop.equals("") || aboutShop.equals("null")) {

                } else {
                    AboutShopFragment aboutShopFragment = new AboutShopFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("about_shop", aboutShop);
                    aboutShopFragment.setArguments(bundle);
                    navigator.addFragmentToContainer(aboutShopFragment, R.id.nav_frame);
                }
            }
        });

        storeGalleryLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens GalleryFragment with no arguments in nav_frame.
                GalleryFragment galleryFragment = new GalleryFragment();
                navigator.addFragmentToContainer(galleryFragment, R.id.nav_frame);
            }
        });

        // Starts the network request; its callbacks fill the fields later on the main thread.
        loadShopInfo();

        ((MenuActivity) getActivity()).setBackPressHandler(null);

        // Returned before the request completes; the response updates views already attached to
        // this layout.
        return view;
    }

    /**
     * Posts storeId and, on a response, either fills the screen or shows an error toast; in every
     * outcome the progress bar is hidden again.
     */
    public void fetchShopInfo(String storeId) {
        progressBar.setVisibility(View.VISIBLE);

        StringRequest request = new StringRequest(Request.Method.POST, storeInfoUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Any missing key makes getString, getInt or getJSONArray throw JSONException,
                    // which skips all remaining updates and falls through to the catch branch's
                    // toast.
                    JSONObject jsonObject = new JSONObject(response);

                    // Only success equal to 1 counts; any other value shows server_catch_error
                    // with the fields left unchanged.
                    if (jsonObject.getInt("success") == 1) {

                        progressBar.setVisibility(View.GONE);

                        // The fade-in duration is forced to 2000 ms whatever the animation
                        // resource sets; requireContext() throws if the fragment is no longer
                        // attached.
                        Animation animation = AnimationUtils.loadAnimation(requireContext(), R.anim.fade_in);
                        animation.setDuration(2000);
                        shopParentLinearLayout.startAnimation(animation);

                        // org.json returns the text "null" for a JSON null value, so these fields
                        // can hold "null", which every later check treats as absent.
                        phone = jsonObject.getString("m_phone");
                        phone2 = jsonObject.getString("m_phone2");
                        mobile = jsonObject.getString("m_mobile");
                        whatsapp = jsonObject.getString("m_whatsapp");
                        email = jsonObject.getString("m_email");
                        website = jsonObject.getString("m_website");
                        address = jsonObject.getString("m_address");
                        instagram = jsonObject.getString("m_instagram");
                        aboutShop = jsonObject.getString("m_about_shop");
                        countryPhoneCode = jsonObject.getString("m_country_phone_code");
                        personName = jsonObject.getString("m_person_name");
                        storeName = jsonObject.getString("m_store_name");
                        videoUrl = jsonObject.getString("m_video");

                        JSONArray jsonArray = jsonObject.getJSONArray("images");
                        String imageUrl;
                        // A fresh list replaces any earlier one before filtering.
                        imageUrls = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); ++i) {
                            imageUrl = jsonArray.getJSONObject(i).getString("m_image");
                            // Entries that are empty or "null" are dropped, so e.g. three images
                            // with one "null" give a slider of two pages.
                            if (!imageUrl.equals("") && !imageUrl.equals("null")) {
                                imageUrls.add(imageUrl);
                            }
                        }

                        // The slider is built only with at least one URL, which is what lets
                        // setupImageSlider index dotViews[0].
                        if (imageUrls.size() > 0) {
                            setupImageSlider();
                        }

                        // Called before the numbers are localized; it tests only for "" and
                        // "null", so the rewrite below cannot change which rows are shown.
                        updateSectionVisibility();

                        // Show numbers in local form: country code replaced by a leading zero
                        if (!phone.equals("") && !phone.equals("null") && phone.startsWith(countryPhoneCode)) {
                            // Example: code "99" and phone "99123456" give "123456", then
                            // "0123456"; the field itself is overwritten, so the dial handler uses
                            // this local form.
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

                        // WhatsApp gets a separate display copy so the whatsapp field keeps the
                        // prefixed number that the link builder needs.
                        String resultWhatsapp = whatsapp;

                        if (!whatsapp.equals("") && !whatsapp.equals("null")  && whatsapp.startsWith(countryPhoneCode)) {
                            resultWhatsapp = whatsapp.substring(countryPhoneCode.length());
                            resultWhatsapp = "0" + resultWhatsapp;
                        }


                        telTv.setText(phone);
                        tel2Tv.setText(phone2);
                        mobileTv.setText(mobile);
                        whatsappTv.setText(resultWhatsapp);
                        instagramTv.setText(instagram);
                        websiteTv.setText(website);
                        addressTv.setText(address);
                        emailTv.setText(email);
                        aboutTv.setText(aboutShop);

                        personNameTv.setText(personName);
                        storeNameTv.setText(storeName);

                        // The gallery entry is revealed only here, after every key was read
                        // without error.
                        storeGalleryLinearLayout.setVisibility(View.VISIBLE);
                        // Opened only after every key has been read, so a missing key leaves no
                        // database open.
                        dataStore.open();
                        dataStore.close();

                    } else {
                        // Reached when success is not 1; the fields and views keep their previous
                        // values.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.server_catch_error), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.server_catch_error), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Volley calls this on network failure, timeout or an error status, after the
                // retry policy is used up.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.server_response_error), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parms = new HashMap<>();
                parms.put("store_id", storeId);
                return parms;
            }
        };
        // 20000 ms timeout, one retry, backoff multiplier 1.0, so the retry also waits 20000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(20000,
                1,
                1.0f));


        // Tagging with this fragment lets queued requests be cancelled as a group by that tag.
        request.setTag(this);
        MainApplication.getRequestQueue(getContext()).add(request);
    }

    /**
     * Uses the storeId captured in onCreateView, not the current MenuActivity.shopId.
     */
    private void loadShopInfo() {
        fetchShopInfo(storeId);
    }

    /**
     * Shows each row only when its value is neither "" nor "null"; it is called once before the
     * fetch, hiding everything, and again after a successful parse.
     */
    private void updateSectionVisibility() {
        if (personName.equals("") || personName.equals("null")) {
            personNameRelativeLayout.setVisibility(View.GONE);
        } else {
            personNameRelativeLayout.setVisibility(View.VISIBLE);
        }

        if (storeName.equals("") || storeName.equals("null")) {
            storeNameRelativeLayout.setVisibility(View.GONE);
        } else {
            storeNameRelativeLayout.setVisibility(View.VISIBLE);
        }

        if (aboutShop.equals("") || aboutShop.equals("null")) {
            aboutLinearLayout.setVisibility(View.GONE);
        } else {
            aboutLinearLayout.setVisibility(View.VISIBLE);
        }

        if (phone.equals("") || phone.equals("null")) {
            telRelativeLayout.setVisibility(View.GONE);
        } else {
            telRelativeLayout.setVisibility(View.VISIBLE);
        }

        if (phone2.equals("") || phone2.equals("null")) {
            tel2RelativeLayout.setVisibility(View.GONE);
        } else {
            tel2RelativeLayout.setVisibility(View.VISIBLE);
        }

        if (mobile.equals("") || mobile.equals("null")) {
            mobileRelativeLayout.setVisibility(View.GONE);
        } else {
            mobileRelativeLayout.setVisibility(View.VISIBLE);
        }

        if (whatsapp.equals("") || whatsapp.equals("null")) {
            whatsappRelativeLayout.setVisibility(View.GONE);
        } else {
            whatsappRelativeLayout.setVisibility(View.VISIBLE);
        }

        if (website.equals("") || website.equals("null")) {
            websiteRelativeLayout.setVisibility(View.GONE);
        } else {
            websiteRelativeLayout.setVisibility(View.VISIBLE);
        }

        if (instagram.equals("") || instagram.equals("null")) {
            instagramRelativeLayout.setVisibility(View.GONE);
        } else {
            instagramRelativeLayout.setVisibility(View.VISIBLE);
        }

        if (email.equals("") || email.equals("null")) {
            emailRelativeLayout.setVisibility(View.GONE);
        } else {
            emailRelativeLayout.setVisibility(View.VISIBLE);
        }

        if (address.equals("") || address.equals("null")) {
            addressRelativeLayout.setVisibility(View.GONE);

        } else {
            addressRelativeLayout.setVisibility(View.VISIBLE);
        }

        // The video button follows videoUrl the same way, so VideoFragment is only reachable when
        // a URL was received.
        if (videoUrl.equals("") || videoUrl.equals("null")) {
            shopVideoButton.setVisibility(View.GONE);
        } else {
            shopVideoButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Builds the pager adapter and one indicator dot per page, then keeps the dots in sync with
     * the selected page; it needs at least one image, which fetchShopInfo ensures.
     */
    private void setupImageSlider() {
        ImageSliderAdapter imageSliderAdapter =
                new ImageSliderAdapter(getContext(), imageUrls, "ViewShopProduct");

        imageViewPager.setAdapter(imageSliderAdapter);

        imageCount = imageSliderAdapter.getItemCount();

        // A limit equal to the page count keeps every page attached, so swiping never rebuilds an
        // image page.
        imageViewPager.setOffscreenPageLimit(imageCount);

        dotViews = new ImageView[imageCount];

        for (int i = 0; i < imageCount; i++) {
            dotViews[i] = new ImageView(getContext());
            dotViews[i].setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.non_active_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            // Margins are in pixels, leaving 8 px on each side of every dot.
            params.setMargins(8, 0, 8, 0);

            sliderDotsLinearLayout.addView(dotViews[i], params);
        }

        // With more than one image the first dot starts active; with one image it gets no drawable
        // and is hidden below, so a single picture shows no indicator.
        dotViews[0].setImageDrawable(imageCount <= 1 ? null : ContextCompat.getDrawable(getContext(), R.drawable.active_dot));

        if (imageUrls.size() <= 1) {
            dotViews[0].setVisibility(View.GONE);
        } else {
            dotViews[0].setVisibility(View.VISIBLE);
        }


        // Only onPageSelected adds behaviour; the other two overrides just call the default.
        imageViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Every dot is reset before the selected one is marked, e.g. moving to page 2 of 3
                // leaves only dotViews[2] active.
                for (int i = 0; i < imageCount; i++) {
                    dotViews[i].setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.non_active_dot));
                }

                dotViews[position].setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.active_dot));
            }
        });
    }
}
