package com.sollaro.android.crypto.datafetching;

import android.content.Context;

import com.sollaro.android.crypto.util.AppConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * class that prepares http request header for each specific request
 */
public class StandardRequestHeader {

    /**
     * Prepare header map with specific "key,value" pairs
     *
     * @param useCache indicate to use cache if provided by a caching header
     * @param context need to provide user/device specific info
     *
     * @return prepared Request header map
     */
    public static Map<String, String> getHeaderMap(boolean useCache, Context context) {
        // A fresh map is built on every call, so callers can change it without affecting other
        // requests. TimeZone is always GMT and ForceTokenExpiration always "1".
        Map<String, String> headerMap = new HashMap<>();
        //adding header with DeviceUID
        headerMap.put("DeviceUid", AppConstants.getDeviceUID(context));
        //adding header with Language
        headerMap.put("Lang", AppConstants.getLanguage(context));
        //adding header with TimeZone
        headerMap.put("TimeZone", "GMT");
        //adding header with User-Agent
        headerMap.put("User-Agent", AppConstants.getUserAgent(context));
        //adding header with UserToken
        headerMap.put("UserToken", AppConstants.getRequestToken(context));
        //adding header with ForceTokenExpiration
        headerMap.put("ForceTokenExpiration", "1");

        // useCache only picks the Cache-Control value; all other headers are the same either way.
        if (useCache) {
            //header with Cache-Control
            headerMap.put("Cache-Control", "public, max-age=86400");
        } else {
            //header with Cache-Control
            headerMap.put("Cache-Control", "no-cache");
        }
        return headerMap;
    }

}
