/*
 * Loads the user's limit alerts and then the symbols they refer to, and hands both lists to one
 * consumer. fetchLimitsData queues a Volley GET, and parseNetworkResponse decides whether the body
 * counts as a success. onResponse then runs parseLimits, which turns each Notify element into a
 * Limit in the limits field and records its id in ttsNumber. It joins the distinct ids with "+"
 * and starts a LimitsSymbolDataFetcher with this object as its callback. When the symbols arrive,
 * limitsSymbolAreFetched passes the limits gathered so far, together with the symbols, to the
 * ILimitsDataConsumer. The lists, the builder and the flag are instance fields, so they accumulate
 * across every response this instance receives.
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
import com.sollaro.android.crypto.model.Limit;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fetches user limits information.
 *
 */
public class LimitsDataFetcher extends DataFetcher implements ILimitsSymbolDataConsumer {

    /**
     * Set by the first successful response. Later responses still parse into limits and ttsNumber,
     * but they return before another symbol fetch is started.
     */
    protected boolean responseNotified = false;
    private Context context;
    private ILimitsDataConsumer iLimitsDataConsumer;
    /**
     * Holds the id of every parsed Notify element, including "" when the id attribute is missing.
     * onResponse removes duplicates from it before building symbolToFetch.
     */
    private ArrayList<String> ttsNumber = new ArrayList<String>();
    /**
     * Handed to the consumer as this same list object, so it includes limits parsed from every
     * response, not just the first.
     */
    private ArrayList<Limit> limits = new ArrayList<Limit>();
    /**
     * Filled only by the first response, as each distinct id followed by "+". For example, ids 5
     * and 7 give "5+7+".
     */
    private StringBuilder symbolToFetch = new StringBuilder();

    /**
     * @param context
     *            context
     * @param iLimitsDataConsumer
     *            consumer
     */
    public LimitsDataFetcher(Context context, ILimitsDataConsumer iLimitsDataConsumer) {
        this.context = context;
        this.iLimitsDataConsumer = iLimitsDataConsumer;
    }

