/*
 * Sends a GET request that deletes one server watchlist, chosen by id, and reports the server's
 * errorNumber string back through IDeleteWatchlistConsumer. deleteWatchlist builds the URL from
 * two string resources, starts a Firebase HTTP metric, sets WatchListsFragment.watchlistEdited and
 * queues a Volley StringRequest. parseNetworkResponse runs first and decides whether the reply
 * counts as success; then either onResponse or onErrorResponse runs. On success parseResult reads
 * the Result element into watchlistInfoResult, and onResponse hands that value to the consumer,
 * while responseNotified keeps each instance to one delivered result.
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
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeleteWatchlistExecutor extends DataFetcher {

    public DeleteWatchlistExecutor(Context context) {
        this.context = context;
    }

    public interface  IDeleteWatchlistConsumer{
        void watchlistDeleteResult(String val);
    }

    /**
     * Set by the first delivery, on success or on error, and never reset, so each instance calls a
     * consumer at most once; later replies are still parsed but not passed on.
     */
    protected boolean responseNotified = false;
    private Context context;
    /**
     * Last errorNumber read by parseResult; it starts as "" and keeps its earlier value if a reply
     * has no Result element.
     */
    private String  watchlistInfoResult = "";

    /**
     * The lock covers only building and queueing the request; the listeners run later, outside it.
     * Example: with watchlistId "42", every __WATCHLIST_ID_HOLDER__ in the joined server-plus-path
     * resource becomes 42.
     */
    public synchronized void deleteWatchlist(final IDeleteWatchlistConsumer consumer, String watchlistId){

        String query = context.getResources().getString(R.string.data_server) + context.getResources().getString(R.string.delete_watchlist);
        query = query.replace("__WATCHLIST_ID_HOLDER__", watchlistId);
        final HttpMetric myTrace = FirebasePerformance.getInstance().newHttpMetric(query, FirebasePerformance.HttpMethod.GET);
        myTrace.start();

        // Mark the watchlists as changed
        WatchListsFragment.watchlistEdited = true;

        // watchlistEdited is set above before any reply arrives, so it stays set even when this
        // request fails.
        StringRequest watchlistInfoRequest = new StringRequest(Request.Method.GET, query,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        myTrace.stop();
                        // parseResult must run before the consumer call because it fills
                        // watchlistInfoResult, the value the consumer receives; e.g. a body with
                        // <Result errorNumber="0"/> delivers "0".
                        parseResult(response);
                        if (responseNotified)
                            return;
                        responseNotified = true;
                        consumer.watchlistDeleteResult(watchlistInfoResult);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On any failure, including an expired token, a log line is written and the
                // consumer gets "".
                TTLog.e("Exception", " DeleteWatchlistExecutor, No data fetched " + error.toString());
                if (responseNotified)
                    return;
                responseNotified = true;
                consumer.watchlistDeleteResult("");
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
                Util.debugHeaderMap(response.headers, "response_header", "DeleteWatchlistExecutor");

                // Stays "" if decoding throws, so the checks below then run on an empty body.
                String retXML = "";
                Response result;
                try {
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
                    // An expired token overrides every other check: tokenExpired runs and the
                    // request fails, which sends it to the error listener.
                    tokenExpired( context );
                    return Response.error(new VolleyError(response));
                }
                // Success needs all three: the X-Android-Response-Source header is present, it
                // contains 200, and Util.checkResultErrorNumber accepted the body; a missing
                // header alone makes the reply an error.
                if (responseSource != null && (responseSource.contains("200")) && checkResult) {
                    // An empty cache entry is enough, since setShouldCache(false) below keeps this
                    // reply out of the cache.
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
        VolleySingleton.getInstance(context).addToRequestQueue(watchlistInfoRequest, "DeleteWatchlistExecutor");
    }

    /**
     * Runs on the thread that delivers onResponse. Any parse failure is logged and resets the
     * result to "", which is then what the consumer gets.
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

                @Override
                public void startElement(String uri, String localName,
                                         String qName, Attributes attributes) throws SAXException {

                    // localName is compared without case, so <result> also matches; if several
                    // Result elements appear the last one wins, and a missing errorNumber
                    // attribute gives "".
                    if (localName.equalsIgnoreCase("Result")) {
                        watchlistInfoResult = Util.getAttributeValue(attributes, "errorNumber", "");
                    }

                }



            };
            saxParser.parse(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8.name())), handler);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " parseChecklistData  " + e.toString());
            watchlistInfoResult = "";
        }
    }
}
