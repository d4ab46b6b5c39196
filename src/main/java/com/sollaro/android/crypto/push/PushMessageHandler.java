/*
 * Handler that receives each message and does nothing with it.
 */
package com.sollaro.android.crypto.push;

import android.os.Handler;
import android.os.Message;

public class PushMessageHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
    }
}
