/*
 * Keeps the current push token in a static field and reports it to the data server by a GET whose
 * URL embeds the token. onNewToken stores a fresh token and calls sendRegistrationToServer. That
 * method can also be called directly, and then falls back to asking FirebaseInstanceId for the
 * token. callServer enqueues the request on the shared Volley queue, and previousCalledURL, shared
 * with its error listener, suppresses repeat sends of the same URL.
 */
package com.sollaro.android.crypto.firebasemessaging.serviceregistration;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.datafetching.StandardRequestHeader;
import com.sollaro.android.crypto.datafetching.VolleySingleton;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.util.Map;

public class InstanceIDTokenService extends FirebaseMessagingService {

    /**
     * The last URL sent, shared across the process, so the same token is reported only once unless
     * that request fails. It is set before the request completes.
     */
    private static String previousCalledURL = "";
    /**
     * Empty means no token is known yet; null is normalized to empty before use.
     */
    public static String FIREBASE_INSTANCE_ID_TOKEN = "";

    /**
     * Called when a new token is generated; stores it and sends it to the server.
     */
    @Override
    public void onNewToken(String myToken) {
        FIREBASE_INSTANCE_ID_TOKEN = myToken;

        sendRegistrationToServer(getApplicationContext());
    }


    public static void sendRegistrationToServer(Context context) {
        if (FIREBASE_INSTANCE_ID_TOKEN == null)
            FIREBASE_INSTANCE_ID_TOKEN = "";

        if (FIREBASE_INSTANCE_ID_TOKEN.isEmpty()) {
            // getToken may return null while no token has been generated, which leaves the field
            // empty so nothing is sent.
            FIREBASE_INSTANCE_ID_TOKEN = FirebaseInstanceId.getInstance().getToken();
            if (FIREBASE_INSTANCE_ID_TOKEN == null)
                FIREBASE_INSTANCE_ID_TOKEN = "";
        }

        if (!FIREBASE_INSTANCE_ID_TOKEN.isEmpty()) {
            TTLog.d("firebase", "token available");
            // The URL is the data_server string followed by the send_google_token_to_server
            // template, with __TOKEN_HOLDER__ replaced by the token.
            final String urlSendToken = context.getString(com.sollaro.android.crypto.R.string.data_server)
                    + context.getString(R.string.send_google_token_to_server)
                    .replace("__TOKEN_HOLDER__", FIREBASE_INSTANCE_ID_TOKEN);
            // Comparing the whole URL means a changed token, or a URL cleared by a failed send, is
            // sent again, while a repeat call with the same token is skipped.
            if (!previousCalledURL.equals(urlSendToken))
                callServer(urlSendToken, context);
            previousCalledURL = urlSendToken;
        }
    }

    /**
     * A GET with no use for the response body. Failures are logged and clear the sent URL so a
     * later call sends it again.
     */
    private static void callServer(final String urlSendToken, final Context context) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                urlSendToken,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String string) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        TTLog.e("Exception", "ChartDataFetcher No data fetched " + volleyError.toString());
                        // Clearing only when the failed URL is still the stored one keeps a
                        // failure of an older token's request from forcing a resend of a newer
                        // URL.
                        if (urlSendToken.equals(previousCalledURL))
                            previousCalledURL = "";
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String,String> headerParams  = StandardRequestHeader.getHeaderMap(false, context);

                Util.debugHeaderMap(headerParams,
                        "request_header", "list data fetcher");

                return headerParams;
            }
        };
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest, "Firebase token");
    }

}