    /**
     * Fetches user limits from server.
     */
    public synchronized void fetchLimitsData() {
        // The data server resource followed by the path resource. The same string also names the
        // Firebase HTTP metric.
        final String url = context.getResources().getString(R.string.data_server)
                + context.getResources().getString(R.string.notify_symbols_url);
        final HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(url, FirebasePerformance.HttpMethod.GET);
        metric.start();
        // Request a string response from the provided URL.
        StringRequest userDataRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                metric.stop();
                // Parse errors are logged and swallowed inside parseLimits, so a malformed body
                // keeps whatever it added before the error and the flow carries on.
                parseLimits(response);
                if (responseNotified) {
                    return;
                } else {
                    responseNotified = true;
                }
                // Prevent from adding multiple times the same ttsNumber
                HashSet<String> keepUnique = new HashSet<String>();
                // For example, ids "5", "7", "5" collapse to a set of 5 and 7, and ttsNumber is
                // refilled in HashSet order. symbolToFetch then becomes "5+7+" or "7+5+", always
                // ending in "+".
                keepUnique.addAll(ttsNumber);
                ttsNumber.clear();
                ttsNumber.addAll(keepUnique);
                for (String number : ttsNumber) {
                    symbolToFetch.append(number + "+");
                }

                // If no Notify element was parsed, the string is empty and fetchSymbolLimitsData
                // returns without a request or a callback, so limitsFetched is not called in that
                // case.
                LimitsSymbolDataFetcher limitsSymbolDataFetcher = new LimitsSymbolDataFetcher(context, symbolToFetch.toString());
                limitsSymbolDataFetcher.fetchSymbolLimitsData(LimitsDataFetcher.this);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers network failures and the errors produced by parseNetworkResponse. It only
                // logs, and the consumer is not told.
                Log.e("Exception", "LimitsDataFetcher No data fetched " + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Starts from the standard header map and passes it through the inherited
                // processRequestHeader.
                return LimitsDataFetcher.this.processRequestHeader(StandardRequestHeader.getHeaderMap(false, context), context);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Util.debugHeaderMap(response.headers, "response_header", "LimitsDataFetcherr");
                String str = "";
                try {
                    // If decoding fails, str stays "" and the checks below see an empty body.
                    str = new String(response.data, "utf-8");
                } catch (Exception e) {

                }
                // An expired-token body calls the inherited tokenExpired handling and becomes an
                // error, so onResponse never sees it.
                if (Util.isTokenExpired(str)) {
                    tokenExpired(context);
                    return Response.error(new VolleyError(response));
                }

                boolean resultContainingError = Util.checkResultErrorNumber(str);
                // Success needs three things together: the header is present, its value contains
                // "200", and checkResultErrorNumber returns true for the body. Any other
                // combination reaches the error listener.
                if (response.headers.containsKey("X-Android-Response-Source")
                        && response.headers.get("X-Android-Response-Source").contains("200") && resultContainingError) {
                    return Response.success(str, new Cache.Entry());
                } else {
                    return Response.error(new VolleyError(response));
                }
            }
        };
        // Records the URL length as the payload size, since the GET sends no body.
        metric.setRequestPayloadSize(url.length());
        // Caching is disabled, so every call goes to the network.
        userDataRequest.setShouldCache(false);
        // Add the request to the RequestQueue.
        VolleySingleton.getInstance(context).addToRequestQueue(userDataRequest, "LimitsDataFetcher");
    }

    /**
     * Parses the body with a non-validating SAX parser and adds one Limit per Notify element to
     * limits and one id to ttsNumber.
     */
    private void parseLimits(String receivedXML) {
        SAXParserFactory factory = null;
        SAXParser parser = null;
        try {

            factory = SAXParserFactory.newInstance();
            factory.setValidating(false);
            parser = factory.newSAXParser();
            DefaultHandler handler = new DefaultHandler() {
                Limit limit;

                // External entities are never loaded
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes)
                        throws SAXException {

                    // Element names are compared case-insensitively. Each start creates a new
                    // Limit, and the matching end adds it.
                    if (localName.equalsIgnoreCase("Notify")) {
                        limit = new Limit();
                        String nfID = getAttributeValue(attributes, "nfID", "");
                        String nfNotifyID = getAttributeValue(attributes, "nfNotifyID", "");
                        String nfType = getAttributeValue(attributes, "nfType", "");
                        String nfTypeExt = getAttributeValue(attributes, "nfTypeExt", "");
                        String nfValue = getAttributeValue(attributes, "nfValue", "");
                        String nfDestination = getAttributeValue(attributes, "nfDestination", "");
                        String nfStatus = getAttributeValue(attributes, "nfStatus", "");
                        String nfRealTime = getAttributeValue(attributes, "nfRealTime", "");
                        String nfAutoInactivate = getAttributeValue(attributes, "nfAutoInactivate", "");
                        String id = getAttributeValue(attributes, "id", "");
                        String comment = getAttributeValue(attributes, "comment", "");
                        limit.setNfID(nfID);
                        limit.setNfNotifyID(nfNotifyID);
                        limit.setNfType(nfType);
                        limit.setNfTypeExt(nfTypeExt);
                        limit.setNfValueString(nfValue);
                        limit.setNfDestination(nfDestination);
                        limit.setNfStatus(nfStatus);
                        limit.setNfRealTime(nfRealTime);
                        limit.setNfAutoInactivate(nfAutoInactivate);
                        limit.setId(id);
                        // The id is what the symbol request later looks up.
                        ttsNumber.add(id);
                        limit.setComment(comment);

                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    if (localName.equalsIgnoreCase("Notify")) {
                        // Adds the Limit built at the most recent Notify start.
                        limits.add(limit);
                    }
                }

            };
            parser.parse(new ByteArrayInputStream(receivedXML.getBytes(StandardCharsets.UTF_8.name())), handler);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " parseLimits  " + e.toString());
        }

    }

    /**
     * Returns defaultValue only when the attribute is absent. A present but empty attribute
     * returns "".
     */
    private static String getAttributeValue(Attributes attribs, String attribName, String defaultValue) {
        String Result = attribs.getValue(attribName);
        if (Result != null) {
            return Result;
        }
        return defaultValue;

    }

    @Override
    public void limitsSymbolAreFetched(ArrayList<Symbol> limitsSymbolArrayList) {
        // The callback from LimitsSymbolDataFetcher. It pairs the accumulated limits with the
        // fetched symbols.
        iLimitsDataConsumer.limitsFetched(limits, limitsSymbolArrayList);
    }
}
