/*
 * Exchanges a Google or Facebook login token for the app's request key with a GET to the auth
 * server, then loads the user's profile. thirdPartyLogin builds the URL, starts a Firebase HTTP
 * metric and queues a Volley StringRequest. parseNetworkResponse accepts a reply only when the
 * response-source header contains "200" and Util.checkResultErrorNumber passes. onResponse then
 * runs parseToken, which writes the key into keyResult and AppConstants. A non-empty key registers
 * the messaging token, saves the third-party user and type, and starts a UserDataFetcher that
 * reports to the consumer.
 */
package com.sollaro.android.crypto.datafetching;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.firebasemessaging.serviceregistration.InstanceIDTokenService;
import com.sollaro.android.crypto.model.User;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.util.GlobalSettings;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ThirdPartyLogin {

    /**
     * Values accepted for thirdPartyType; any other value leaves the request URL empty.
     */
    public static final int GOOGLE = 1;
    public static final int FACEBOOK = 2;

    /**
     * Set by parseToken and read in onResponse; empty means the server returned no usable key.
     */
    private String keyResult = "";
    private Context context;
    /**
     * Never reset in this class, so only the first successful response on an instance saves the
     * login and fetches user data.
     */
    protected boolean responseNotified = false;
    private String thirdPartyToken;

    public ThirdPartyLogin(String thirdPartyToken, Context context) {
        this.thirdPartyToken = thirdPartyToken;
        this.context = context;
    }

    public synchronized void thirdPartyLogin(IUserDataConsumer consumer, int thirdPartyType) {

        String requestUrl;
        // FACEBOOK is checked first and GOOGLE then overrides, so for type 3 both tests fail and
        // requestUrl stays "".
        requestUrl = thirdPartyType == FACEBOOK ? context.getString(R.string.auth_server)+context.getString(R.string.fb_login)+thirdPartyToken : "";
        requestUrl = thirdPartyType == GOOGLE ? context.getString(R.string.auth_server)+context.getString(R.string.google_login)+thirdPartyToken : requestUrl;

        final HttpMetric metric =
                FirebasePerformance.getInstance().newHttpMetric(requestUrl, FirebasePerformance.HttpMethod.GET);
        metric.start();


        StringRequest stringRequest = new StringRequest(Request.Method.GET, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The metric is stopped only on success; the error listener leaves it
                        // running.
                        metric.stop();

                        // Parsing runs before the responseNotified check, so a response that is
                        // later ignored still overwrites the stored request token.
                        parseToken(response);

                        if(responseNotified) return;
                        responseNotified = true;

                        // With an empty key nothing further happens and the consumer is never
                        // called.
                        if(!keyResult.isEmpty()) {

                            // These steps run only after the key has been stored, and the user
                            // data fetch comes last.
                            InstanceIDTokenService.sendRegistrationToServer(context);
                            Util.saveThirdPartyUser(context);
                            Util.saveThirdPartyType(context,thirdPartyType);
                            new UserDataFetcher(context).fetchUserData(consumer);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no response arrived (e.g. no connection or timeout)
                Log.e("Exception", "UserDataFetcher No data fetched "
                        + (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "") + error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Each request gets the shared standard headers, which are also logged for
                // debugging.
                Map<String, String> headers = StandardRequestHeader.getHeaderMap(false, context);
                Util.debugHeaderMap(headers, "request_header", "User data fetcher");
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Util.debugHeaderMap(response.headers, "response_header", "User data fetcher");

                // If decoding fails, s stays empty and the checks below treat it as the body.
                String s = "";
                try {
                    s = new String(response.data, "utf-8");
                } catch (Exception ignored) { };
                boolean noError = Util.checkResultErrorNumber(s);
                // A response without this header always ends as an error, which the error listener
                // only logs.
                if(response.headers.containsKey("X-Android-Response-Source")) {
                    if (response.headers.get("X-Android-Response-Source").contains("200")
                            && noError) {

                        // The cache entry is empty; caching is also switched off for this request.
                        return Response.success(s, new Cache.Entry());
                    }
                }
                return Response.error(new VolleyError(response));
            }
        };

        // The URL length stands in for the payload size, since a GET sends no body.
        metric.setRequestPayloadSize(requestUrl.length());

        stringRequest.setShouldCache(false);
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest, "User data fetcher");
    }

    private void parseToken(String responseData){
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setValidating(false);
            SAXParser sp = spf.newSAXParser();

            DefaultHandler handler = new DefaultHandler() {

                @Override
                public void startElement(String uri, String localName, String qName,
                                         Attributes attributes) throws SAXException {

                    // Names are matched without regard to case, and elements are handled in
                    // document order.
                    if (localName.equalsIgnoreCase("Security")) {
                        keyResult = attributes.getValue("Key");
                        AppConstants.setRequestToken(attributes.getValue("Key"), context, false);
                    }

                    // A ResultError element clears both copies of the key, so a ResultError that
                    // follows Security wins.
                    if (localName.equalsIgnoreCase("ResultError")) {
                        AppConstants.setRequestToken("", context, false);
                        keyResult = "";
                    }
                }
            };

            InputStream inputStream = new ByteArrayInputStream(responseData.getBytes(StandardCharsets.UTF_8.name()));

            sp.parse(inputStream, handler);

        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " parseToken  " + e.toString());
            // A parse failure empties keyResult, but a token already passed to AppConstants stays
            // stored.
            keyResult = "";
        }
    }

    /**
     * Consumer that only publishes the fetched user as the app's current user.
     */
    class UserDataConsumer implements IUserDataConsumer{

        @Override
        public void userDataFetched(User user) {
            GlobalSettings.setCurrentUser(user);
        }
    }
}
