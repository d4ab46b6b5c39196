/*
 * Loads the current user's profile from the data server and hands it to a consumer. fetchUserData
 * queues a Volley GET whose parseNetworkResponse first checks for an expired token and calls the
 * inherited tokenExpired. Otherwise it accepts the body only with a "200" response source and a
 * passing error-number check. onResponse parses the User element into the user field and passes it
 * to the consumer, which happens once per instance because responseNotified is never reset. Errors
 * are only logged, so the consumer hears nothing on failure.
 */
package com.sollaro.android.crypto.datafetching;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.model.User;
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

public class UserDataFetcher extends DataFetcher{

    private Context context;
    protected boolean responseNotified = false;
    /**
     * Holds the last parsed user; it stays null, or keeps an earlier value, when the response has
     * no User element, and that value is still passed to the consumer.
     */
    private User user;

    public UserDataFetcher(Context context) {
        this.context = context;
    }

    public synchronized void fetchUserData(IUserDataConsumer consumer) {

        String url = context.getResources().getString(R.string.data_server)
                   + context.getResources().getString(R.string.get_user_profile);


        final HttpMetric metric =
                FirebasePerformance.getInstance().newHttpMetric(url, FirebasePerformance.HttpMethod.GET);
        metric.start();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The metric is stopped only here; the error path never stops it.
                        metric.stop();

                        parseUserData(response);

                        if(responseNotified) return;
                        responseNotified = true;

                        // Called with whatever parseUserData left in user, including null.
                        consumer.userDataFetched(user);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                TTLog.e("Exception", "UserDataFetcher No data fetched "+error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = StandardRequestHeader.getHeaderMap(false, context);
                // The standard headers are passed through the inherited processRequestHeader
                // before they are sent.
                return processRequestHeader(headers, context);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                Util.debugHeaderMap(response.headers,"response_header", "User data fetcher");
                String s = "";
                try {
                    s = new String(response.data, "utf-8");
                } catch (Exception ignored) { };


                // The expiry check comes first, so an expired-token body triggers tokenExpired and
                // always yields an error, even with a "200" source.
                if(!Util.isTokenExpired(s)) {

                    boolean noError = Util.checkResultErrorNumber(s);
                    if (response.headers.containsKey("X-Android-Response-Source"))
                        if (response.headers.get("X-Android-Response-Source").contains("200") && noError) {
                            // Unlike the other fetchers, the cache entry is built from the
                            // response with its cache headers ignored.
                            return Response.success(s, parseIgnoreCacheHeaders(response));
                        }
                }else{
                    tokenExpired(context);
                }

                return Response.error(new VolleyError(response));
            }
        };
        metric.setRequestPayloadSize(url.length());

        stringRequest.setShouldCache(false);
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest, "User data fetcher");
    }

    private void parseUserData(String responseData){
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setValidating(false);
            SAXParser sp = spf.newSAXParser();

            DefaultHandler handler = new DefaultHandler() {

                @Override
                public void startElement(String uri, String localName, String qName,
                                         Attributes attributes) throws SAXException {

                    // Each User element builds a new User, so with several elements the last one
                    // wins; missing attributes become empty strings.
                    if (localName.equalsIgnoreCase("User")) {
                        String uName = getAttributeValue(attributes,"userName","");
                        String email = getAttributeValue(attributes,"email","");
                        String phone = getAttributeValue(attributes,"phone","");
                        String password = getAttributeValue(attributes,"password","");
                        user = new User(uName,email, phone, password);
                    }
                }
            };

            InputStream inputStream = new ByteArrayInputStream(responseData.getBytes(StandardCharsets.UTF_8.name()));

            sp.parse(inputStream, handler);

        } catch (Exception e) {
            // On a parse failure, user keeps whatever was built before the exception.
            TTLog.e("Exception", getClass().getName() + " parseToken  " + e.toString());
        }
    }

    /**
     * Returns the attribute or the default, e.g. a User element with no phone attribute gives "".
     */
    private static String getAttributeValue(Attributes attributes, String attributeName, String defaultValue) {

        String value = attributes.getValue(attributeName);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }
}
