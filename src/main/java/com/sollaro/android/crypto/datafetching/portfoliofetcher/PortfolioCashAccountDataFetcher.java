/*
 * Adds a cash-account entry to a portfolio with a GET request and reports the server's result
 * error number to a consumer. getCashAccount fills a URL template, starts a Firebase metric and
 * attaches headers from StandardRequestHeader passed through the inherited processRequestHeader.
 * parseNetworkResponse accepts or rejects the reply. On success, parseResult stores
 * portfolioInfoResult and the listener hands it to the consumer. The shared responseNotified flag
 * permits one callback per instance.
 */
package com.sollaro.android.crypto.datafetching.portfoliofetcher;

import android.content.Context;
import android.net.Uri;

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

public class PortfolioCashAccountDataFetcher extends DataFetcher {

    /**
     * Set by the first delivered callback and never cleared in this class. After that, replies on
     * this instance are parsed but not reported.
     */
    protected boolean responseNotified = false;
    /**
     * Holds the errorNumber of the last Result element parsed, or "" after a parse failure.
     */
    private String portfolioInfoResult = "";
    private Context context;

    public static final String COST = "Cost";
    public static final String INCOME = "Income";
    public static final String IN_PAYMENT = "InPayment";
    public static final String OUT_PAYMENT = "OutPayment";

    public PortfolioCashAccountDataFetcher(Context context) {
        this.context = context;
    }

    /**
     * Receives the errorNumber text, which may be "" when the attribute is missing or parsing
     * failed.
     */
    public interface IPortfolioCashAccountConsumer {

        void portfolioCashAccountResult(String errorNumber);

    }


    /**
     * Returns once the request is queued. The consumer hears back only through the success
     * listener, since the error listener just logs.
     */
    public synchronized void getCashAccount(final IPortfolioCashAccountConsumer iPortfolioCashAccountConsumer,String id, String value, String cashType, String date, String comment) {

        // The data_server resource followed by the portfolio_cash_account template.
        String url = context.getResources().getString(R.string.data_server)
                + context.getResources().getString(R.string.portfolio_cash_account);

        // Values replace the placeholders verbatim, except the comment, which is URL encoded.
        // Passing null for any of them throws NullPointerException.
        url = url.replace("__ID_HOLDER__", id);
        url = url.replace("__CASH_HOLDER__", value);
        url = url.replace("__CASH_TYPE_HOLDER__", cashType);
        url = url.replace("__DATE_HOLDER__", date);
        // For example, a comment "rent paid" becomes "rent%20paid", while value "100.50" goes in
        // exactly as passed.
        url = url.replace("__COMMENT_HOLDER__", Uri.encode(comment));


        // Started before enqueueing and stopped only in the success listener.
        final HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(url, FirebasePerformance.HttpMethod.GET);
        metric.start();

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        metric.stop();
                        // Parses before the notified check, so the field is overwritten even when
                        // no callback follows.
                        parseResult(response);

                        if (responseNotified) {
                            return;
                        }
                        responseNotified = true;
                        // Passes the value parseResult just wrote.
                        iPortfolioCashAccountConsumer.portfolioCashAccountResult(portfolioInfoResult);


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Logs only; the consumer receives no call for failures or expired tokens.
                        TTLog.e("Exception", " PortfolioCashAccountDataFetcher, No data fetched " + error.toString());

                    }
                }
        ) {


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Headers come from StandardRequestHeader with the flag false, then go through the
                // inherited processRequestHeader.
                Map<String, String> newHeaders = StandardRequestHeader.getHeaderMap(false, context);

                return processRequestHeader(newHeaders, context);
            }


            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                Util.debugHeaderMap(response.headers, "response_header", "PortfolioCashAccountDataFetcher");

                // Stays "" if decoding throws, so the checks below see an empty body.
                String decodedStringData = "";
                try {
                    decodedStringData = new String(response.data, "utf-8");
                } catch (Exception e) {

                }

                // An expired-token body triggers tokenExpired and becomes an error, which only the
                // logging listener sees.
                if (Util.isTokenExpired(decodedStringData)) {
                    tokenExpired(context);
                    return Response.error(new VolleyError(response));
                }

                boolean isThereAnError = Util.checkResultErrorNumber(decodedStringData);

                // Success requires the X-Android-Response-Source header to be present, its value
                // to contain "200", and the check above to be true. Anything else becomes an
                // error.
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

        // Caching is turned off, so each call reaches the server.
        stringRequest.setShouldCache(false);

        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest, "PortfolioCashAccountDataFetcher");

    }


    private void parseResult(String data) {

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
                    // Any external entity resolves to empty text.
                    return new InputSource(new StringReader(""));
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes)
                        throws SAXException {

                    // The match ignores case and the last Result element wins. A missing
                    // errorNumber stores "".
                    if (localName.equalsIgnoreCase("Result")) {
                        portfolioInfoResult = Util.getAttributeValue(attributes, "errorNumber", "");

                    }

                }

            };

            //Call Parser on the SAX parser instance created.
            saxParser.parse(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8.name())),
                    handler);

        } catch (Exception e) {

            TTLog.e("Exception", getClass().getName() + " parseChecklistData  " + e.toString());
            // Cleared so a malformed body reports "" even if a Result element was read before the
            // error.
            portfolioInfoResult = "";

        }

    }
}
