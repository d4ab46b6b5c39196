/*
 * Runs a paged symbol search with statistics against the data server and reports the symbols
 * found. fetchSymbol strips brackets from the term, fills the URL placeholders and queues a Volley
 * GET. parseNetworkResponse handles token expiry and the "200"/error-number checks. On success,
 * parseSearchResults appends each Symbol element, filled by SymbolParser, to symbolArrayList. The
 * list is never cleared, so repeated calls on one instance add up their results. Because
 * responseNotified is never reset, only the first success or error reaches the consumer.
 */
package com.sollaro.android.crypto.datafetching.livesearch;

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
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.DataFetcher;
import com.sollaro.android.crypto.datafetching.StandardRequestHeader;
import com.sollaro.android.crypto.datafetching.SymbolParser;
import com.sollaro.android.crypto.datafetching.VolleySingleton;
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

public class MainSearchFetcher extends DataFetcher{

    private Context context;
    protected boolean responseNotified = false;
    private String resultError = "";
    /**
     * Grows across calls on the same instance, since nothing here empties it.
     */
    private ArrayList<Symbol> symbolArrayList;

    public MainSearchFetcher(Context context) {
        symbolArrayList = new ArrayList<>();
        this.context = context;
    }


    public synchronized void fetchSymbol(ISymbolsDetailConsumer consumer, String term, String numRecords, String page) {

        // Inserted into the URL as is, without encoding.
        String exchangeIds = DataConfiguration.getInstance().availableCryptoExchangeIds;
        // strip square brackets from the search term
        term = term.replace("[", "");
        term = term.replace("]", "");

        String url = context.getResources().getString(R.string.data_server)
                + context.getResources().getString(R.string.search_symbol_with_statistics);

        // Only the term is URL-encoded; numRecords, page and the exchange ids are inserted as
        // given.
        url = url.replace("_TERM_HOLDER_", Uri.encode(term));
        url = url.replace("_NUM_RECORDS_HOLDER_", numRecords);
        url = url.replace("_PAGE_RECORD_HOLDER_", page);
        url = url.replace("_EXCHANGE_ID_HOLDER_", exchangeIds);

        final HttpMetric metric =
                FirebasePerformance.getInstance().newHttpMetric(url, FirebasePerformance.HttpMethod.GET);
        metric.start();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Stopped only on success; the error listener leaves the metric running.
                        metric.stop();

                        // Appends to the list rather than replacing it.
                        parseSearchResults(response);

                        if(responseNotified) return;
                        responseNotified = true;
                        consumer.symbolDetailsResult(resultError, symbolArrayList);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                TTLog.e("Exception", " MainSearchFetcher, No data fetched "+error.toString());
                // The shared flag means an error after a reported success, or the reverse, is not
                // passed on.
                if(responseNotified) return;
                responseNotified = true;
                // A failure is reported with an empty error number and the list as it stands,
                // which may hold results from earlier calls.
                consumer.symbolDetailsResult("", symbolArrayList);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = StandardRequestHeader.getHeaderMap(false, context);
                return processRequestHeader(headers, context);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                Util.debugHeaderMap(response.headers,"response_header", "MainSearchFetcher");

                String s = "";
                try {
                    s = new String(response.data, "utf-8");
                } catch (Exception ignored) { };

                if(!Util.isTokenExpired(s)) {

                    boolean noError = Util.checkResultErrorNumber(s);
                    if (response.headers.containsKey("X-Android-Response-Source"))
                        if (response.headers.get("X-Android-Response-Source").contains("200") && noError) {
                            return Response.success(s, new Cache.Entry());
                        }
                }else{
                    // An expired token calls tokenExpired, and the request then fails through the
                    // error listener.
                    tokenExpired(context);
                }

                return Response.error(new VolleyError(response));

            }
        };
        metric.setRequestPayloadSize(url.length());
        stringRequest.setShouldCache(false);
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest, "MainSearchFetcher");
    }

    private void parseSearchResults(String responseData){
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setValidating(false);
            SAXParser sp = spf.newSAXParser();

            DefaultHandler handler = new DefaultHandler() {

                Symbol symbol;

                @Override
                public void startElement(String uri, String localName, String qName,
                                         Attributes attributes) throws SAXException {

                    if (localName.equalsIgnoreCase("Result")) {
                        resultError = Util.getAttributeValue(attributes,"errorNumber","");
                    }

                    if (localName.equalsIgnoreCase("Symbol")) {

                        symbol = new Symbol();
                        // SymbolParser fills the new symbol from the element's attributes before
                        // it is added.
                        SymbolParser.updateSymbol(symbol, attributes);
                        symbolArrayList.add(symbol);
                    }
                }
            };

            InputStream inputStream = new ByteArrayInputStream(responseData.getBytes(StandardCharsets.UTF_8.name()));

            sp.parse(inputStream, handler);

        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " parseChecklistData  " + e.toString());
            // Symbols added before a parse failure stay in the list even though the error number
            // is cleared.
            resultError = "";
        }
    }

    public interface ISymbolsDetailConsumer{
        void symbolDetailsResult(String resultError, ArrayList<Symbol> symbolList);
    }

}
