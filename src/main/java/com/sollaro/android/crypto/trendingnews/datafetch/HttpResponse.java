/*
 * Carries the result of one HTTP request: the body stream, a status and a cache status.
 * TrendingHttpDataServer fills status with the HTTP response code, or -1 when no code was
 * obtained. Callers therefore compare it with HttpURLConnection codes, not with the ERROR or OK
 * constants here.
 */
package com.sollaro.android.crypto.trendingnews.datafetch;

import java.io.InputStream;

public class HttpResponse {

    public static int CACHE_STATUS_UNDEFINED = -1;
    public static int CACHE_STATUS_FROM_CACHE = 0;

    public static int ERROR = -1;
    public static int FROM_CACHE = 0;
    public static int FROM_SERVER = 1;
    public static int IO_ERROR = -2;
    public static int OK = 2;

    private InputStream content;
    private int status;
    private int cacheStatus;
    private final int serverStatusCode;

    /**
     * Sets both cacheStatus and serverStatusCode to 0.
     */
    public HttpResponse(InputStream content, int status) {
        this(content, status, 0, 0, "");
    }

    public HttpResponse(InputStream content, int status, int cacheStatus, int serverStatusCode) {
        this(content, status, cacheStatus, serverStatusCode, "");
    }

    public HttpResponse(InputStream content, int status, int cacheStatus, int serverStatusCode, String lastModifiedDate) {
        this.content = content;
        this.status = status;
        this.cacheStatus = cacheStatus;
        this.serverStatusCode = serverStatusCode;
    }

    public InputStream getContent() {
        return content;
    }

    public int getStatus() {
        return status;
    }

    public int getCacheStatus() {
        return cacheStatus;
    }
}
