package com.sollaro.android.crypto.datafetching;

/**
 * Interface definition for callbacks provided by Voley.
 */
public interface IDeleteLimitsConsumer {
    /**
     * Called when data have been fetched from server.
     *
     * @param parsingResult
     *            data fetched from server.
     */
    public void processingResult(String parsingResult);
}
