/*
 * Turns a connectivity broadcast into an online or offline state by checking whether the Wi-Fi or
 * the mobile network is connected. It then shows the given notification view when offline and
 * hides it when online, recording each connect in the shared static previousConnected.
 */
package com.sollaro.android.crypto.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

public class NetworkChangeReceiver extends BroadcastReceiver
{
    private View noConnectionNotificationView;
    /**
     * Starts null, and this class only ever sets it to true, on a connected broadcast.
     */
    public static Boolean previousConnected = null;


    public NetworkChangeReceiver()
    {
    }
    /**
     * Without this view, as with the no-argument constructor, a broadcast only updates
     * previousConnected.
     */
    public NetworkChangeReceiver(View noConnectionNotificationView)
    {
        this.noConnectionNotificationView = noConnectionNotificationView;
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        boolean connected;

        try
        {
            // Any failure here, such as getNetworkInfo giving null for an unsupported network
            // type, falls into the catch and counts as offline.
            ConnectivityManager cm = (ConnectivityManager) context .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            connected = wifiNetwork.isConnected() || mobileNetwork.isConnected();
        }
        catch (Exception e)
        {
            connected = false;
        }

        if (connected)
        {
            // INVISIBLE hides the banner but keeps its layout space.
            if(noConnectionNotificationView != null)
                noConnectionNotificationView.setVisibility(View.INVISIBLE);

            previousConnected = true;
        }
        else
        {
            if(noConnectionNotificationView != null)
                noConnectionNotificationView.setVisibility(View.VISIBLE);
        }
    }
}
