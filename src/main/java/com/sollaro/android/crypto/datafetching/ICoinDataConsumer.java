/*
 * Single-method callback interface whose coinsFetched call passes one boolean flag to the
 * implementer.
 */
package com.sollaro.android.crypto.datafetching;

public interface ICoinDataConsumer 
{
	void coinsFetched(boolean allCoinsFetched);
}
