package com.sollaro.android.crypto.datafetching;

/**
 * Interface definition for callbacks that notify the caller when data were fetched.
 */
public interface ICryptoPairsConsumer {
    /**
     * Called when data have been fetched.
     */
    public void dataFetched(boolean isDataChange);
}
