package com.sollaro.android.crypto.datafetching;

import com.sollaro.android.crypto.model.Limit;
import com.sollaro.android.crypto.model.Symbol;

import java.util.ArrayList;

/**
 * Interface definition for callbacks provided by Volley
 */
public interface ILimitsDataConsumer {
    /**
     * Called when data have been fetched.
     */
    public void limitsFetched(ArrayList<Limit> limitsList, ArrayList<Symbol> symbolsList);
}
