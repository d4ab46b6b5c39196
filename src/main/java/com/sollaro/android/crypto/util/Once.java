/*
 * Runs start-up setup in a fixed order: the HTTP response cache first, then the device id,
 * language, User-Agent and version values stored through AppConstants, then the formatters and the
 * data configuration, and the first-start check last.
 */
package com.sollaro.android.crypto.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.HttpResponseCache;
import android.provider.Settings;

import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;

import java.io.File;

public class Once {

    public static void doItOnce(Context context) {
        initHttpResponseCache(context);



        AppConstants.setDeviceUID(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), context);
        AppConstants.setLanguage(Util.getLocale().getLanguage(), context);
        AppConstants.setUserAgent(Util.buildUserAgent(context), context);
        AppConstants.buildVersionNameAndCode(context);
        Formatters.setFormatters(context);

        DataConfiguration.getInstance(context);

        checkIfIsFirstInstallation(context);

    }

    public static void initHttpResponseCache(Context context) {
        File httpCacheDir = new File(context.getCacheDir(),"http_cache");
        try {
            // 50 * 1024 * 1024 is 52,428,800 bytes. If the install fails, the error is logged and
            // the app runs without a response cache.
            long httpCacheSize = 50 * 1024 * 1024; // 50 MiB
            HttpResponseCache.install(httpCacheDir, httpCacheSize);
        } catch (Exception e) {

            TTLog.e("Exception"," Once initHttpResponseCache  3 "+e.toString());

        }
    }

    /**
     * Reads before it writes: FIRST_APP_START is true only while the key is absent. The marker
     * written afterwards makes every later check report false, including a second doItOnce call in
     * the same process. Only the key's presence matters, not its value.
     */
    private static void checkIfIsFirstInstallation(Context context){
        SharedPreferences prefs = context.getSharedPreferences(
                SharedPreferencesKeys.SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        AppConstants.FIRST_APP_START = !prefs.contains(SharedPreferencesKeys.FIRST_APP_START);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SharedPreferencesKeys.FIRST_APP_START,"foo");
        editor.commit();
    }

}
