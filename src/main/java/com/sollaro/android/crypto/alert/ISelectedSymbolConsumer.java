package com.sollaro.android.crypto.alert;

import com.sollaro.android.crypto.model.Coin;

/**
 * Interface definition for the callback invoked when a coin is picked in the alert symbol picker.
 */
public interface ISelectedSymbolConsumer {
    void selectedSymbol(Coin coin);
}
