/*
 * Enqueues a GET request that buys a position in a portfolio and reports the server's result error
 * number to a consumer. buyPortfolioPosition fills a URL template, starts a Firebase metric and
 * adds headers from StandardRequestHeader via the inherited processRequestHeader.
 * parseNetworkResponse decides success or error. On success, parsePortfoliotData writes
 * buyPositionResult and the listener passes it on. responseNotified limits the consumer to one
 * callback per instance.
 */
package com.sollaro.android.crypto.datafetching.portfoliofetcher;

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
import com.sollaro.android.crypto.datafetching.DataFetcher;
import com.sollaro.android.crypto.datafetching.StandardRequestHeader;
import com.sollaro.android.crypto.datafetching.VolleySingleton;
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

public class PorfolioBuyPositionExecutor extends DataFetcher {

    /**
     * Set on the first delivered callback and never cleared in this class. Later successful
     * requests on this instance are parsed but not reported.
     */
    protected boolean responseNotified = false;
    /**
     * Holds the errorNumber of the last Result element, or "" when parsing throws.
     */
    private String buyPositionResult = "";
    private Context context;

    public PorfolioBuyPositionExecutor(Context context) {
        this.context = context;
    }

    public interface IBuyPositionConsumer {

        void buyPositionResult(String errorNumber);

    }

    /**
     * Returns right after enqueueing. The consumer is called later, and only from the success
     * listener, because the error listener below only logs.
     */
    public synchronized void buyPortfolioPosition(final IBuyPositionConsumer buyPositionConsumer, String symbolId, String portfolioId, String numberOfShares, String buyPrice, String timestamp) {


        String url = context.getResources().getString(R.string.data_server)
                + context.getResources().getString(R.string.portfolio_buy_symbol);

        // Arguments go in unescaped, so numberOfShares "2.5" appears as that exact text. A null
        // argument makes String.replace throw NullPointerException.
        url = url.replace("__SYMBOL_ID_HOLDER__", symbolId);
        url = url.replace("__SYMBOL_PORTFOLIOID_HOLDER__", portfolioId);
        // The fee is fixed to "0", and the comment and custom rate are fixed to empty text;
        // callers cannot set them.
        url = url.replace("__SYMBOL_FEE_HOLDER__", "0");
        url = url.replace("__NUMBEROFSHARES_HOLDER__", numberOfShares);
        url = url.replace("__COMMENT_HOLDER__", "");
        url = url.replace("__CUSTQUOTE_HOLDER__", buyPrice);
        url = url.replace("__CUSTRATE_HOLDER__", "");
        url = url.replace("__CUSTDATE_HOLDER__", timestamp);


        // Started before enqueueing; only the success listener stops it.
        final HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(url, FirebasePerformance.HttpMethod.GET);
        metric.start();

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        metric.stop();
                        // Runs before the notified check, so the field updates even when no
                        // callback follows.
                        parsePortfoliotData(response);

                        if (responseNotified) {
                            return;
                        }
                        responseNotified = true;
                        buyPositionConsumer.buyPositionResult(buyPositionResult);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Only logs; the consumer receives nothing on this path.
                        TTLog.e("Exception", " PorfolioBuyPositionExecutor, No data fetched " + error.toString());

                    }
                }
        ) {


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Headers come from StandardRequestHeader with the flag false and are then passed
                // through the inherited processRequestHeader.
                Map<String, String> newHeaders = StandardRequestHeader.getHeaderMap(false, context);

                return processRequestHeader(newHeaders, context);
            }


            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                Util.debugHeaderMap(response.headers, "response_header", "PorfolioBuyPositionExecutor");

                // Starts empty, so a decoding failure leaves "" for the checks below.
                String decodedStringData = "";
                try {
                    decodedStringData = new String(response.data, "utf-8");
                } catch (Exception e) {

                }

                // An expired-token body triggers tokenExpired and is returned as an error, so it
                // reaches only the logging listener.
                if (Util.isTokenExpired(decodedStringData)) {
                    tokenExpired(context);
                    return Response.error(new VolleyError(response));
                }

                boolean isThereAnError = Util.checkResultErrorNumber(decodedStringData);

                // Success needs the X-Android-Response-Source header, a value for it containing
                // "200", and a true check result; anything else becomes an error.
                if (response.headers.containsKey("X-Android-Response-Source") &&
                        response.headers.get("X-Android-Response-Source").contains("200") &&
                        isThereAnError) {
                    return Response.success(decodedStringData,
                            new Cache.Entry());
                }

                return Response.error(new VolleyError(response));
            }

        };
        // Records the URL length in characters as the payload size.
        metric.setRequestPayloadSize(url.length());

        // Caching is disabled, so every call reaches the network.
        stringRequest.setShouldCache(false);

        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest, "PorfolioBuyPositionExecutor");

    }


    private void parsePortfoliotData(String data) {

        try {

            //Initialize the SAXParserFactory.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(false);

            //Using factory get an instance of SAX parser.
            SAXParser saxParser = factory.newSAXParser();

            //Create a default handler that reads the result error number
            final DefaultHandler handler = new DefaultHandler() {

                //Do not resolve external entities
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // External entities resolve to empty text.
                    return new InputSource(new StringReader(""));
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes)
                        throws SAXException {

                    // The match ignores case and the last Result element wins. A missing
                    // errorNumber gives "".
                    if (localName.equalsIgnoreCase("Result")) {
                        buyPositionResult = Util.getAttributeValue(attributes, "errorNumber", "");

                    }

                }

            };

            //Call Parser on the SAX parser instance created.
            saxParser.parse(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8.name())),
                    handler);

        } catch (Exception e) {

            TTLog.e("Exception", getClass().getName() + " parseChecklistData  " + e.toString());
            // Reset so a malformed body reports "" even if a Result element was read before the
            // failure.
            buyPositionResult = "";

        }

    }
}
