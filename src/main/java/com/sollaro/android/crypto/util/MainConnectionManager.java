/*
 * Answers connectivity questions through ConnectivityManager and keeps shared static state: the
 * last detected connection type, plus a real-time data setting and its request flag.
 */
package com.sollaro.android.crypto.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MainConnectionManager {

    public static int CURRENT_CONNECION_TYPE;

    /**
     * Returns the active network's type constant and also stores it in CURRENT_CONNECION_TYPE. It
     * stores -1 when there is no active network or background data is off.
     */
    public static int getConnectionType(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo != null && cm.getBackgroundDataSetting()) {
            CURRENT_CONNECION_TYPE = networkInfo.getType();
        } else {
            CURRENT_CONNECION_TYPE = -1;
        }

        return CURRENT_CONNECION_TYPE;
    }

    /**
     * A null context or a missing service gives false; a network that is still connecting already
     * counts as online.
     */
    public static boolean isOnline(final Context context) {

        if(context == null) return false;

        final ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager == null) return false;

        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        }

        return false;
    }

    /**
     * Starts at -3 and changes only through setRealTimeData, which stores any value without
     * checks.
     */
    private static int realTimeData  = -3;

    public static void setRealTimeData(int realTimeData) {
        MainConnectionManager.realTimeData = realTimeData;
    }

    public static int getRealTimeData(){
        return realTimeData;
    }

    public static boolean realTimeQuotesRequested = false;


}
