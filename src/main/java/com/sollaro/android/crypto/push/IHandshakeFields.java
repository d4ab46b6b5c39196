package com.sollaro.android.crypto.push;

/**
 * Handshake field constants
 */
public interface IHandshakeFields {

    /**
     * Keys used in the "sollaro" ext map sent with each handshake.
     */
    public static final String TIME_ZONE = "TimeZone";
    public static final String AUTH_TOKEN = "AuthToken";
    public static final String SYMBOL_FIDS = "SymbolFIDs";
    public static final String FIDS = "FIDs";
}
