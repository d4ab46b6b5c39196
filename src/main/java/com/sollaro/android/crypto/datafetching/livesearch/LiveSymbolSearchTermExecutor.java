/*
 * Runs a live symbol search on the crypto data server and reports the matches with the server's
 * error number. liveSearch puts the URL-encoded term into the URL and queues a Volley GET.
 * parseNetworkResponse handles token expiry and the "200"/error-number checks, as the other
 * fetchers do. Each response clears the shared symbolArrayList and refills it through
 * parseSearchResults. Unlike the other fetchers, responseNotified is reset after each callback, so
 * every response reaches the consumer. The same list object is handed out each time, so a consumer
 * that keeps it sees it change on the next response.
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
import com.sollaro.android.crypto.datafetching.DataFetcher;
import com.sollaro.android.crypto.datafetching.StandardRequestHeader;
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

public class LiveSymbolSearchTermExecutor extends DataFetcher{

    private Context context;
    protected boolean responseNotified = false;
    /**
     * Carries the errorNumber of the last Result element across calls.
     */
    private String resultError = "";
    /**
     * One list per instance, reused for every search and passed straight to the consumer.
     */
    private ArrayList<Symbol> symbolArrayList;

    public LiveSymbolSearchTermExecutor(Context context) {
        symbolArrayList = new ArrayList<>();
        this.context = context;
    }

    public synchronized void liveSearch(ILiveSearchConsumer consumer, String searchTerm){

        String url = context.getResources().getString(R.string.crypto_data_server)
                   + context.getResources().getString(R.string.live_search_term);
        // Every occurrence of the placeholder is replaced with the URL-encoded term.
        url = url.replace("_SEARCH_TERM_HOLDER_", Uri.encode(searchTerm));


        final HttpMetric metric =
                FirebasePerformance.getInstance().newHttpMetric(url, FirebasePerformance.HttpMethod.GET);
        metric.start();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        metric.stop();

                        // Clearing first keeps results from earlier searches out of this one.
                        symbolArrayList.clear();
                        parseSearchResults(response, symbolArrayList);

                        // The flag is set only around the callback; if liveSearchResult throws,
                        // the reset below is skipped and this instance drops later responses.
                        if(responseNotified) return;
                        responseNotified = true;

                        consumer.liveSearchResult(resultError, symbolArrayList);
                        responseNotified = false;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the consumer is not called and the metric is not
                // stopped.
                TTLog.e("Exception"," LiveSymbolSearchTermExecutor, No data fetched "+error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = StandardRequestHeader.getHeaderMap(false, context);
                return processRequestHeader(headers, context);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                Util.debugHeaderMap(response.headers,"response_header", "LiveSymbolSearchTermExecutor");
                String s = "";
                try {
                    s = new String(response.data, "utf-8");
                } catch (Exception ignored) { };

                // An expired token calls tokenExpired and always ends in an error, whatever the
                // status.
                if(!Util.isTokenExpired(s)) {

                    boolean noError = Util.checkResultErrorNumber(s);
                    if (response.headers.containsKey("X-Android-Response-Source"))
                        if (response.headers.get("X-Android-Response-Source").contains("200") && noError) {
                            return Response.success(s, new Cache.Entry());
                        }
                }else{
                    tokenExpired(context);
                }

                return Response.error(new VolleyError(response));

            }
        };

        metric.setRequestPayloadSize(url.length());

        stringRequest.setShouldCache(false);
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest, "LiveSymbolSearchTermExecutor");
    }

    private void parseSearchResults(String responseData, ArrayList<Symbol> symbolArrayList){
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
                        // resultError is not cleared before parsing, so a response without
                        // a Result element keeps the previous value.
                        resultError = Util.getAttributeValue(attributes,"errorNumber","");
                    }

                    if (localName.equalsIgnoreCase("Symbol")) {
                        symbol = new Symbol();
                        // Absent id or name attributes become empty strings.
                        symbol.id = Util.getAttributeValue(attributes,"id","");
                        symbol.setName(Util.getAttributeValue(attributes,"name",""));
                        symbolArrayList.add(symbol);
                    }
                }
            };

            InputStream inputStream = new ByteArrayInputStream(responseData.getBytes(StandardCharsets.UTF_8.name()));

            sp.parse(inputStream, handler);

        } catch (Exception e) {
            TTLog.e("Exception","LiveSymbolSearchTermExecutor parseSearchResults   " + e.toString());
            // A failed parse clears the error number, but symbols added before the exception stay
            // in the list.
            resultError = "";
        }
    }


    public interface ILiveSearchConsumer{
        /**
         * Receives the Result errorNumber, or "" when none was parsed, and the shared list of
         * matches.
         */
        void liveSearchResult(String resultError, ArrayList<Symbol> symbolArrayList);
    }
}
