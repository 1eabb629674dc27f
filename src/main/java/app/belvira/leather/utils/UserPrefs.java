/*
 * Each getter reads one key of the private user_prefs file, with false, true or "" as its default.
 * Each setter writes its key through its own edit and commit, so values reach storage one at a
 * time. Lists are turned into JSON array text by putList and stored under a single string key;
 * getReadMessageIds parses that text back into a list. getBadgeCount maps an empty value to "0".
 */
package app.belvira.leather.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The signed-in user's values, kept in one SharedPreferences file. Every write is committed at
 * once, because some callers end the process right after writing. String getters return "" when
 * nothing is stored.
 */
public class UserPrefs {

    /**
     * Changing the file name or any key below leaves values stored under the old name unread.
     */
    private static final String PREFS = "user_prefs";

    private static final String KEY_LOGIN = "login";
    private static final String KEY_FIRST_TIME = "first_time";
    private static final String KEY_STORE_ID = "store_id";
    private static final String KEY_STORE_NAME = "store_name";
    private static final String KEY_SHENASE = "shenase";
    private static final String KEY_COUNTRY_ID = "country_id";
    private static final String KEY_COUNTRY_PHONE_CODE = "country_phone_code";
    private static final String KEY_MOBILE_NUMBER = "mobile_number";
    private static final String KEY_PHONE_CODE = "phone_code";
    private static final String KEY_BADGE_COUNT = "badge_count";
    private static final String KEY_READ_MESSAGE_IDS = "read_message_ids";
    private static final String KEY_MESSAGE_IDS = "message_ids";
    private static final String KEY_JOB_ID = "job_id";
    private static final String KEY_JOB_IDS = "job_ids";
    private static final String KEY_MAIN_JOB_IDS = "main_job_ids";

    private final SharedPreferences preferences;

    public UserPrefs(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isLogin() {
        // With nothing stored, as on a fresh install, the user reads as signed out.
        return preferences.getBoolean(KEY_LOGIN, false);
    }

    public void setLogin(boolean login) {
        // commit blocks the calling thread until the write has finished.
        preferences.edit().putBoolean(KEY_LOGIN, login).commit();
    }

    /** True until a first sign-up or sign-in completes. */
    public boolean isFirstTime() {
        return preferences.getBoolean(KEY_FIRST_TIME, true);
    }

    public void setFirstTime(boolean firstTime) {
        preferences.edit().putBoolean(KEY_FIRST_TIME, firstTime).commit();
    }

    public String getStoreId() {
        return getString(KEY_STORE_ID);
    }

    public void setStoreId(String storeId) {
        putString(KEY_STORE_ID, storeId);
    }

    public String getStoreName() {
        return getString(KEY_STORE_NAME);
    }

    public void setStoreName(String storeName) {
        putString(KEY_STORE_NAME, storeName);
    }

    public String getShenase() {
        return getString(KEY_SHENASE);
    }

    public void setShenase(String shenase) {
        putString(KEY_SHENASE, shenase);
    }

    public String getCountryId() {
        return getString(KEY_COUNTRY_ID);
    }

    public void setCountryId(String countryId) {
        putString(KEY_COUNTRY_ID, countryId);
    }

    public String getCountryPhoneCode() {
        return getString(KEY_COUNTRY_PHONE_CODE);
    }

    public void setCountryPhoneCode(String countryPhoneCode) {
        putString(KEY_COUNTRY_PHONE_CODE, countryPhoneCode);
    }

    public String getMobileNumber() {
        return getString(KEY_MOBILE_NUMBER);
    }

    public void setMobileNumber(String mobileNumber) {
        putString(KEY_MOBILE_NUMBER, mobileNumber);
    }

    public String getPhoneCode() {
        return getString(KEY_PHONE_CODE);
    }

    public void setPhoneCode(String phoneCode) {
        putString(KEY_PHONE_CODE, phoneCode);
    }

    /** The unread message count as text, "0" when nothing or "" is stored. */
    public String getBadgeCount() {
        String count = getString(KEY_BADGE_COUNT);
        // The stored text is returned as it is, without being parsed as a number.
        return count.isEmpty() ? "0" : count;
    }

    public void setBadgeCount(String badgeCount) {
        putString(KEY_BADGE_COUNT, badgeCount);
    }

    /** The ids of the messages read so far, as a new list on each call. */
    public ArrayList<String> getReadMessageIds() {
        ArrayList<String> list = new ArrayList<>();
        try {
            // A missing key parses as "[]", which gives an empty list.
            JSONArray array = new JSONArray(preferences.getString(KEY_READ_MESSAGE_IDS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            // On text that does not parse, any ids already read are dropped, so the caller gets an
            // empty list rather than a partial one.
            list.clear();
        }
        return list;
    }

    public void setReadMessageIds(ArrayList<String> list) {
        putList(KEY_READ_MESSAGE_IDS, list);
    }

    public void setMessageIds(ArrayList<String> list) {
        putList(KEY_MESSAGE_IDS, list);
    }

    public void setJobId(String jobId) {
        putString(KEY_JOB_ID, jobId);
    }

    public void setJobIds(ArrayList<String> jobIds) {
        putList(KEY_JOB_IDS, jobIds);
    }

    public void setMainJobIds(ArrayList<String> mainJobIds) {
        putList(KEY_MAIN_JOB_IDS, mainJobIds);
    }

    private String getString(String key) {
        return preferences.getString(key, "");
    }

    private void putString(String key, String value) {
        // Putting null removes the key, so the matching getter then returns "".
        preferences.edit().putString(key, value).commit();
    }

    private void putList(String key, ArrayList<String> list) {
        // An empty list is stored as "[]", which reads back as an empty list.
        putString(key, new JSONArray(list).toString());
    }
}
