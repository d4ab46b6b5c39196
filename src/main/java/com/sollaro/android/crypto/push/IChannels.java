/*
 * Path constants: two channel prefixes for news sources and symbols, and three service channels
 * that the market data listener drops or treats as a disconnect.
 */
package com.sollaro.android.crypto.push;

/**
 * Channel constants
 */
public interface IChannels {

    public static final String TT_NEWS_SOURCES = "/sollaro/news/sources/";

    public static final String TT_SYMBOLS = "/sollaro/symbols/";

    public static final String HEARTBEAT = "/service/heartbeat";

    public static final String DISCONNECT = "/service/disconnect";

    public static final String PADDING = "/service/padding";
}
