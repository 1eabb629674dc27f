/*
 * Hosts the main screen: a five-item bottom bar that swaps a new fragment into nav_frame, plus a
 * chain of startup POST requests. onCreate calls checkShopAccess; its success calls loadStoreInfo,
 * whose success opens the home tab and calls loadMessages, which one second later calls
 * checkAppUpdate. The progress dialog shown at the start stays up until loadMessages answers or a
 * step fails. A failure in checkShopAccess, loadStoreInfo or checkAppUpdate opens
 * FailedFillSharedprefActivity and finishes this activity, while a failed loadMessages only
 * dismisses the dialog. It also shows the cart count as a badge on the third bar item, listens for
 * connectivity changes between onResume and onPause, and runs the Play in-app update flow under
 * request code 9.
 */
package app.belvira.leather.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.belvira.leather.R;
import app.belvira.leather.base.BaseActivity;
import app.belvira.leather.base.MainApplication;
import app.belvira.leather.callback.OrderActionListener;
import app.belvira.leather.cart.DatabaseManager;
import app.belvira.leather.dialog.UpdateDialogs;
import app.belvira.leather.fragments.CatalogFragment;
import app.belvira.leather.fragments.OtherFragment;
import app.belvira.leather.fragments.ProductListFragment;
import app.belvira.leather.fragments.ShopInfoFragment;
import app.belvira.leather.fragments.ShoppingCartFragment;
import app.belvira.leather.model.Order;
import app.belvira.leather.receiver.ConnectivityReceiver;
import app.belvira.leather.utils.BottomNavigationHelper;
import app.belvira.leather.utils.FragmentNavigator;
import app.belvira.leather.utils.LocaleHelper;
import app.belvira.leather.utils.UserPrefs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends BaseActivity {

    /**
     * Static, so it holds the value from the latest checkShopAccess answer for the whole process.
     * onCreate resets it to "" before the request, so it stays empty until m_shop_id arrives.
     */
    public static String shopId;
    /**
     * Points at the badge text inside the cart item. Each updateCartBadge call inflates a new
     * badge layout and repoints this field at it.
     */
    public static TextView cartBadge;
    /**
     * Menu of the bottom bar. Indexes 0 to 4 are home, catalog, cart, my store and settings, both
     * in the selection listener and in onBackPressed.
     */
    public static Menu bottomMenu ;
    /**
     * Set in onCreate and again on every registerConnectivityReceiver call. updateCartBadge takes
     * its application context to inflate the badge.
     */
    public static Activity currentActivity;
    /**
     * When non-null, onBackPressed hands the whole press to this listener and skips its own logic.
     * It is set through setBackPressHandler and cleared in onDestroy.
     */
    protected OrderActionListener backPressHandler;
    /**
     * True for two seconds after the first back press on the product list. A second press inside
     * that window closes the task.
     */
    Boolean backPressedOnce = false;
    private UserPrefs prefs;
    private BroadcastReceiver connectivityReceiver = null;
    private ProgressDialog progressDialog;
    /**
     * Ids from the latest loadMessages answer, in server order, compared against the saved read
     * ids to count unread messages.
     */
    private ArrayList<String> messageIds;
    /**
     * Created once in onCreate. Each successful loadMessages answer adds one Order per row to it.
     */
    private ArrayList<Order> messages;
    /**
     * Endpoints for the four startup POST steps. Each request built below uses a 20 second timeout
     * with Volley's default retry count and backoff multiplier.
     */
    private String checkUpdateUrl = "https://app.store-backend.example/sample/checkUpdate.php";
    private String shopIdUrl = "https://app.store-backend.example/sample/getShopId.php";
    private String userInfoUrl = "https://app.store-backend.example/sample/getUserInfo.php";
    private String messageUrl = "https://app.store-backend.example/sample/getmessage.php";
    /**
     * Opened and closed around each cart count query in updateCartBadge.
     */
    private static DatabaseManager cartDatabase;
    private static View cartBadgeLayout;

    // language handling
    private String language;
    private MenuItem selectedMenuItem;
    /**
     * Swaps fragments into nav_frame on every tab change and when back returns to the product
     * list.
     */
    private FragmentNavigator fragmentNavigator ;

    // in app Update variables
    private AppUpdateManager appUpdateManager;
    private Task<AppUpdateInfo> updateInfoTask;
    /**
     * Static view that updateCartBadge reads to reach the individual item views.
     */
    private static BottomNavigationView bottomNavigation;

    /**
     * Checks the first item and loads a new ProductListFragment. Only loadStoreInfo calls it,
     * after prefs hold the store name and codes, so the product list opens only once store data is
     * saved.
     */
    private void selectHomeTab() {

        selectedMenuItem = bottomMenu.getItem(0);
        selectedMenuItem.setChecked(true);
        fragmentNavigator.replaceFragmentInContainer(new ProductListFragment(), R.id.nav_frame);
    }

    /**
     * Shared exit for startup failures. Finishing means back from the failure screen does not
     * return to a menu that never loaded.
     */
    private void openFailedFillActivity() {
        startActivity(new Intent(this, FailedFillSharedprefActivity.class));
        finish();
    }

    /**
     * Asks Play for update info and starts an immediate flow when the condition at the check below
     * holds. onActivityResult calls this again when that flow does not return RESULT_OK, so a
     * declined update is offered again.
     */
    private void checkInAppUpdate() {

        // Create a new instance of AppUpdateManager
        appUpdateManager = AppUpdateManagerFactory.create(MenuActivity.this);

        // Returns a task that you use to check for an update
        updateInfoTask= appUpdateManager.getAppUpdateInfo();

        // Get App update Info
        updateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo result) {
                if (result.updateAvailability() == 2 && result.isUpdateTypeAllowed(1)) { // update available and immediate update allowed
                    try {

                        // Request code 9 ties this flow to the check in onActivityResult. The 1 is
                        // the same update type tested above.
                        appUpdateManager.startUpdateFlowForResult(result, 1, MenuActivity.this, 9);
                    } catch (IntentSender.SendIntentException e) {
                        // A failed launch is only logged, and no retry is made here.
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * The listener takes over every back press until it is replaced or onDestroy clears it.
     */
    public void setBackPressHandler(OrderActionListener listener){
        this.backPressHandler = listener;
    }

    /**
     * First startup step: shows a non-cancelable dialog, posts the app name and reads m_shop_id.
     * Only success 1 with a usable id moves on to loadStoreInfo, using the saved store id and
     * language, with the dialog still shown. Every other outcome dismisses the dialog, toasts
     * access_not_possible and opens the failure screen. That includes another success value, an
     * unusable id, bad JSON or a network error.
     */
    public void checkShopAccess(final String update_name) {
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.progress_message_get));
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, shopIdUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jObj = new JSONObject(response);
                            int success = jObj.getInt("success");
                            if (success == 1) {
                                shopId = jObj.getString("m_shop_id");

                                // getString turns a JSON null into the text "null", so that case
                                // is treated like an empty id.
                                if (shopId.equals("") || shopId.equals("null")){
                                    progressDialog.dismiss();
                                    Toast.makeText(MenuActivity.this, getResources().getString(R.string.access_not_possible), Toast.LENGTH_LONG).show();
                                    openFailedFillActivity();

                                } else {
                                    // The dialog stays up here. loadStoreInfo's failure paths or
                                    // loadMessages dismiss it.
                                    loadStoreInfo(prefs.getStoreId(),language);
                                }
                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(MenuActivity.this, getResources().getString(R.string.access_not_possible), Toast.LENGTH_LONG).show();
                                openFailedFillActivity();
                            }
                        } catch (JSONException ex) {
                            progressDialog.dismiss();
                            Toast.makeText(MenuActivity.this, getResources().getString(R.string.access_not_possible), Toast.LENGTH_LONG).show();
                            openFailedFillActivity();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(MenuActivity.this, getResources().getString(R.string.access_not_possible), Toast.LENGTH_LONG).show();
                        openFailedFillActivity();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("name", update_name);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding the request to the queue

            MainApplication.getRequestQueue(MenuActivity.this).add(request);

    }

    /**
     * Last startup step, run from loadMessages after a one second delay. It posts the app name and
     * version. When "update" is true it shows UpdateDialogs with m_new_version_name, and when
     * false it does nothing.
     */
    public void checkAppUpdate(final String appName, final String appVersion) {

        StringRequest request = new StringRequest(Request.Method.POST, checkUpdateUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        try {
                            boolean update;
                            String newVersion;
                            JSONObject jObj = new JSONObject(response);
                            // getBoolean throws JSONException when the key is absent or not a
                            // boolean. Such an answer, like a network error, opens the failure
                            // screen.
                            update = jObj.getBoolean("update");

                            if (update) {

                                newVersion = jObj.getString("m_new_version_name");
                                UpdateDialogs.showUpdateDialog(MenuActivity.this, newVersion);
                            }
                        } catch (JSONException ex) {
                            MenuActivity.this.openFailedFillActivity();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MenuActivity.this.openFailedFillActivity();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("name", appName);
                params.put("version", appVersion);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding the request to the queue
            MainApplication.getRequestQueue(MenuActivity.this).add(request);

    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // LocaleHelper adjusts the override configuration before super applies it. NameActivity
        // does the same.
        LocaleHelper.fixConfiguration(this, overrideConfiguration);
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * Second startup step: posts store id and language and, for each row of "reserves", saves
     * store name, shenase, country id and the prefixed phone code to prefs. With several rows the
     * last row's values remain. On success 1 it opens the home tab and calls loadMessages, even
     * when the array is empty. Any other value, bad JSON or a network error dismisses the dialog
     * and opens the failure screen.
     */
    public void loadStoreInfo(final String storeId, final String language) {

        StringRequest request = new StringRequest(Request.Method.POST, userInfoUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                 try {
                    JSONObject jObj = new JSONObject(response);
                    int success = jObj.getInt("success");

                    if (success == 1) {
                        JSONArray storeInfo;

                        storeInfo = jObj.getJSONArray("reserves");
                        String personName;
                        String storeName;
                        String shenase;
                        String countryId;
                        String countryCode;
                        for (int i = 0; i < storeInfo.length(); i++) {
                            JSONObject storeData = storeInfo.getJSONObject(i);
                            personName = storeData.getString("m_person_name");
                            storeName = storeData.getString("m_store_name");
                            shenase = storeData.getString("m_shenase");

                            countryId = storeData.getString("m_country_id");
                            countryCode = storeData.getString("m_country_phonecode");

                            prefs.setStoreName(storeName);
                            prefs.setShenase(shenase);
                            prefs.setCountryId(countryId);
                            // Example: m_country_phonecode "44" is stored as "0044".
                            countryCode = "00" + countryCode;
                            prefs.setCountryPhoneCode(countryCode);

                        }

                         // Home is shown before messages arrive. The dialog is still up until
                         // loadMessages answers.
                         selectHomeTab();
                          loadMessages();

                    } else {
                        progressDialog.dismiss();
                        openFailedFillActivity();
                    }

                } catch (JSONException ex) {
                     progressDialog.dismiss();
                     openFailedFillActivity();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                progressDialog.dismiss();
                openFailedFillActivity();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("store_id", storeId);
                params.put("language", language);
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            MainApplication.getRequestQueue(MenuActivity.this).add(request);


    }

    /**
     * Registers for connectivity changes, refreshes currentActivity and sends an explicit
     * broadcast addressed to ConnectivityReceiver. onCreate and onResume both call it, and onPause
     * unregisters.
     */
    public void registerConnectivityReceiver() {
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        currentActivity = MenuActivity.this;
        Intent myIntent = new Intent(MenuActivity.this,ConnectivityReceiver.class);
        sendBroadcast(myIntent);
    }

    /**
     * Third startup step: posts with no parameters. On success 1 it turns each "reserves" row into
     * an Order with the read flag false, records the row's id and saves the unread count as the
     * badge count. Success 0 saves nothing but still schedules the update check. Any other value,
     * bad JSON or a network error only dismisses the dialog, and the update check does not run.
     */
    public void loadMessages() {
        // A new list on each call, so ids from an earlier answer never enter this answer's unread
        // count.
        messageIds = new ArrayList<>();
        messageIds.clear();

        StringRequest request = new StringRequest(Request.Method.POST, messageUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                 try {
                    JSONObject jObj = new JSONObject(response);

                     int success = jObj.getInt("success");

                    if (success == 1) {
                        int unreadMessages;
                        JSONArray messageInfo = null;
                        progressDialog.dismiss();
                        messageInfo = jObj.getJSONArray("reserves");
                            String id;
                            String title;
                            String shortContent;
                            String content;
                            String link;
                            String date;

                        for (int i = 0; i < messageInfo.length(); i++) {
                            JSONObject messageData = messageInfo.getJSONObject(i);
                            id = messageData.getString("m_id");
                            title = messageData.getString("m_title");
                            shortContent = messageData.getString("m_short_content");
                            content = messageData.getString("m_big_content");
                            link = messageData.getString("m_link");
                            date = messageData.getString("m_start_date");
                            Order message = new Order(title,content,shortContent,link,id,false,date);
                            messageIds.add(i,id);
                            messages.add(i,message);
                        }
                          // Starts from the total and subtracts one per match with a saved read
                          // id. Example: ids a, b, c with read ids b and c gives 3 - 2 = 1, saved
                          // as "1".
                          unreadMessages = messageIds.size();

                        if (prefs.getReadMessageIds().size() != 0) {

                            ArrayList<String> readMessageIds = prefs.getReadMessageIds();

                            for (int i = 0; i < messageIds.size(); i++) {
                                String messageId = messageIds.get(i);
                                for (int j = 0; j < readMessageIds.size(); j++) {

                                    if (messageId.equals(readMessageIds.get(j))){
                                        unreadMessages = unreadMessages - 1;
                                    }
                                }

                            }

                        }
                        // A read id saved twice subtracts twice. Any result at or below zero is
                        // saved as "0".
                        if (unreadMessages > 0){
                            prefs.setBadgeCount(String.valueOf(unreadMessages));
                        } else {
                            prefs.setBadgeCount(String.valueOf(0));
                        }



                          // A Handler made here posts the update check one second later on this
                          // thread's looper. The success 0 branch posts the same runnable.
                          new Handler().postDelayed(new Runnable() {
                              @Override
                              public void run() {
                                  String update_name = getResources().getString(R.string.update_name);
                                  // The version is always the text "10", the same value
                                  // NameActivity sends when registering.
                                  String update_version = String.valueOf(10);

                                  checkAppUpdate(update_name,update_version);
                              }
                          }, 1000);


                    } else if (success == 0){
                        progressDialog.dismiss();

                          new Handler().postDelayed(new Runnable() {
                              @Override
                              public void run() {
                                  String update_name = getResources().getString(R.string.update_name);
                                  String update_version = String.valueOf(10);

                                  checkAppUpdate(update_name,update_version);
                              }
                          }, 1000);
                    } else {
                        progressDialog.dismiss();
                    }

                } catch (JSONException ex) {
                     progressDialog.dismiss();
                 }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                progressDialog.dismiss();
            }
        }) {
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            MainApplication.getRequestQueue(MenuActivity.this).add(request);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 9 is the one passed to startUpdateFlowForResult. When that flow is canceled
        // or fails, checkInAppUpdate runs again and relaunches it if an immediate update is still
        // available.
        super.onActivityResult(requestCode, resultCode, data);

        // the update flow did not complete: check for the update again
        if (requestCode == 9 && resultCode != RESULT_OK){
            checkInAppUpdate();
        }
    }

    @Override
    public void onBackPressed() {
        // Order of handling: a registered backPressHandler takes every press. Otherwise a second
        // press within two seconds closes the task. Otherwise the fragment in nav_frame decides.
        // Catalog, cart, store info and the other tab return to a new product list, the product
        // list arms the double-press exit, and any other fragment is removed.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.nav_frame);
        if (backPressHandler !=null){
            // Delegate action to interface
            backPressHandler.onBackPressed();
        } else {
                if (backPressedOnce) {
                    // finishAndRemoveTask needs Lollipop, so older versions use finishAffinity.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        finishAffinity();
                    } else {
                        finishAndRemoveTask();
                    }
                } else {
                    if (f instanceof OtherFragment || f instanceof ShopInfoFragment ||
                            f instanceof ShoppingCartFragment || f instanceof CatalogFragment) {

                     // Select home fragment
                        bottomMenu.getItem(0).setChecked(true);
                        fragmentNavigator.replaceFragmentInContainer(new ProductListFragment(), R.id.nav_frame);
                    } else {
                        if (f instanceof ProductListFragment) {
                            // Armed here and reset by the delayed runnable, so presses more than
                            // two seconds apart never exit.
                            backPressedOnce = true;
                            Toast.makeText(MenuActivity.this, getResources().getString(R.string.try_again_to_exit), Toast.LENGTH_SHORT).show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    backPressedOnce = false;
                                }
                            }, 2000);
                        } else {
                            // Removed in its own transaction without a back stack entry.
                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.remove(f);
                            fragmentTransaction.commit();
                        }
                    }
                }
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the bottom bar and helpers, resets shopId and starts the checkShopAccess chain.
        // It then wires tab selection, the cart badge, the connectivity receiver and the in-app
        // update check. The home item is checked here, but the product list itself loads only
        // later through selectHomeTab in loadStoreInfo.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        LocaleHelper.applySavedLanguage(MenuActivity.this);

        // change Status Bar Color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getColor with a theme exists from API 23. The one-argument form covers 21 and 22,
            // and older versions keep the default bar color.
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary, getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        final FrameLayout navFrame = findViewById(R.id.nav_frame);
         bottomNavigation = findViewById(R.id.navigation);
        BottomNavigationHelper.disableShiftMode(bottomNavigation);
        bottomMenu = bottomNavigation.getMenu();
        fragmentNavigator = new FragmentNavigator(MenuActivity.this);
        // Each screen tags its requests with itself. Replies still on their way when it is
        // destroyed are dropped: nothing is left to show them.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(FragmentManager manager, Fragment fragment) {
                // Registered with recursive true, so fragments nested in other fragments are
                // covered too. Untagged requests, such as the startup ones in this activity, are
                // not affected.
                MainApplication.getRequestQueue(MenuActivity.this).cancelAll(fragment);
            }
        }, true);
        // Created before checkShopAccess, which shows it. It is non-cancelable so the user cannot
        // dismiss it while startup requests run.
        progressDialog = new ProgressDialog(MenuActivity.this);
        progressDialog.setCancelable(false);
        prefs = new UserPrefs(MenuActivity.this);
        cartDatabase = new DatabaseManager(MenuActivity.this);


        currentActivity = MenuActivity.this;

        // set empty instead of null
        shopId = "";

        messages = new ArrayList<>();
        final String update_version = String.valueOf(10);
        // Read before checkShopAccess because that method's success path passes this field to
        // loadStoreInfo.
        language = LocaleHelper.getSavedLanguage(MenuActivity.this);

        // check access
        checkShopAccess(getResources().getString(R.string.update_name));

        // Select home fragment
        selectedMenuItem = bottomMenu.getItem(0);
        selectedMenuItem.setChecked(true);

        // Each branch checks its own index and loads a new fragment instance, so switching tabs
        // never reuses an earlier fragment. An unknown item id returns false and the bar keeps its
        // current selection.
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.navigation_home:

                            selectedMenuItem = bottomMenu.getItem(0);
                            selectedMenuItem.setChecked(true);
                        fragmentNavigator.replaceFragmentInContainer(new ProductListFragment(), R.id.nav_frame);

                        return true;

                    case R.id.navigation_catalog:

                        selectedMenuItem = bottomMenu.getItem(1);
                        selectedMenuItem.setChecked(true);
                        fragmentNavigator.replaceFragmentInContainer(new CatalogFragment(), R.id.nav_frame);


                        return true;

                    case R.id.navigation_cart:

                            selectedMenuItem = bottomMenu.getItem(2);
                            selectedMenuItem.setChecked(true);
                        fragmentNavigator.replaceFragmentInContainer(new ShoppingCartFragment(), R.id.nav_frame);

                        return true;

                    case R.id.navigation_mystore:

                            selectedMenuItem = bottomMenu.getItem(3);
                            selectedMenuItem.setChecked(true);
                        fragmentNavigator.replaceFragmentInContainer(new ShopInfoFragment(), R.id.nav_frame);


                        return true;

                    case R.id.navigation_setting:

                        selectedMenuItem = bottomMenu.getItem(4);
                        selectedMenuItem.setChecked(true);
                          fragmentNavigator.replaceFragmentInContainer(new OtherFragment(), R.id.nav_frame);

                        return true;
                }
                return false;
            }
        });

        // Relies on bottomNavigation, currentActivity, prefs and cartDatabase, all set earlier in
        // this method.
        updateCartBadge();
        connectivityReceiver = new ConnectivityReceiver();
        registerConnectivityReceiver();
        // Also creates appUpdateManager, which onResume dereferences, so it must run here before
        // the first onResume.
        checkInAppUpdate();
    }

    @Override
    public void onDestroy() {
        this.backPressHandler = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
          // Pairs with the registration that onResume makes.
          unregisterReceiver(connectivityReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerConnectivityReceiver();
        // Checks that the update is not stalled during 'onResume()'.
        // However, you should execute this check at all entry points into the app.

        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // Availability 3 resumes a flow already under way, with the same update type and
                // request code 9 as checkInAppUpdate.
                if (appUpdateInfo.updateAvailability() == 3) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 1, MenuActivity.this, 9);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

    }

    /**
     * Inflates cart_badge into the third bar item and sets it from the number of cart rows for the
     * saved store id. A count above zero is shown; otherwise the badge is hidden and set to "0".
     * Each call attaches another badge layout to that item.
     */
    public void updateCartBadge() {

        // The bar's first child is its menu view, and index 2 there is the cart item.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNavigation.getChildAt(0);

        BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(2);

        cartBadgeLayout = LayoutInflater.from(currentActivity.getApplicationContext()).inflate(R.layout.cart_badge, itemView, true);
        cartBadge = cartBadgeLayout.findViewById(R.id.carts_badge);

        // Any exception from opening or querying is ignored, leaving the newly inflated badge as
        // it was.
        try {
            cartDatabase.open();
            String itemsSize;
            Cursor cursor;
            String buyerId;
            buyerId = prefs.getStoreId();
            cursor = cartDatabase.getCartItemsByBuyer(buyerId);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                itemsSize = String.valueOf(cursor.getCount());
                cartBadge.setVisibility(View.VISIBLE);
                cartBadge.setText(itemsSize);
            } else {
               cartBadge.setVisibility(View.GONE);
               cartBadge.setText("0");
            }
        } catch (Exception ignored) {
        }

        // Runs after the try whether or not the query failed.
        cartDatabase.close();

    }

}
