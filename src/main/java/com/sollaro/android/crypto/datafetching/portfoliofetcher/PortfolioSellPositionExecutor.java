package com.sollaro.android.crypto.datafetching.portfoliofetcher;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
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

/**
 * Class used to handle portfolio symbol sell response
 */
public class PortfolioSellPositionExecutor extends DataFetcher {

    /* boolean to indicate that the sell result is notified to the consumer */
    protected boolean responseNotified = false;

    /* error number read from the Result tag of the response */
    private String sellPositionResult = "";

    private Context context;

    /**
     * Constructor method
     *
     * @param context
     */
    public PortfolioSellPositionExecutor(Context context) {
        // One instance is meant for one sell request, because responseNotified is never reset
        // after the first notification.
        this.context = context;
    }

    /**
     * Method used to configure and submit the portfolio sell symbol request
     *
     * @param portfolioId                   - portfolio ID
     * @param iSellPositionConsumer - interface to be implemented by the consumer
     */
    public synchronized void sellPortfolioSymbol(ISellPositionConsumer iSellPositionConsumer, String portfolioId,
                                                 String positionId, String numberOfShares, String customQuote, String customDate) {

        // The fee is always "0", and the comment and custom rate are always blank. The other
        // values are inserted verbatim, and a null argument makes String.replace throw a
        // NullPointerException.
        String portfolioPageUrl = (context.getResources().getString(R.string.data_server) +
                context.getResources().getString(R.string.portfolio_sell_symbol)).replace("__SYMBOL_PORTFOLIOID_HOLDER__", portfolioId)
                .replace("__SYMBOL_FEE_HOLDER__", "0")
                .replace("__POSID_HOLDER__", positionId)
                .replace("__NUMBEROFSHARES_HOLDER__", numberOfShares)
                .replace("__COMMENT_HOLDER__", "")
                .replace("__CUSTQUOTE_HOLDER__", customQuote)
                .replace("__CUSTRATE_HOLDER__", "")
                .replace("__CUSTDATE_HOLDER__", customDate);

        // The metric is stopped on both the success and the error path.
        final HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(portfolioPageUrl, FirebasePerformance.HttpMethod.GET);
        metric.start();

        // Request a string response from the provided URL.
        StringRequest portfolioSellSymbolRequest = new StringRequest(StringRequest.Method.GET, portfolioPageUrl,
                // Success listener
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String xmlResponse) {

                        metric.stop();
                        parsePortfoliotData(xmlResponse);

                        // The consumer is notified at most once per instance, even if this
                        // listener fires again.
                        if (!responseNotified) {

                            // set the responseNotified to true
                            responseNotified = true;

                            // handle the received information
                            iSellPositionConsumer.sellPositionResult(sellPositionResult);
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are logged and the consumer receives "" as the result. This includes
                // token expiry and a rejected Result tag.
                TTLog.e("Exception", " PortfolioSellPositionExecutor, No data fetched " + error.toString());
                metric.stop();
                if (!responseNotified) {
                    responseNotified = true;
                    iSellPositionConsumer.sellPositionResult("");
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                return processRequestHeader(StandardRequestHeader.getHeaderMap(false, context), context);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                Util.debugHeaderMap(response.headers, "response_header", "PortfolioSellPositionExecutor");

                String parsed = "";
                try {
                    parsed = new String(response.data, "utf-8");
                } catch (Exception e) {
                    // ignored, the empty body is checked below
                }

                // check if token expired
                if (Util.isTokenExpired(parsed)) {

                    // tokenExpired is invoked before the error response is returned.
                    tokenExpired(context);

                    return Response.error(new VolleyError(response));
                }

                boolean resultTagOk = Util.checkResultErrorNumber(parsed);

                // A response succeeds only if the X-Android-Response-Source header is present and
                // contains "200" and the Result check passes.
                if ((response.headers.containsKey("X-Android-Response-Source") && response.headers.get("X-Android-Response-Source").contains("200")) &&
                        resultTagOk) {

                    return Response.success(parsed, new Cache.Entry());

                } else {

                    return Response.error(new VolleyError(response));
                }
            }

        };

        //Added performance HttpMetrics call which is used for monitoring the network performance
        metric.setRequestPayloadSize(portfolioPageUrl.length());

        // don't cache this request
        portfolioSellSymbolRequest.setShouldCache(false);

        // Add the request to the RequestQueue.
        VolleySingleton.getInstance(context).addToRequestQueue(portfolioSellSymbolRequest, "PortfolioSellPositionExecutor");

    }

    /**
     * Interface used for sell symbol result consumer
     */
    public interface ISellPositionConsumer {
        void sellPositionResult(String sellPositionResult);
    }

    /**
     * Method used to parse the response from sell portfolio symbol service call
     *
     * @param response - sell portfolio symbol service response
     */
    private void parsePortfoliotData(String response) {

        try {

            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

            saxParserFactory.setValidating(false);

            SAXParser saxParser = saxParserFactory.newSAXParser();

            DefaultHandler handler = new DefaultHandler() {

                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // never load external entities
                    return new InputSource(new StringReader(""));
                }

                @Override
                public void startElement(String uri, String localName, String qName,
                                         Attributes attributes) throws SAXException {

                    // Only the errorNumber of the Result element is read. If several appear, the
                    // last one wins.
                    if (localName.equalsIgnoreCase("Result")) {
                        sellPositionResult = (Util.getAttributeValue(attributes, "errorNumber", ""));
                    }

                }
            };

            ByteArrayInputStream is = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8.name()));
            saxParser.parse(is, handler);

        }
        // catch an exception if the xml can not be parsed
        catch (Exception ex) {
            TTLog.e("Exception", getClass().getName() + " parseChecklistData  " + ex.toString());
            // If the XML cannot be parsed, the consumer receives "" as the result.
            sellPositionResult = "";
        }
    }
}
