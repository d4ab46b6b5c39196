/*
 * Holds the app's shared constants and a set of static helpers that read and write one private
 * SharedPreferences file named after the package. The token helpers keep two keys, a signed-in
 * user token and an anonymous token, and getRequestToken prefers the first and falls back to the
 * second. Screen width and device UID are cached in static fields after their first non-empty
 * read, so later calls skip the lookup. versionName and versionCode stay empty and zero until
 * buildVersionNameAndCode has run.
 */
package com.sollaro.android.crypto.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class AppConstants {

    public static final String EDIT_FRAGMENT = "EDIT_FRAGMENT";
    public static final String CREATE_ACCOUNT_FRAGMENT = "CREATE_ACCOUNT__FRAGMENT";
    /**
     * Same value as DATE_RANGE_10Y, so the longest range offered is ten years.
     */
    public static final String DATE_RANGE_MAX = "10y";
    public static final String DATE_RANGE_10Y = "10y";
    public static final String DATE_RANGE_5Y = "5y";
    public static final String DATE_RANGE_3Y = "3y";
    public static final String DATE_RANGE_1Y = "1y";
    public static final String DATE_RANGE_YTD = "ytd";
    public static final String DATE_RANGE_6M = "6m";
    public static final String DATE_RANGE_3M = "3m";
    public static final String DATE_RANGE_1M = "1m";
    public static final String DATE_RANGE_1W = "1w";
    public static final String DATE_RANGE_1D = "1d";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    public static final long _24_HOURS = 86400000;

    public static final String RECONNECTED = "com.sollaro.android.crypto.RECONNECTED";
    public static final String START_DETAILS_PUSH = "com.sollaro.android.crypto.START_DETAILS_PUSH";
    public static final String START_LIST_PUSH = "com.sollaro.android.crypto.START_LIST_PUSH";
    public static final String WATCHLIST_CHANGED = "com.sollaro.android.crypto.WATCHLIST_CHANGED";

    public static String packageName = "com.sollaro.android.crypto";
    /**
     * Set by setDeviceUID; this is a different field from the private deviceUID cache that
     * getDeviceUID returns.
     */
    public static String savedDeviceUID = "";
    public static String versionName = "";
    public static int versionCode = 0;

    public static final float ALPHA_100_PERCENT = 1.0f;
    public static final float ALPHA_30_PERCENT = 0.3f;

    public static final int MAX_PUSH_MARKET_DEPTH = 15;

    public static final int CURRENT_DETAILS_ACTIVITY_FRAGMENT_DETAILS = 0;
    public static final int CURRENT_DETAILS_ACTIVITY_FRAGMENT_MARKET_DEPTH = 1;

    public static boolean FIRST_APP_START = false;
    public static final String[] INITIAL_WATCHLIST_SYMBOLS_ID = {"tts-75667213", "tts-123667374", "tts-132500860", "tts-153715922", "tts-97086088"};

    private static String deviceUID = "";
    /**
     * -1 means not yet measured; getDeviceScreenWidth replaces it with the real width.
     */
    private static int deviceScreenWidth = -1;
    public static final String SYMBOLS_IDS_IN_STRING_DELIMITER = ";";
    /**
     * Alpha on a 0–255 scale: 255 is fully opaque and 153 is 0.6 × 255.
     */
    public static final int VISIBILITY_OF_100_PERCENT = 255;
    public static final int VISIBILITY_OF_60_PERCENT = 153;

    public static final String ACTION_KEY = "action";
    public static final String ACTION_VALUE = "login";
    public static final String USERNAME_KEY = "username";
    public static final String PASSWORD_KEY = "password";

    public static final String TOKEN_DURATION_KEY = "tokenDuration";
    public static final String TOKEN_DURATION_VALUE = "1";
    public static final String X_BR_AID_PARAM_VALUE = "YOUR_APP_ID";
    public static final String SOURCE_PARAM_VALUE = "news_page";
    public static final int CONFIGURATION_FETCH_DELAY = 10000;

    public static final String LIMIT = "Limit";
    public static final String ANONYMOUS_USERNAME_VALUE = "YOUR_ANONYMOUS_USERNAME";
    public static final String ANONYMOUS_PASSWORD_VALUE = "YOUR_ANONYMOUS_PASSWORD";

    /**
     * Measures the default display once and caches the pixel width; because the check is <= 0, a
     * zero reading is not treated as cached and is measured again on the next call.
     */
    public static int getDeviceScreenWidth(Context context) {
        if (deviceScreenWidth <= 0) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final DisplayMetrics outMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(outMetrics);
            deviceScreenWidth = outMetrics.widthPixels;
        }

        return deviceScreenWidth;
    }

    /**
     * Missing keys read as empty strings, so true means at least one of the two tokens was stored
     * with a non-empty value.
     */
    public static boolean hasAnyToken(Context mContext) {
        SharedPreferences pref = mContext.getSharedPreferences("com.sollaro.android.crypto", 0); // 0 - for private mode
        String anonymousToken = pref.getString("anonymous_user_token", "");
        String token = pref.getString("user_token", "");
        if (!token.isEmpty() || !anonymousToken.isEmpty())
            return true;
        else
            return false;
    }

    public static boolean hasUserToken(Context mContext) {
        SharedPreferences pref = mContext.getSharedPreferences("com.sollaro.android.crypto", 0); // 0 - for private mode
        String token = pref.getString("user_token", "");
        if (!token.isEmpty())
            return true;
        else
            return false;
    }

    /**
     * Stores an empty string instead of removing the key; the readers treat empty and missing
     * alike, so getRequestToken then falls back to the anonymous token.
     */
    public static void deleteUserToken(Context mContext) {
        SharedPreferences pref = mContext.getSharedPreferences("com.sollaro.android.crypto", 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("user_token", "");
        editor.apply();
    }

    public static void setRequestToken(String token, Context mContext, boolean isAnonymous) {
        SharedPreferences pref = mContext.getSharedPreferences("com.sollaro.android.crypto", 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();
        if (isAnonymous) {
            editor.putString("anonymous_user_token", token);
            // Dropping the user token makes getRequestToken return the new anonymous token, since
            // it checks the user token first.
            editor.remove("user_token");
            editor.apply();
        } else {
            // The anonymous token is left in place, so it becomes the fallback again if the user
            // token is later deleted.
            editor.putString("user_token", token);
            editor.apply();
        }
    }

    /**
     * Returns the user token when non-empty, else the anonymous token, else an empty string when
     * neither is stored.
     */
    public static String getRequestToken(Context mContext) {
        SharedPreferences pref = mContext.getSharedPreferences("com.sollaro.android.crypto", 0); // 0 - for private mode
        String userToken = pref.getString("user_token", "");

        if (!userToken.equals(""))
            return userToken;
        else
            return pref.getString("anonymous_user_token", "");
    }

    public static void setDeviceUID(String token, Context mContext) {
        savedDeviceUID = token;

        SharedPreferences pref = mContext.getSharedPreferences("com.sollaro.android.crypto", 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("deviceUIDKey", token);
        // commit writes synchronously, so the value is on disk before this method returns.
        editor.commit();
    }

    public static String getDeviceUID(Context mContext) {
        // Reads preferences again while the cache is empty, so a UID saved later is picked up;
        // once it is non-empty the cached value is returned without reading preferences.
        if (deviceUID == null || deviceUID.isEmpty()) {
            SharedPreferences pref = mContext.getSharedPreferences("com.sollaro.android.crypto", 0); // 0 - for private mode
            deviceUID = pref.getString("deviceUIDKey", "");
        }

        return deviceUID;
    }

    public static void setLanguage(String language, Context mContext) {
        SharedPreferences pref = mContext.getSharedPreferences("com.sollaro.android.crypto", 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("languageKey", language);
        editor.commit();
    }

    public static String getLanguage(Context mContext) {
        SharedPreferences pref = mContext.getSharedPreferences("com.sollaro.android.crypto", 0); // 0 - for private mode
        return pref.getString("languageKey", "");
    }

    public static void setUserAgent(String userAgent, Context mContext) {
        SharedPreferences pref = mContext.getSharedPreferences("com.sollaro.android.crypto", 0); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("userAgentKey", userAgent);
        editor.commit();
    }

    public static String getUserAgent(Context mContext) {
        SharedPreferences pref = mContext.getSharedPreferences("com.sollaro.android.crypto", 0); // 0 - for private mode
        return pref.getString("userAgentKey", "");
    }

    /**
     * Reads the installed package's info once per field; any exception leaves both fields at their
     * previous values.
     */
    public static void buildVersionNameAndCode(Context mContext) {
        try {
            versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }

    }

}
