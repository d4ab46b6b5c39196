package com.sollaro.android.crypto.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sollaro.android.crypto.datafetching.PushAuthTokenFetcher;
import com.sollaro.android.crypto.util.MainConnectionManager;

/**
 * Stores push service settings and running status
 */
public class PushSettings {
    /**
     * Monitor that PushStoppingService holds while stopping. PushManagerService tasks enter it
     * before they try to start.
     */
    public static Object pushSemaphore = new Object();
    public static boolean showPushIcon = false;
    public static boolean pushKillRequested = false;
    public static String pushAuthToken = "";
    // Currently active push mode
    private static PushMode currentPushMode = PushMode.ALWAYS;
    private static boolean pushStarted = false;

    /**
     * Returns the current message push mode
     *
     * @param context Application context
     * @return Currently active push mode
     */
    public static PushMode getCurrentPushMode(Context context) {
        if (currentPushMode == null) {
            initCurrentPushMode(context);
        }
        return currentPushMode;
    }

    /**
     * Reads the push mode from the shared preferences
     *
     * @param context application context
     */
    public static void initCurrentPushMode(Context context) {
        SharedPreferences sp = context.getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
        int tempPushMode = sp.getInt("pushMode", 0);
        // Stored 1 maps to DISABLE and 2 maps to ONLYWIFI; 0 or any other value gives ALWAYS.
        // These match the ordinals written by setCurrentPushMode.
        currentPushMode = tempPushMode == 1 ? PushMode.DISABLE : tempPushMode == 2 ? PushMode.ONLYWIFI : PushMode.ALWAYS;
    }

    /**
     * Stores a push mode in the shared preferences
     *
     * @param currentPushMode Push mode to store
     * @param context         application context
     */
    public static void setCurrentPushMode(PushMode currentPushMode, Context context) {
        // Choosing DISABLE, or ONLYWIFI while the connection type is 0, stops a running push
        // before the new mode is saved.
        if (currentPushMode == PushMode.DISABLE || (currentPushMode == PushMode.ONLYWIFI && MainConnectionManager.getConnectionType(context) == 0)) {
            if (pushStarted)
                context.startService(new Intent(context, PushStoppingService.class));
        }

        PushSettings.currentPushMode = currentPushMode;

        SharedPreferences sp = context.getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("pushMode", PushSettings.currentPushMode.ordinal());
        editor.apply();
    }

    public static boolean pushEnabled() {
        return currentPushMode != PushMode.DISABLE;
    }

    public static boolean pushStarted() {
        return pushStarted;
    }

    public static void setPushStarted(boolean pushStarted) {
        PushSettings.pushStarted = pushStarted;
    }

    public static void retrievePushAuthenticationToken(Context context) {
        PushAuthTokenFetcher pushAuthTokenFetcher = new PushAuthTokenFetcher();
        pushAuthToken = pushAuthTokenFetcher.getPushToken(context);
    }

    public static void stopPush(Context context) {
        context.startService(new Intent(context, PushStoppingService.class));
    }

    // Available PUSH modes
    public enum PushMode {ALWAYS, DISABLE, ONLYWIFI}
}
