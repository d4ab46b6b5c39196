package com.sollaro.android.crypto.datafetching.watchlistfetcher;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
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
import com.sollaro.android.crypto.list.watchlist.watchlistserver.WatchListsFragment;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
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
 * This class is responsible for creating a watchlist.
 * The server answers with an XML Result element that carries the errorNumber
 * and a Watchlist element with the id of the new watchlist.
 */

public class CreateWatchlist extends DataFetcher
{
    /**
     * Set on the first delivered response and never cleared, so one instance notifies its consumer
     * at most once. Later calls on the same instance still send requests but stay silent.
     */
    protected boolean responseNotified = false;
    /**
     * Holds the errorNumber of the last Result element parsed. It is empty when no Result element
     * is found or parsing fails.
     */
    private String watchlistInfoResult = "";
    /**
     * Holds the id attribute of the last Watchlist element parsed. It is never reset, so it can
     * carry a value from an earlier response.
     */
    private String watchlistId = "";
    private Context context;

    /**
     * Constructor method
     *
     * @param context context used for the resources and the request queue
     */
    public CreateWatchlist(Context context)
    {
        this.context = context;
    }

    /**
     * Consumer interface
     */
    public interface ICreateWatchlistConsumer
    {
        /**
         * Method called when server response received
         *
         * @param result the result of the watchlist created info
         * @param watchlistId id of the created watchlist
         */
        void watchlistCreated(String result, String watchlistId);
    }

    /**
     * Method responsible to create the watchlist
     *
     * @param consumer consumer of the data fetcher
     */
    public synchronized void createWatchlist(final ICreateWatchlistConsumer consumer, String watchlistName)
    {
        String request = context.getResources().getString(R.string.data_server) + context.getResources().getString(R.string.create_watchlist);
        // The name goes into the URL percent-encoded. replace swaps every occurrence of the
        // placeholder.
        request = request.replace("__WATCHLIST_NAME_HOLDER__", Uri.encode(watchlistName));

        // The metric starts and WatchListsFragment.watchlistEdited is raised before the request is
        // queued, whether or not creation succeeds.
        final HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(request, FirebasePerformance.HttpMethod.GET);
        metric.start();

        //watchlist changed
        WatchListsFragment.watchlistEdited = true;

        // This listener runs only when parseNetworkResponse returns success. Every other path
        // reaches the error listener, which logs and hands the consumer empty results.
        final StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, request,
                new Response.Listener<String>()
                {
                    public void onResponse(String response)
                    {
                        // Update metrics with response data
                        metric.stop();

                        // Parsing comes before the notified check, so both fields are refreshed
                        // even for a response that never reaches the consumer.
                        parseResult(response);

                        if (responseNotified)
                            return;

                        responseNotified = true;
                        consumer.watchlistCreated(watchlistInfoResult, watchlistId);
                    }
                }, new Response.ErrorListener()
        {
            public void onErrorResponse(VolleyError error)
            {
                TTLog.e("Exception", " " + "CreateWatchlist, No data fetched " + error.toString());
                if (responseNotified)
                    return;

                responseNotified = true;
                consumer.watchlistCreated("", "");

            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                // Headers are rebuilt each time Volley asks for them.
                return processRequestHeader(StandardRequestHeader.getHeaderMap(false, context), context);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response)
            {
                Util.debugHeaderMap(response.headers, "response_header", "CreateWatchlist");
                String parsed = "";
                try
                {
                    // If decoding fails, parsed stays empty and goes through the checks below as
                    // an empty body.
                    parsed = new String(response.data, "utf-8");
                } catch (Exception e)
                {
                }

                //Handle differently if auth has failed - e.g. trigger re-authentication

                if(Util.isTokenExpired(parsed))
                {
                    // An expired token becomes an error response, so the consumer gets "".
                    tokenExpired(context);
                    return Response.error(new VolleyError(response));
                }

                //check for error code:
                boolean hasNoError = Util.checkResultErrorNumber(parsed);

                //mediate caching of data
                if (response.headers.containsKey("X-Android-Response-Source") && response.headers.get("X-Android-Response-Source").contains("200") && hasNoError)
                {
                    // Success needs the X-Android-Response-Source header to contain "200" and no
                    // error number in the body. A missing header alone makes this an error. The
                    // empty Cache.Entry is not stored because caching is off.
                    return Response.success(parsed, new Cache.Entry());
                } else
                {
                    return Response.error(new VolleyError(response));
                }

            }
        };

        // This counts URL characters, not bytes.
        metric.setRequestPayloadSize(request.length());

        stringRequest.setShouldCache(false);
        // One retry is allowed, so the same create GET may reach the server twice. The timeout
        // doubles after backoff (t + t × 1).
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS /*timeout*/, 1 /*retries*/, 1 /*backoff*/));
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest, "CreateWatchlist");
    }


    /**
     * Method responsible to parse the xml response of the server
     */
    private void parseResult(String result)
    {
        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setValidating(false);
            SAXParser sp = spf.newSAXParser();

            DefaultHandler dh = new DefaultHandler()
            {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
                {
                    // The match ignores case, and each Result element overwrites the previous
                    // value, so the last one wins.
                    if (localName.equalsIgnoreCase("Result"))
                    {
                        watchlistInfoResult = Util.getAttributeValue(attributes, "errorNumber", "");
                    }
                    // This is checked independently of Result, so one element is tested against
                    // both names.
                    if (localName.equalsIgnoreCase("Watchlist"))
                    {
                        watchlistId = Util.getAttributeValue(attributes, "id", "");
                    }
                }

                @Override
                public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException
                {
                    // external entities are never loaded
                    return new InputSource(new StringReader(""));
                }
            };

            // The text is encoded back to UTF-8 bytes, matching the charset Volley decoded it
            // with.
            sp.parse(new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8.name())), dh);
        } catch (Exception e)
        {
            TTLog.e("Exception", getClass().getName() + " parseChecklistData  " + e.toString());
            // Only the result is cleared. watchlistId keeps any id read before the exception or
            // left from an earlier response.
            watchlistInfoResult = "";
        }
    }
}
