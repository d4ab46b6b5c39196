package com.sollaro.android.crypto.datafetching;

/**
 * Interface for showing error number when an error occurs during setting new limits
 */
public interface ILimitsErrorNumberConsumer {
	 /**
     * Called when data have beeen fetched from server 
     * 
     * @param errorNumber
     * 			error number returned from server
     * 
     */
	public void showErrorNumber(String errorNumber);
}
