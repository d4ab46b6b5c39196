/*
 * Deletes a portfolio by id with a GET request and reports the server's result error number to a
 * consumer. deletePortfolio fills a URL template, starts a Firebase metric and adds headers from
 * StandardRequestHeader via the inherited processRequestHeader. parseNetworkResponse turns the
 * reply into success or error. On success, parsePortfoliotData writes portfolioDeleteResult, which
 * the listener forwards. The responseNotified flag restricts each instance to a single callback.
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
import com.sollaro.android.crypto.model.portfoliomodel.PortfolioPage;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PortfolioDeleteExecutor extends DataFetcher {

    /**
     * Set on the first delivered callback and never cleared in this class, so later successful
     * deletes on the same instance go unreported.
     */
    protected boolean responseNotified = false;
    private ArrayList<PortfolioPage> portfolioPages;
    /**
     * Holds the errorNumber of the last Result element, or "" when parsing throws.
     */
    private String portfolioDeleteResult = "";
    private Context context;

    public PortfolioDeleteExecutor(Context context) {
        this.context = context;
    }

    public interface IPortfolioDeleteConsumer {

        void portfolioDeleteResult(String errorNumber);

    }


    /**
     * Returns right after enqueueing. The consumer is called later, and only from the success
     * listener.
     */
    public synchronized void deletePortfolio(final IPortfolioDeleteConsumer iPortfolioDeleteConsumer, String id) {

        String url = context.getResources().getString(R.string.data_server)
                + context.getResources().getString(R.string.portfolio_delete);

        // The id goes in unescaped, so "42" appears as that text. A null id makes String.replace
        // throw NullPointerException.
        url = url.replace("__ID_HOLDER__", id);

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
                        // Runs before the notified check, so the field updates even when the
                        // callback is skipped.
                        parsePortfoliotData(response);

                        if (responseNotified) {
                            return;
                        }
                        responseNotified = true;
                        iPortfolioDeleteConsumer.portfolioDeleteResult(portfolioDeleteResult);


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Only logs; failures and expired tokens give the consumer no call.
                        TTLog.e("Exception", " PortfolioDeleteExecutor, No data fetched " + error.toString());

                    }
                }
        ) {


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Headers come from StandardRequestHeader with the flag false, then pass through
                // the inherited processRequestHeader.
                Map<String, String> newHeaders = StandardRequestHeader.getHeaderMap(false, context);

                return processRequestHeader(newHeaders, context);
            }


            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                Util.debugHeaderMap(response.headers, "response_header", "PortfolioDeleteExecutor");

                // Left as "" if decoding throws, so the checks below run on an empty body.
                String decodedStringData = "";
                try {
                    decodedStringData = new String(response.data, "utf-8");
                } catch (Exception e) {

                }

                // An expired-token body triggers tokenExpired and returns an error, which only the
                // logging listener sees.
                if (Util.isTokenExpired(decodedStringData)) {
                    tokenExpired(context);
                    return Response.error(new VolleyError(response));
                }

                boolean isThereAnError = Util.checkResultErrorNumber(decodedStringData);

                // Success requires the X-Android-Response-Source header, a value for it containing
                // "200", and a true check result; any other reply becomes an error.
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

        // No caching, so every delete reaches the server.
        stringRequest.setShouldCache(false);

        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest, "PortfolioDeleteExecutor");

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
                    // errorNumber stores "".
                    if (localName.equalsIgnoreCase("Result")) {
                        portfolioDeleteResult = Util.getAttributeValue(attributes, "errorNumber", "");

                    }

                }

            };

            //Call Parser on the SAX parser instance created.
            saxParser.parse(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8.name())),
                    handler);

        } catch (Exception e) {

            TTLog.e("Exception", getClass().getName() + " parseChecklistData  " + e.toString());
            // Reset so a malformed body reports "" even if a Result element was read first.
            portfolioDeleteResult = "";

        }

    }
}
