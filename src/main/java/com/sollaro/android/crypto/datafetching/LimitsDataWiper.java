/*
 * Deletes one limit on the server and reports the server's error number for that request.
 * deleteLimit puts the notify id into the delete URL and queues a Volley GET. When a response
 * passes parseNetworkResponse, parseXmlResponse reads the errorNumber attribute of the Result
 * element into parsingResult, which is then handed to the IDeleteLimitsConsumer passed with that
 * call. parsingResult and responseNotified are instance fields, so every call on one wiper shares
 * them.
 */
package com.sollaro.android.crypto.datafetching;

import android.content.Context;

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
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Deletes user limits.
 */
public class LimitsDataWiper extends DataFetcher {

    /**
     * Once set, later responses on this instance, including one from a second deleteLimit call,
     * are parsed but reach no consumer.
     */
    protected boolean responseNotified = false;
    private Context context;
    /**
     * Holds the last errorNumber read. It stays "" until a Result element is seen, and it keeps
     * its old value if a later parse finds none.
     */
    private String parsingResult = "";

    /**
     * @param context
     *            context
     */
    public LimitsDataWiper(Context context) {
        this.context = context;
    }

    /**
     * Delete a limit from server.
     */
    public void deleteLimit(String notifyId, final IDeleteLimitsConsumer iDeleteLimitsConsumer) {
        String urlDestination = context.getResources().getString(R.string.data_server)
                + context.getResources().getString(R.string.limits_delete);
        // Every occurrence of the placeholder is replaced. String.replace throws
        // NullPointerException for a null replacement, so notifyId must not be null.
        urlDestination = urlDestination.replace("__NOTIFY_ID_HOLDER__", notifyId);
        final String url = urlDestination;
        final HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(url, FirebasePerformance.HttpMethod.GET);
        metric.start();
        // Request a string response from the provided URL.
        StringRequest userDataRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                metric.stop();
                // Parsing runs before the flag check so that parsingResult is set before the
                // consumer reads it.
                parseXmlResponse(response);
                if (responseNotified) {
                    return;
                } else {
                    responseNotified = true;
                }
                // The consumer gets "" when the body had no Result element or that element had no
                // errorNumber.
                iDeleteLimitsConsumer.processingResult(parsingResult);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only logs. On a network failure, an expired token or a rejected body, the
                // consumer is never called.
                TTLog.e("Exception", "UserDataFetcher No data fetched " + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return LimitsDataWiper.this.processRequestHeader(StandardRequestHeader.getHeaderMap(false, context), context);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Util.debugHeaderMap(response.headers, "response_header", "User data fetcher");

                String str = "";
                try {
                    str = new String(response.data, "utf-8");
                } catch (Exception e) {

                }

                // An expired-token body triggers tokenExpired and becomes an error.
                if (Util.isTokenExpired(str)) {
                    tokenExpired(context);
                    return Response.error(new VolleyError(response));
                }

                boolean resultContainingError = Util.checkResultErrorNumber(str);

                // Same gate as the other fetchers: the header must contain "200" and
                // checkResultErrorNumber must return true, or the error listener runs instead.
                if (response.headers.containsKey("X-Android-Response-Source")
                        && response.headers.get("X-Android-Response-Source").contains("200") && resultContainingError) {
                    return Response.success(str, new Cache.Entry());
                } else {
                    return Response.error(new VolleyError(response));
                }
            }
        };
        metric.setRequestPayloadSize(url.length());
        // No caching, so repeated deletes always reach the server.
        userDataRequest.setShouldCache(false);
        // Add the request to the RequestQueue.
        VolleySingleton.getInstance(context).addToRequestQueue(userDataRequest, "User data fetcher");

    }

    /**
     * Parses the body with a non-validating SAX parser and stores only the errorNumber attribute
     * of Result elements.
     */
    private void parseXmlResponse(String receivedXML) {
        SAXParserFactory factory = null;
        SAXParser parser = null;

        try {

            factory = SAXParserFactory.newInstance();
            factory.setValidating(false);
            parser = factory.newSAXParser();

            DefaultHandler handler = new DefaultHandler() {
                // External entities are never loaded
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

                    // Each Result start overwrites parsingResult, so with several Result elements
                    // the last one wins. A Result without the attribute sets "".
                    if (localName.equalsIgnoreCase("Result")) {
                        parsingResult = getAttributeValue(attributes, "errorNumber", "");
                    }

                }

            };
            parser.parse(new ByteArrayInputStream(receivedXML.getBytes(StandardCharsets.UTF_8.name())), handler);
        } catch (Exception e) {
            // Logs the failure and leaves parsingResult at whatever was set before the error.
            TTLog.e("Exception", getClass().getName() + " parseResetXMLresult  " + e.toString());
        }

    }

    /**
     * @param attribs
     *            from XML
     * @param attribName
     *            attribute to be parsed
     * @param defaultValue
     *            value returned when the attribute is missing
     * @return attribute value
     */

    public static String getAttributeValue(Attributes attribs, String attribName, String defaultValue) {
        // Returns defaultValue only when the attribute is absent, not when it is empty.
        String Result = attribs.getValue(attribName);
        if (Result != null) {
            return Result;
        }
        return defaultValue;
    }

}
