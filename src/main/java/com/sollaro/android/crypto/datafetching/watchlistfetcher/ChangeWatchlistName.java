/*
 * Sends one GET that renames a watchlist and hands the server's errorNumber to a consumer.
 * changeWatchlistName fills the id and the percent-encoded name into a URL template from string
 * resources, marks WatchListsFragment.watchlistEdited true before queueing whatever the outcome,
 * times the call with a Firebase HTTP metric, and queues a Volley StringRequest.
 * parseNetworkResponse screens the decoded body for token expiry, the success marker and the error
 * number. Only a passing reply reaches onResponse, where parseResult fills the shared
 * watchlistInfoResult field before the consumer is told, at most once per instance.
 */
package com.sollaro.android.crypto.datafetching.watchlistfetcher;

import android.content.Context;
import android.net.Uri;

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
 * This class is responsible for changing the name of a watchlist.
 * The server answers with an XML Result element that carries the errorNumber.
 */

public class ChangeWatchlistName extends DataFetcher
{
    /**
     * Set true on the first delivery; after that, this instance parses further replies but never
     * passes them on.
     */
    protected boolean responseNotified = false;
    /**
     * Shared between parseResult and onResponse. It starts as "", keeps its old value if a reply
     * lacks a Result element, and becomes "" after a parse exception.
     */
    private String watchlistInfoResult = "";
    /**
     * Used for resources, headers, token-expiry handling and the request queue.
     */
    private Context context;

    /**
     * Constructor method
     *
     * @param context context used for the resources and the request queue
     */
    public ChangeWatchlistName(Context context)
    {
        this.context = context;
    }

    /**
     * Consumer interface
     */
    public interface IChangeWatchlistNameConsumer
    {
        /**
         * Method called when server response received
         *
         * @param result the result of the change watchlist name request
         */
        void watchlistNameChanged(String result);
    }

    /**
     * Method responsible to change the name of the watchlist
     *
     * @param consumer consumer of the data fetcher
     */
    public synchronized void changeWatchlistName(final IChangeWatchlistNameConsumer consumer, String watchlistID, String watchlistName)
    {
        // Base server string and endpoint template are joined first, so both placeholders must sit
        // in the endpoint string to be filled.
        String request = context.getResources().getString(R.string.data_server) + context.getResources().getString(R.string.change_watchlist_name);
        // The id goes in unencoded, unlike the name below.
        request = request.replace("__WATCHLIST_ID_HOLDER__", watchlistID);
        // The name goes into the URL percent-encoded. replace swaps every occurrence of the
        // placeholder.
        request = request.replace("__WATCHLIST_NAME_HOLDER__", Uri.encode(watchlistName));

        // The metric key is the full URL, so it holds the encoded name; only onResponse stops the
        // metric.
        final HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(request, FirebasePerformance.HttpMethod.GET);
        metric.start();

        //watchlist changed
        WatchListsFragment.watchlistEdited = true;

        // The success listener runs only when parseNetworkResponse returns success; token expiry
        // and failed checks route to the error listener instead.
        final StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, request,
                new Response.Listener<String>()
                {
                    public void onResponse(String response)
                    {
                        // Update metrics with response data
                        metric.stop();

                        // Parsing runs before the latch check, so a later success on the same
                        // instance still updates watchlistInfoResult without being delivered.
                        parseResult(response);

                        if (responseNotified)
                            return;

                        responseNotified = true;
                        // Passes the errorNumber string: the last Result element's value, "" after
                        // a parse failure, or the old value when this reply had no Result element.
                        consumer.watchlistNameChanged(watchlistInfoResult);
                    }
                }, new Response.ErrorListener()
        {
            // Logs the failure only; the consumer is not notified and responseNotified stays
            // false.
            public void onErrorResponse(VolleyError error)
            {
                TTLog.e("Exception", " " + "ChangeWatchlistName, No data fetched " + error.toString());

            }
        })
        {
            // Called by Volley at send time; the header map built with false and the context is
            // handed to processRequestHeader, and its result is sent.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                return processRequestHeader(StandardRequestHeader.getHeaderMap(false, context), context);
            }

            // Runs before either listener; returning an error sends the request to the error
            // listener, a success to onResponse.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response)
            {
                Util.debugHeaderMap(response.headers, "response_header", "ChangeWatchlistName");
                // A decoding exception is swallowed, leaving "" to go through the token and error
                // checks.
                String parsed = "";
                try
                {
                    parsed = new String(response.data, "utf-8");
                } catch (Exception e)
                {
                }

                //Handle differently if auth has failed - e.g. trigger re-authentication

                if(Util.isTokenExpired(parsed))
                {
                    // Token expiry wins over every other check; tokenExpired gets the context and
                    // the request ends as an error, so the consumer is not called.
                    tokenExpired(context);
                    return Response.error(new VolleyError(response));
                }

                //check for error code:
                boolean hasNoError = Util.checkResultErrorNumber(parsed);

                //mediate caching of data
                if (response.headers.containsKey("X-Android-Response-Source") && response.headers.get("X-Android-Response-Source").contains("200") && hasNoError)
                {
                    // All three conditions must hold: the header is present, its value contains
                    // "200", and hasNoError is true. A value without "200", or no header, gives an
                    // error even when the body reports no error.
                    return Response.success(parsed, new Cache.Entry());
                } else
                {
                    return Response.error(new VolleyError(response));
                }

            }
        };

        // The URL length in characters, encoded name included, is logged as the payload size.
        metric.setRequestPayloadSize(request.length());

        // Caching is off, so the empty Cache.Entry is never written; no retry policy is set, so
        // Volley's default one applies.
        stringRequest.setShouldCache(false);
        // Queuing returns at once; the listeners fire later, outside the synchronized block.
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest, "ChangeWatchlistName");
    }


    /**
     * Method responsible to parse the xml response of the server
     */
    private void parseResult(String result)
    {
        try
        {
            // Each call builds its own non-validating parser, so parses share no parser state.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setValidating(false);
            SAXParser sp = spf.newSAXParser();

            DefaultHandler dh = new DefaultHandler()
            {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
                {
                    // Case-insensitive match. Each Result element overwrites the field, so the
                    // last one wins; other elements leave it untouched.
                    if (localName.equalsIgnoreCase("Result"))
                    {
                        watchlistInfoResult = Util.getAttributeValue(attributes, "errorNumber", "");
                    }
                }

                @Override
                public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException
                {
                    // external entities are never loaded
                    return new InputSource(new StringReader(""));
                }
            };

            // The response string is re-encoded to UTF-8 bytes for the parser.
            sp.parse(new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8.name())), dh);
        } catch (Exception e)
        {
            // Any exception is logged and resets the field to "", discarding even a value read
            // earlier in the same reply.
            TTLog.e("Exception", getClass().getName() + " parseChecklistData  " + e.toString());
            watchlistInfoResult = "";
        }
    }
}
