/*
 * Callback contract for code that takes one push message packed as an Android Bundle.
 */
package com.sollaro.android.crypto.push;

import android.os.Bundle;

public interface IPushMessageHandler {

    public void handleBundlePushMessage(Bundle msg);
}
