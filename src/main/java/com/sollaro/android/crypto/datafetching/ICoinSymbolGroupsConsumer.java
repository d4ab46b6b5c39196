package com.sollaro.android.crypto.datafetching;

/**
 * Interface definition for callbacks to be invoked from fetchers.
 */
public interface ICoinSymbolGroupsConsumer {
	/**
	 * Called when data have been fetched.
	 */
	public void coinSymbolGroupsFetched();
}
