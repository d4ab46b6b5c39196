/*
 * Requests the server's demo-portfolio endpoint with Volley and passes the errorNumber attribute
 * of the XML Result element to a consumer the caller supplies. getPortfolioDemo builds the URL
 * from two string resources, gets headers through the DataFetcher base and queues the request.
 * parseNetworkResponse screens the raw body on a Volley worker thread, and onResponse then runs
 * parseResult, which writes the shared portfolioInfoResult field before it is handed over. The
 * responseNotified flag lets each instance notify at most once.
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
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PortfolioDemoFetcher extends DataFetcher {

    /**
     * Receives the Result element's errorNumber text, or an empty string when the attribute is
     * absent or parsing failed.
     */
    public interface IPortfolioDemoConsumer {
        void portfolioDemoResult(String result);
    }

    /**
     * Set on the first delivered response; later successful responses on this instance are still
     * parsed but not passed to the consumer.
     */
    protected boolean responseNotified = false;

    private Context context;

    /**
     * Written by parseResult and read in onResponse right after, so the value handed over comes
     * from the response just parsed.
     */
    private String portfolioInfoResult = "";


    public PortfolioDemoFetcher(Context context) {
        this.context = context;
    }

    /**
     * The lock covers only building and queueing the request; the callbacks run later, outside it.
     * On a failed request only a log line is written and the consumer is never called.
     */
    public synchronized void getPortfolioDemo(final IPortfolioDemoConsumer iPortfolioDemoConsumer) {
        String urlStr = context.getResources().getString(R.string.data_server)
                + context.getResources().getString(R.string.portfolio_create_demo);
        final HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(urlStr, FirebasePerformance.HttpMethod.GET);
        metric.start();
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                urlStr,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        metric.stop();
                        parseResult(response);
                        if (responseNotified) {
                            return;
                        }
                        responseNotified = true;
                        iPortfolioDemoConsumer.portfolioDemoResult(portfolioInfoResult);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        TTLog.e("Exception", " PortfolioDemoFetcher, No data fetched " + volleyError.toString());
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return processRequestHeader(StandardRequestHeader.getHeaderMap(false, context), context);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Util.debugHeaderMap(response.headers, "response_header", "PortfolioDemoFetcher");
                String resString = "";
                try {
                    // If decoding fails, resString stays empty and goes on to the checks below as
                    // is.
                    resString = new String(response.data, "utf-8");
                } catch (Exception e) {
                }
                // An expired-token body is reported through tokenExpired and turned into an error,
                // so onResponse never sees it.
                if (Util.isTokenExpired(resString)) {
                    tokenExpired(context);
                    return Response.error(new VolleyError(response));
                }
                boolean resultState = Util.checkResultErrorNumber(resString);
                // Success needs all three: the header is present, its value contains 200, and
                // checkResultErrorNumber accepted the body; anything else goes to the error
                // listener.
                if (response.headers.containsKey("X-Android-Response-Source") &&
                        response.headers.get("X-Android-Response-Source").contains("200") &&
                        resultState) {
                    // An empty cache entry is enough because setShouldCache(false) below keeps the
                    // response out of Volley's cache.
                    return Response.success(resString, new Cache.Entry());
                } else {
                    return Response.error(new VolleyError(response));
                }
            }
        };
        // Records the URL length as the payload size, since this GET sends no body.
        metric.setRequestPayloadSize(urlStr.length());
        stringRequest.setShouldCache(false);
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest, "PortfolioDemoFetcher");
    }


    private void parseResult(String result) {
        try {
            SAXParserFactory parserFactor = SAXParserFactory
                    .newInstance();
            parserFactor.setValidating(false);
            // Do not resolve external entities from the response
            parserFactor.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactor.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = parserFactor.newSAXParser();

            DefaultHandler handler = new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    // Matched case-insensitively; if several Result elements appear, the last
                    // one's errorNumber wins, and a missing attribute yields an empty string.
                    if (localName.equalsIgnoreCase("Result")) {
                        portfolioInfoResult = Util.getAttributeValue(attributes, "errorNumber", "");
                    }
                }
            };
            InputStream inputStream = new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8.name()));
            parser.parse(inputStream, handler);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " parseChecklistData  " + e.toString());
            // Any parser setup or parse failure leaves an empty result for the consumer instead of
            // a value from an earlier response.
            portfolioInfoResult = "";
        }
    }
}
