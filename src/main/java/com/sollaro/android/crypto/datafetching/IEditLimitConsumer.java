package com.sollaro.android.crypto.datafetching;

/**
 * Interface for getting edit result
 */
public interface IEditLimitConsumer {

    /**
     * Called when data have beeen fetched from server
     *
     */
    public void editLimitsResult(String editLimitsResult);
}
