/*
 * Sends a GET request that removes one symbol from a server watchlist and reports the server's
 * errorNumber string through IDeleteSymbolConsumer. deleteSymbolInWatchlist puts the watchlist and
 * symbol ids into a URL built from two string resources, starts a Firebase HTTP metric, sets
 * WatchListsFragment.watchlistEdited and queues a Volley StringRequest. parseNetworkResponse
 * decides whether the reply counts as success. Only on success does parseResult copy the Result
 * element's errorNumber into watchlistInfoResult, which onResponse passes to the consumer. On
 * failure a log line is written and the consumer is not called.
 */
package com.sollaro.android.crypto.datafetching.watchlistfetcher;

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
import com.sollaro.android.crypto.list.watchlist.watchlistserver.WatchListsFragment;
import com.sollaro.android.crypto.model.MarketDepth;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeleteWatchlistSymbolExecutor extends DataFetcher {

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public DeleteWatchlistSymbolExecutor(Context context, ArrayList<Symbol> symbolArrayList) {
        this.context = context;
        this.symbolArrayList = symbolArrayList;
    }

    public interface  IDeleteSymbolConsumer{
        void deleteWatchlistSymbolResult(String val);
    }

    /**
     * Set only on the success path and never reset, so each instance notifies a consumer at most
     * once; the error listener neither sets it nor calls the consumer, so a failed request leaves
     * it false.
     */
    protected boolean responseNotified = false;
    private Context context;
    private ArrayList<Symbol>  symbolArrayList;
    /**
     * Last errorNumber read by parseResult; starts as "" and keeps its earlier value when a reply
     * has no Result element.
     */
    private String  watchlistInfoResult = "";

    /**
     * The lock covers only building and queueing; the listeners run later, outside it. Example:
     * watchlistId "7" and symbolId "BTCUSD" replace every occurrence of their two placeholders and
     * leave the rest of the resource URL unchanged.
     */
    public synchronized void deleteSymbolInWatchlist(final IDeleteSymbolConsumer consumer, String watchlistId, String symbolId){



        String query = context.getResources().getString(R.string.data_server) + context.getResources().getString(R.string.delete_symbol_in_watchlist);
        query = query.replace("__WATCHLIST_ID_HOLDER__", watchlistId);
        query = query.replace("__SYMBOL_ID_HOLDER__", symbolId);

        final HttpMetric myTrace = FirebasePerformance.getInstance().newHttpMetric(query, FirebasePerformance.HttpMethod.GET);
        myTrace.start();

        // Mark the watchlists as changed
        WatchListsFragment.watchlistEdited = true;

        // watchlistEdited is already set at this point, before any reply, so it stays set even if
        // the delete fails.
        StringRequest watchlistInfoRequest = new StringRequest(Request.Method.GET, query,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        myTrace.stop();
                        // Parsing must come first because the consumer receives
                        // watchlistInfoResult; e.g. <Result errorNumber="0"/> delivers "0", and a
                        // body that fails to parse delivers "".
                        parseResult(response);
                        if (responseNotified)
                            return;
                        responseNotified = true;
                        consumer.deleteWatchlistSymbolResult(watchlistInfoResult);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An expired token or a reply rejected by parseNetworkResponse also ends here, so
                // in those cases the only trace is this log line.
                TTLog.e("Exception", " DeleteWatchlistSymbolExecutor, No data fetched " + error.toString());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Get the standard headers and let DataFetcher process them
                Map<String, String> headers = StandardRequestHeader.getHeaderMap(false, context);
                // Volley sends whatever map processRequestHeader, inherited from DataFetcher,
                // returns for the standard headers.
                return processRequestHeader(headers, context);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Debug the headers
                Util.debugHeaderMap(response.headers, "response_header", "DeleteWatchlistSymbolExecutor");

                String retXML = "";
                Response result;
                try {
                    // Stays "" if decoding throws, so the token and result checks then see an
                    // empty body.
                    retXML = new String(response.data, "utf-8");
                } catch (Exception e) {
                }
                /**
                 * Check the Token Status for Expired
                 * and check the result of downloaded xml
                 */
                boolean checkToken = Util.isTokenExpired( retXML );
                boolean checkResult = Util.checkResultErrorNumber( retXML );

                String responseSource = response.headers.get("X-Android-Response-Source");

                // if TOKEN is expired token
                if(checkToken){
                    // An expired token overrides the other checks: tokenExpired runs and the reply
                    // becomes an error.
                    tokenExpired( context );
                    return Response.error(new VolleyError(response));
                }
                // Success needs the X-Android-Response-Source header to be present and to contain
                // 200, and Util.checkResultErrorNumber to accept the body; failing any one of
                // them, including a missing header, gives an error.
                if (responseSource != null && (responseSource.contains("200")) && checkResult) {
                    // An empty entry is enough, because setShouldCache(false) keeps the reply out
                    // of the cache.
                    Cache.Entry entry = new Cache.Entry();
                    result = Response.success(retXML, entry);
                } else {
                    result = Response.error(new VolleyError(response));
                }
                return result;
            }
        };

        myTrace.setRequestPayloadSize(query.length());
        watchlistInfoRequest.setShouldCache(false);
        VolleySingleton.getInstance(context).addToRequestQueue(watchlistInfoRequest, "DeleteWatchlistSymbolExecutor");
    }
    /**
     * Runs on the thread that delivers onResponse and writes only watchlistInfoResult.
     */
    private void parseResult(String response)
    {
        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            saxParserFactory.setValidating(false);
            // Do not resolve external entities
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = saxParserFactory.newSAXParser();
            DefaultHandler handler = new DefaultHandler() {
                Symbol currentSymbol;
                MarketDepth currentMarketDepth;

                @Override
                public void startElement(String uri, String localName,
                                         String qName, Attributes attributes) throws SAXException {

                    // Matching ignores case; with several Result elements the last one wins, and a
                    // missing errorNumber attribute yields "".
                    if (localName.equalsIgnoreCase("Result")) {
                        watchlistInfoResult = Util.getAttributeValue(attributes, "errorNumber", "");
                    }
                }};
            saxParser.parse(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8.name())), handler);
        } catch (Exception e) {
            // The log text names WatchlistInfoFetcher, so failures from this class appear under
            // that string; the result is reset to "" before the consumer reads it.
            TTLog.e("Exception", "WatchlistInfoFetcher parseResult   " + e.toString());
            watchlistInfoResult = "";
        }
    }
}
