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
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * General SymbolDetailsFetcher class for symbol(s) detail specific data fetching
 */
public class SymbolDetailsFetcher extends DataFetcher {

    protected boolean responseNotified = false; // will help us to avoid double notifications
    private String resultError = "";

    /**
     * Calls the server for the details of the symbol(s)
     *
     * @param iSymbolDetailsConsumer consumer
     * @param context                needed for getting string resources, etc.
     * @param symbolDetailsList      object list to be filled with the received data
     * @param symbolParams           the parameters for the data request
     * @param useCache               indicate to use cache if provided by a caching header
     */
    public synchronized void fetchSymbolsDetailsData(final ISymbolDetailsConsumer iSymbolDetailsConsumer, final Context context, final ArrayList<Symbol> symbolDetailsList, String symbolParams, boolean useCache) {

        // A null or empty parameter string returns at once. The list is left untouched and the
        // consumer is never called.
        if (symbolParams == null || symbolParams.isEmpty())
            return;

        String symbolsDetailsUrl = context.getResources().getString(R.string.data_server) + context.getResources().getString(R.string.symbols_list_url);
        symbolsDetailsUrl = symbolsDetailsUrl.replace("__SYMBOL_INFO_HOLDER__", context.getResources().getString(R.string.symbol_info_attributes));
        symbolsDetailsUrl = symbolsDetailsUrl.replace("__QUOTE_INFO_HOLDER__", context.getResources().getString(R.string.quote_info_attributes));
        // Symbol parameters are substituted last, so any placeholder text inside them is left as
        // is.
        symbolsDetailsUrl = symbolsDetailsUrl.replace("__SYMBOL_HOLDER__", symbolParams);

        // The list is emptied before the request, so it stays empty if the request fails or is
        // rejected.
        symbolDetailsList.clear();

        final HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(symbolsDetailsUrl, "GET");
        metric.start();

        StringRequest sr = new StringRequest(Request.Method.GET, symbolsDetailsUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        metric.stop();
                        // The flag is never reset, so after the first delivered response this
                        // instance ignores every later one, including responses to later calls.
                        if (responseNotified)
                            return;
                        parseSymbolData(response, symbolDetailsList);
                        iSymbolDetailsConsumer.detailsSymbolResult(resultError);
                        responseNotified = true;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        TTLog.e("Exception", "SymbolsListDataFetcher No data fetched " + error.toString());
                        if (responseNotified)
                            return;
                        iSymbolDetailsConsumer.detailsSymbolResult("");
                        responseNotified = true;
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = StandardRequestHeader.getHeaderMap(useCache, context);
                return processRequestHeader(headerMap, context);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Util.debugHeaderMap(response.headers, "response_header", "list data fetcher");
                String parsed;
                try {
                    parsed = new String(response.data, "utf-8");
                } catch (Exception e) {
                    // An undecodable body is treated as empty and still goes through the checks
                    // below.
                    parsed = "";
                }

                boolean isTokenExpired = Util.isTokenExpired(parsed);
                if (isTokenExpired) {
                    tokenExpired(context);
                    return Response.error(new VolleyError(response));
                }

                boolean errorNumberOK = Util.checkResultErrorNumber(parsed);

                // Success needs the X-Android-Response-Source header to contain "200" and an
                // accepted errorNumber. Anything else goes to the error listener, which hands ""
                // to the consumer.
                if (response.headers.containsKey("X-Android-Response-Source")
                        && response.headers.get("X-Android-Response-Source").contains("200")
                        && errorNumberOK) {
                    return Response.success(parsed, parseIgnoreCacheHeaders(response));
                } else {
                    return Response.error(new VolleyError(response));
                }

            }
        };

        metric.setRequestPayloadSize(symbolsDetailsUrl.length());
        sr.setShouldCache(useCache);
        VolleySingleton.getInstance(context).addToRequestQueue(sr, "pairsSymbols SymbolDetailsFetcher");
    }


    /**
     * Fills up the given list with the symbols and their quotes that are fetched
     *
     * @param resultMessage        the reference of the string that should be parsed
     * @param symbolDetailsList    list to be filled with the parsed symbols
     */
    private void parseSymbolData(String resultMessage, final ArrayList<Symbol> symbolDetailsList) {

        try {
            SAXParserFactory fact = SAXParserFactory.newInstance();
            fact.setValidating(false);
            final SAXParser saxParser = fact.newSAXParser();

            //Handler for the the fetched data file
            DefaultHandler handler = new DefaultHandler() {
                // Holds the symbol most recently opened; each quote element attaches to it.
                Symbol symbol;

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

                    // resultError is not cleared before parsing, so without a Result element it
                    // keeps the value from an earlier response.
                    if (localName.equalsIgnoreCase("Result"))
                        resultError = Util.getAttributeValue(attributes, "errorNumber", "");

                    if (localName.equalsIgnoreCase("Symbol")) {
                        this.symbol = new Symbol();
                        SymbolParser.updateSymbol(symbol, attributes);
                    }

                    // A symbol is added only when its quote arrives, so a Symbol without a quote
                    // is dropped. A quote before any Symbol throws and ends the parse in the catch
                    // below.
                    if (localName.equalsIgnoreCase("quote")) {
                        symbol.quote = SymbolParser.getQuote(attributes);
                        symbolDetailsList.add(symbol);
                    }

                }
            }; //end of Handler

            InputStream inputStream = new ByteArrayInputStream(resultMessage.getBytes(StandardCharsets.UTF_8.name()));
            saxParser.parse(inputStream, handler);


        } catch (Exception e) {
            String err = e.toString();
            TTLog.e("Exception", getClass().getName() + " parseChecklistData  " + err);
            // After a parse failure the consumer gets "". Symbols added before the failure stay in
            // the list.
            resultError = "";
        }

    }

    /**
     * Interface for notifying for data fetch completion.
     * It is to be implemented by the classes, interested in such a notification
     */
    public interface ISymbolDetailsConsumer {
        /**
         * resultError is the errorNumber attribute of the Result element, or "" when it is absent
         * or parsing failed.
         */
        void detailsSymbolResult(String resultError);
    }


}
