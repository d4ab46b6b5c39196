/*
 * Contract for a push consumer exposing its field mask, bar mode, subscriptions and receiving
 * Handler.
 */
package com.sollaro.android.crypto.push;

import android.os.Handler;

import java.util.ArrayList;

public interface IPushServiceConsumer {

    public int getFidMask();

    public boolean getBarMode();

    public ArrayList<String> getSubscriptionList();

    public Handler getHandler();

}
