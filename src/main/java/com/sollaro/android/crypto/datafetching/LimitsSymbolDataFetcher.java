/*
 * Fetches symbol and quote details for a "+"-joined list of symbol ids and returns them as Symbol
 * objects through an ILimitsSymbolDataConsumer. The constructor stores the id list.
 * fetchSymbolLimitsData returns at once for a null or empty list; otherwise it fills three
 * placeholders in a resource URL and queues a Volley GET. A response that passes
 * parseNetworkResponse is parsed by SAX into symbolArrayList, and the first such response calls
 * the consumer with that list. In this document, LimitsDataFetcher creates one instance per fetch
 * and acts as its consumer.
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
import com.sollaro.android.crypto.model.Quote;
import com.sollaro.android.crypto.model.Symbol;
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

/**
 * Fetches symbol and quote data for user limits.
 *
 */
public class LimitsSymbolDataFetcher extends DataFetcher {

    /**
     * Set by the first successful response. Later responses still grow symbolArrayList but do not
     * call the consumer again.
     */
    protected boolean responseNotified = false;
    private Context context;
    /**
     * For example "5+7+". It is put into the URL as it stands, trailing "+" included.
     */
    private String symbolsToFetch = "";
    /**
     * Filled only by parseLimitsSymbolData and passed to the consumer as this same list object.
     */
    private ArrayList<Symbol> symbolArrayList = new ArrayList<Symbol>();

    /**
     * @param context
     *            context
     * @param symbolsToFetch
     *            symbol ids joined with "+"
     */
    public LimitsSymbolDataFetcher(Context context, String symbolsToFetch) {
        this.context = context;
        this.symbolsToFetch = symbolsToFetch;
    }

    /**
     * Fetches the symbols and notifies the consumer; does nothing when there are no symbols.
     */
    public synchronized void fetchSymbolLimitsData(final ILimitsSymbolDataConsumer iLimitsSymbolDataConsumer) {
        // With nothing to fetch, no request, metric or callback happens, so the consumer never
        // hears back.
        if (symbolsToFetch == null || symbolsToFetch.isEmpty()) {
            return;
        }
        String htmlTableUrl = context.getResources().getString(R.string.data_server)
                + context.getResources().getString(R.string.limits_symbols_list_url);
        // For example, with "5+7+" every __SYMBOL_HOLDER__ becomes "5+7+". The next two
        // replacements insert the attribute lists read from string resources.
        htmlTableUrl = htmlTableUrl.replace("__SYMBOL_HOLDER__", symbolsToFetch);
        htmlTableUrl = htmlTableUrl.replace("__SYMBOL_INFO_HOLDER__",
                context.getResources().getString(R.string.symbol_info_attributes));
        htmlTableUrl = htmlTableUrl.replace("__QUOTE_INFO_HOLDER__",
                context.getResources().getString(R.string.quote_info_attributes));
        final String url = htmlTableUrl;
        final HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(url, FirebasePerformance.HttpMethod.GET);
        metric.start();
        // Request a string response from the provided URL.
        StringRequest userDataRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                metric.stop();
                // Parsing runs before the flag check, so the list is filled before the consumer
                // gets it.
                parseLimitsSymbolData(response);
                if (responseNotified) {
                    return;
                } else {
                    responseNotified = true;
                }
                iLimitsSymbolDataConsumer.limitsSymbolAreFetched(symbolArrayList);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only logs. Failures and rejected bodies leave the consumer uncalled.
                TTLog.e("Exception", "LimitsSymbolDataFetcher No data fetched " + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return LimitsSymbolDataFetcher.this.processRequestHeader(StandardRequestHeader.getHeaderMap(false, context), context);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Util.debugHeaderMap(response.headers, "response_header", "LimitsSymbolDataFetcher");
                String str = "";
                try {
                    str = new String(response.data, "utf-8");
                } catch (Exception e) {

                }
                // An expired-token body calls tokenExpired and becomes an error instead of
                // reaching onResponse.
                if (Util.isTokenExpired(str)) {
                    tokenExpired(context);
                    return Response.error(new VolleyError(response));
                }

                boolean resultContainingError = Util.checkResultErrorNumber(str);
                // Success needs the header to contain "200" and checkResultErrorNumber to return
                // true. Anything else goes to the error listener.
                if (response.headers.containsKey("X-Android-Response-Source")
                        && response.headers.get("X-Android-Response-Source").contains("200") && resultContainingError) {
                    return Response.success(str, new Cache.Entry());
                } else {
                    return Response.error(new VolleyError(response));
                }
            }
        };
        metric.setRequestPayloadSize(url.length());
        // Caching is off, so each call fetches fresh quotes.
        userDataRequest.setShouldCache(false);
        // Add the request to the RequestQueue.
        VolleySingleton.getInstance(context).addToRequestQueue(userDataRequest, "LimitsSymbolDataFetcher");
    }

    /**
     * Each Symbol start creates a Symbol, each Quote start creates a Quote, and each Quote end
     * attaches the current quote to the current symbol and appends that symbol.
     */
    private void parseLimitsSymbolData(String receivedXML) {
        SAXParserFactory factory = null;
        SAXParser parser = null;
        try {

            factory = SAXParserFactory.newInstance();
            factory.setValidating(false);
            parser = factory.newSAXParser();
            DefaultHandler handler = new DefaultHandler() {
                Symbol symbol;
                Quote quote;

                // External entities are never loaded
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    // creating new symbol objectd
                    if (localName.equalsIgnoreCase("Symbol")) {
                        // Replaces the current symbol. A Symbol that is never followed by a Quote
                        // end is not added to the list.
                        symbol = new Symbol();
                        // get symbol attributes
                        symbol.id = getAttributeValue(attributes, "id", "");
                        symbol.setName(getAttributeValue(attributes, "name", ""));
                        symbol.stockExchangeName = getAttributeValue(attributes, "stockExchangeName", "");
                    }
                    if (localName.equalsIgnoreCase("Quote")) {
                        quote = new Quote();
                        // get quote attributes
                        quote.setLast(getAttributeValue(attributes, "last", ""));
                        quote.setChangePercent(getAttributeValue(attributes, "changePercent", ""));
                    }

                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    if (localName.equalsIgnoreCase("Quote")) {
                        // For example, <Symbol id="5"><Quote last="1"/></Symbol> adds one Symbol
                        // with id "5" and last "1". A second Quote under the same Symbol appends
                        // the same object again, now holding the later quote. A Quote before any
                        // Symbol leaves symbol null, so this line throws; the outer catch logs it
                        // and parsing stops, keeping the symbols added so far.
                        symbol.quote = quote;
                        symbolArrayList.add(symbol);
                    }
                }
            };
            parser.parse(new ByteArrayInputStream(receivedXML.getBytes(StandardCharsets.UTF_8.name())), handler);
        } catch (Exception e) {
            // Logs and returns. symbolArrayList keeps what was added before the error.
            TTLog.e("Exception", getClass().getName() + " parseLimitsSymbolData  " + e.toString());
        }

    }

    /**
     * Returns defaultValue only when the attribute is absent. An empty attribute returns "".
     */
    private static String getAttributeValue(Attributes attribs, String attribName, String defaultValue) {
        String Result = attribs.getValue(attribName);
        if (Result != null) {
            return Result;
        }
        return defaultValue;

    }

}
