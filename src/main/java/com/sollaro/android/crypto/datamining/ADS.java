/*
 * Builds the endpoint URL from resources by replacing three placeholders: the URL-encoded type,
 * the URL-encoded value and the start time. It then queues a tagged, uncached GET with the
 * standard headers on the shared Volley queue; the empty response listener discards the answer.
 */
package com.sollaro.android.crypto.datamining;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.datafetching.StandardRequestHeader;
import com.sollaro.android.crypto.datafetching.VolleySingleton;
import com.sollaro.android.crypto.util.TTLog;

import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends usage actions to the data-mining endpoint. The request runs on Volley's threads, the
 * answer is ignored, and nothing is thrown back to the caller.
 */
public class ADS {

    public static void send(final Context context, Action action) {
        try {
            String url = context.getString(R.string.data_server) + context.getString(R.string.ads_url);
            url = url.replace("__TYPE_HOLDER__", URLEncoder.encode(action.type, "UTF-8"));
            // A null value is sent as an empty parameter, since URLEncoder.encode would throw on
            // null.
            url = url.replace("__VALUE_HOLDER__", URLEncoder.encode(action.value == null ? "" : action.value, "UTF-8"));
            // The start time is a long inserted as plain decimal digits, which need no encoding.
            url = url.replace("__START_HOLDER__", String.valueOf(action.start));

            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed request is only logged; no retry follows.
                    TTLog.e("Exception", "ADS send failed " + error.toString());
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return StandardRequestHeader.getHeaderMap(false, context);
                }
            };
            // Each report goes to the server and is never answered from Volley's cache.
            request.setShouldCache(false);
            VolleySingleton.getInstance(context).addToRequestQueue(request, "ADS");
        } catch (Exception e) {
            // Catches encoding and resource failures, so a report can never break the screen that
            // sent it.
            TTLog.e("Exception", "ADS send " + e.toString());
        }
    }
}
