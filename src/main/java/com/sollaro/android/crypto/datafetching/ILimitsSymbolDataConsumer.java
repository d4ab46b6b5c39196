package com.sollaro.android.crypto.datafetching;

import com.sollaro.android.crypto.model.Symbol;

import java.util.ArrayList;

/**
 * Interface definition for callbacks provided by Volley
 */
public interface ILimitsSymbolDataConsumer {
    /**
     * Called when data have been fetched.
     */
    public void limitsSymbolAreFetched(ArrayList<Symbol> limitsSymbolArrayList);
}
