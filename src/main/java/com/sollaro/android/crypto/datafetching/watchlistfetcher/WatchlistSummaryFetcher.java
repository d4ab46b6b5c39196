/*
 * Builds a GET request to the data server's summary path, timed with an HTTP metric and sent
 * through the shared Volley queue with the standard headers adjusted by the inherited
 * processRequestHeader. parseNetworkResponse runs first on the response body. It stops on an
 * expired token, then keeps a response only if its result error number checks out and the platform
 * reports a 200 source. Any other response becomes a Volley error, which is only logged. A kept
 * response is parsed into this instance's own list. On the first such response it replaces the
 * shared DataConfiguration list and passes the Result errorNumber to the consumer.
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
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.DataFetcher;
import com.sollaro.android.crypto.datafetching.StandardRequestHeader;
import com.sollaro.android.crypto.datafetching.VolleySingleton;
import com.sollaro.android.crypto.model.WatchlistSummary;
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

/**
 * Requests the summaries of the user's watchlists and publishes them to
 * DataConfiguration.watchlistSummaries. Only a successful, OK-result response reaches the consumer.
 */
public class WatchlistSummaryFetcher extends DataFetcher {

    /**
     * The default Volley queue delivers responses on the main thread, so this callback runs there.
     */
    public interface IWatchlistSummaryConsumer {
        /**
         * result is the errorNumber of the Result element, "0" on success.
         */
        void watchlistSummaryFetched(String result);
    }

    /**
     * Never cleared, so an instance notifies its consumer at most once.
     */
    protected boolean responseNotified = false;
    /**
     * Used for the URL resources, the request headers, the queue and token-expiry handling.
     */
    private Context context;
    /**
     * Set from the last Result element the parser met, and reset to "" when parsing throws.
     */
    private String watchlistSummaryResult = "";
    /**
     * Scratch list for one response, filled by the parser before its contents are copied into the
     * shared list.
     */
    private ArrayList<WatchlistSummary> watchlistSummaries;

    public WatchlistSummaryFetcher(Context context) {
        this.context = context;
        watchlistSummaries = new ArrayList<>();
    }

    /**
     * The lock only covers building and queueing the request; the listeners run later, outside it.
     */
    public synchronized void getWatchlistSummary(final IWatchlistSummaryConsumer consumer, String tag) {

        final String urlString = context.getResources().getString(R.string.data_server) + context.getResources()
                .getString(R.string.watchlist_summary_url);
        // Times the request from here until onResponse stops the metric.
        final HttpMetric myHttpMetric = FirebasePerformance.getInstance().newHttpMetric(urlString,
                FirebasePerformance.HttpMethod.GET);
        myHttpMetric.start();
        StringRequest request = new StringRequest(Request.Method.GET, urlString, new Response.Listener<String>() {
            @Override public void onResponse(String response) {
                myHttpMetric.stop();
                // Cleared first so that entries from an earlier response on this instance don't
                // pile up with the new ones.
                watchlistSummaries.clear();
                parseWatchlistSummaries(response);
                if (responseNotified) {
                    return;
                }
                responseNotified = true;
                // Refilled in place, so lists and adapters holding the shared list see the new
                // summaries.
                DataConfiguration.getInstance().watchlistSummaries.clear();
                DataConfiguration.getInstance().watchlistSummaries.addAll(watchlistSummaries);
                // Passes the errorNumber just parsed, or "" if parsing failed part way.
                consumer.watchlistSummaryFetched(watchlistSummaryResult);
            }
        }, new Response.ErrorListener() {
            // This path also receives the responses that parseNetworkResponse turned into errors;
            // the consumer is not called for any of them.
            @Override public void onErrorResponse(VolleyError volleyError) {
                TTLog.e("Exception", " WatchlistSummaryFetcher, No data fetched " + volleyError.toString());
            }
        }) {
            @Override public Map<String, String> getHeaders() throws AuthFailureError {
                // Builds the standard header map with the false flag and passes it through
                // DataFetcher's processRequestHeader.
                return processRequestHeader(StandardRequestHeader.getHeaderMap(false, context), context);
            }

            @Override protected Response<String> parseNetworkResponse(NetworkResponse response) {

                // Logs the response headers for debugging.
                Util.debugHeaderMap(response.headers, "response_header", "WatchlistSummaryFetcher");

                String receivedString = "";
                try {
                    // If decoding fails, the body stays "".
                    receivedString = new String(response.data, "utf-8");
                } catch (Exception e) {
                }

                // The expired token is checked before anything else; tokenExpired is told and the
                // request fails, so nothing is parsed.
                if (Util.isTokenExpired(receivedString)) {
                    tokenExpired(context);
                    return Response.error(new VolleyError(response));
                }

                boolean isResultOk = Util.checkResultErrorNumber(receivedString);

                // Android's HttpURLConnection adds this header with the status code in its value,
                // e.g. "NETWORK 200"; a value such as "NETWORK 304" fails the check. containsKey
                // comes first, so get() is never called for a missing header.
                if (response.headers.containsKey("X-Android-Response-Source") &&
                        response.headers.get("X-Android-Response-Source").contains("200") &&
                        isResultOk) {
                    // An empty cache entry goes with the string; setShouldCache(false) below keeps
                    // the request out of the cache as well.
                    return Response.success(receivedString, new Cache.Entry());
                }
                return Response.error(new VolleyError(response));
            }
        };

        // A GET has no body, so the URL's character count is what gets recorded as payload size.
        myHttpMetric.setRequestPayloadSize(urlString.length());
        // Every call goes to the network rather than to Volley's cache.
        request.setShouldCache(false);
        // The tag lets this request be found in the queue.
        VolleySingleton.getInstance(context).addToRequestQueue(request, tag);
    }

