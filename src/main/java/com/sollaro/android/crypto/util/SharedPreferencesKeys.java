/*
 * Collects preference file names and the key strings stored in them: login and device data, widget
 * slots and settings, and cached coin profile data. The values are what sits on disk, so changing
 * one makes data already saved under the old string unreachable. A constant can be renamed, but
 * its value must stay.
 */
package com.sollaro.android.crypto.util;

public class SharedPreferencesKeys {

    /**
     * The main preferences file, opened in private mode by GlobalSettings for the stored email and
     * by Once for the first-start marker.
     */
    public final static String SHARED_PREFERENCES_NAME = "com.sollaro.android.crypto";
    public final static String USER_TOKEN_KEY = "user_token";
    public final static String ANONYMOUS_TOKEN_KEY = "anonymous_user_token";
    public final static String LOGIN_KEY = "loginKey";
    public final static String DEVICE_UID_KEY = "deviceUIDKey";
    public final static String LANGUAGE_KEY = "languageKey";
    public final static String USER_AGENT_KEY = "userAgentKey";

    /**
     * Once tests only whether this key exists, so the stored value is never read.
     */
    public static final String FIRST_APP_START = "FIRST_APP_START";
    public static final String PUSH_MODE = "pushMode";

    //WidgetSharedPreferences
    public final static String SHARED_PREFERANCES_FOR_WIDGET_DATA = "WidgetSharedPreferences";
    public final static String CURRENT_WATCHLIST = "current_crypto_watchlist";
    public static final String WATCHLIST_VERSION_DIALOG_KEY = "WATCHLIST_VERSION_DIALOG_KEY";
    public static final String WIDGET_UPDATE_INTERVAL = "WIDGET_UPDATE_INTERVAL";
    public static final String WIDGET_UPDATE_INTERVAL_ACTION = "WIDGET_UPDATE_INTERVAL_ACTION";
    public static final String WIDGET_UPDATE_COUNTER = "WIDGET_UPDATE_COUNTER";
    public final static String WIDGET_CURRENT_WATCHLIST = "WIDGET_CURRENT_WATCHLIST";
    public static final String WIDGET_UPDATE_INTERVAL_KEY = "WIDGET_UPDATE_INTERVAL_KEY";
    public static final String WIDGET_STORE_SYMBOL_KEY = "WIDGET_STORE_SYMBOL_KEY";
    public static final String WIDGET_SYMBOL_DATA = "WIDGET_SYMBOL_DATA";
    public static final String WIDGET_THIRD_SYMBOL = "WIDGET_THIRD_SYMBOL";

    /**
     * Each of the three widget slots has the same four keys: name, exchange name, last value and
     * change percent.
     */
    public static final String WIDGET_FIRST_SYMBOL_NAME = "WIDGET_FIRST_SYMBOL_NAME";
    /**
     * The value ends with a space, as do the other two slots' exchange-name keys. Always take the
     * key from this constant, because a retyped string without the space names a different entry.
     */
    public static final String WIDGET_FIRST_SYMBOL_STOCK_EXCHANGE_NAME = "WIDGET_FIRST_SYMBOL_STOCK_EXCHANGE_NAME ";
    public static final String WIDGET_FIRST_SYMBOL_LAST = "WIDGET_FIRST_SYMBOL_LAST";
    public static final String WIDGET_FIRST_SYMBOL_CHANGE_PERCENT = "WIDGET_FIRST_SYMBOL_CHANGE_PERCENT";

    public static final String WIDGET_SECOND_SYMBOL_NAME = "WIDGET_SECOND_SYMBOL_NAME";
    public static final String WIDGET_SECOND_SYMBOL_STOCK_EXCHANGE_NAME = "WIDGET_SECOND_SYMBOL_STOCK_EXCHANGE_NAME ";
    public static final String WIDGET_SECOND_SYMBOL_LAST = "WIDGET_SECOND_SYMBOL_LAST";
    public static final String WIDGET_SECOND_SYMBOL_CHANGE_PERCENT = "WIDGET_SECOND_SYMBOL_CHANGE_PERCENT";

    public static final String WIDGET_THIRD_SYMBOL_NAME = "WIDGET_THIRD_SYMBOL_NAME";
    public static final String WIDGET_THIRD_SYMBOL_STOCK_EXCHANGE_NAME = "WIDGET_THIRD_SYMBOL_STOCK_EXCHANGE_NAME ";
    public static final String WIDGET_THIRD_SYMBOL_LAST = "WIDGET_THIRD_SYMBOL_LAST";
    public static final String WIDGET_THIRD_SYMBOL_CHANGE_PERCENT = "WIDGET_THIRD_SYMBOL_CHANGE_PERCENT";

    public static final String WIDGET_MAX_WIDTH = "WIDGET_MAX_WIDTH";
    public static final String WIDGET_MAX_HEIGHT = "WIDGET_MAX_HEIGHT";
    public final static String USER_WIDGET_WATCHLIST_ID = "USER_WIDGET_WATCHLIST_ID";

    //Cached Profile Response
    public static final String CACHED_COINS_PROFILE = "CACHED_COINS_PROFILE";
    public static final String CACHED_COINS_PROFILE_TIME = "CACHED_COINS_PROFILE_TIME";
    public final static String CURRENT_DETAILS_SYMBOL_ID =  "CURRENT_DETAILS_SYMBOL_ID";
    public static final String FIRST_COIN_NAME = "FIRST_COIN_NAME";
    public static final String SECOND_COIN_NAME = "SECOND_COIN_NAME";

    public static final String THIRD_PARTY_USER = "third_party_user";
    public static final String THIRD_PARTY_TYPE = "third_party_type";
}