    /**
     * Matches elements by name, ignoring case, wherever they sit in the tree. If an exception
     * stops the parse, the summaries already added are kept.
     */
    private void parseWatchlistSummaries(String xmlString) {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setValidating(false);
            try {
                // Turns off resolution of external entities. A parser that rejects these features
                // throws, and parsing then continues with its defaults.
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // parser does not support these features
            }
            SAXParser sp = spf.newSAXParser();
            DefaultHandler handler = new DefaultHandler() {
                @Override public void startElement(String uri, String localName, String qName, Attributes attributes) throws
                        SAXException {

                    if (localName.equalsIgnoreCase("Result")) {
                        watchlistSummaryResult = Util.getAttributeValue(attributes, "errorNumber", "");
                    }

                    if (localName.equalsIgnoreCase("WatchlistSummary")) {
                        String id = Util.getAttributeValue(attributes, "id", "");
                        String name = Util.getAttributeValue(attributes, "name", "");
                        // An absent attribute defaults to "0", and any value that is not an
                        // integer becomes 0.
                        int sortOrderID = parseInt(Util.getAttributeValue(attributes, "sortOrderID", "0"));
                        String hiddenString = Util.getAttributeValue(attributes, "hidden", "0");
                        // Only "1", or "true" in any case, hides the list. For example, "TRUE"
                        // gives true, while "yes" or an absent attribute gives false.
                        boolean hidden = hiddenString.equals("1") || hiddenString.equalsIgnoreCase("true");
                        int column = parseInt(Util.getAttributeValue(attributes, "column", "0"));
                        String sortOrder = Util.getAttributeValue(attributes, "sortOrder", "");
                        int totalRecords = parseInt(Util.getAttributeValue(attributes, "totalRecords", "0"));

                        // Entries are added in document order.
                        watchlistSummaries.add(new WatchlistSummary(id, name, sortOrderID, hidden, column, sortOrder, totalRecords));
                    }
                }
            };
            // The string is turned back into UTF-8 bytes for the parser.
            sp.parse(new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8.name())), handler);
        } catch (Exception e) {
            TTLog.e("Exception", "WatchlistSummaryFetcher parseWatchlistSummaries " + e.toString());
            // The result is cleared so that a partial parse is never reported to the consumer as
            // "0".
            watchlistSummaryResult = "";
        }
    }

    /**
     * A value that is not an integer counts as 0.
     */
    private static int parseInt(String value) {
        // Util.isStringInteger is checked before Integer.parseInt, so a non-integer value gives 0
        // instead of an exception inside the SAX handler.
        return Util.isStringInteger(value) ? Integer.parseInt(value) : 0;
    }
}
