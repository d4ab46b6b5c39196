/*
 * Builds a symbols-list URL from string resources, requests it through the shared Volley queue,
 * and passes the XML response to SymbolParser in update mode. This refreshes the caller's Symbol
 * objects in place before the consumer is notified. The request is timed with a Firebase HTTP
 * metric, and its headers come from StandardRequestHeader followed by processRequestHeader.
 * parseNetworkResponse turns an expired token, an error number or a non-200 response-source header
 * into a Volley error.
 */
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
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.model.SymbolsArrayUtil;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.util.ArrayList;
import java.util.Map;

public class SymbolsListDataFetcher extends DataFetcher {
    /**
     * Set after the first delivered response and never reset here, so later responses on the same
     * instance are not parsed or delivered (widget data is still saved).
     */
    protected boolean responseNotified = false;

    /**
     * Same as the full overload with includeMarketDepth false, which requests the plain quote
     * attributes.
     */
    public synchronized void fetchData(final ICryptoPairsConsumer dataConsumer, final Context
            context, final ArrayList<Symbol> symbolsToFetch,
                                       final boolean useCache, final boolean forWidget, final boolean isRefresh, String append) {
        fetchData(dataConsumer, context, symbolsToFetch, useCache, forWidget, isRefresh, append, false);
    }


    /**
     * Fetches the data of the given symbols and updates them from the response.
     *
     * @param includeMarketDepth include bid/ask information
     */
    public synchronized void fetchData(final ICryptoPairsConsumer dataConsumer, final Context
            context, final ArrayList<Symbol> symbolsToFetch,
                                       final boolean useCache, final boolean forWidget, final boolean isRefresh, String append, boolean includeMarketDepth) {

        // The URL template has three placeholders, filled in turn: symbol attributes, quote
        // attributes (market-depth or plain variant), then the symbols' decorative names.
        String urlPattern = context.getResources().getString(R.string.data_server) +
                context.getResources().getString(R.string.symbols_list_url);
        urlPattern = urlPattern.replace("__SYMBOL_INFO_HOLDER__", context.getResources().getString(R.string.symbol_info_attributes));
        if (includeMarketDepth) {
            urlPattern = urlPattern.replace("__QUOTE_INFO_HOLDER__", context.getResources().getString(R.string.quote_info_attributes_market_depth));
        } else {
            urlPattern = urlPattern.replace("__QUOTE_INFO_HOLDER__", context.getResources().getString(R.string.quote_info_attributes));
        }


        String symbolList = SymbolsArrayUtil.getSymbolsDecorativeNames(symbolsToFetch);
        // With no symbols, no request is made and the consumer is never called.
        if (symbolList == null || symbolList.isEmpty())
            return;
        String url = urlPattern.replace("__SYMBOL_HOLDER__", symbolList);
        final HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(url,
                FirebasePerformance.HttpMethod.GET);
        metric.start();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    public void onResponse(String response) {
                        metric.stop();
                        // Widget fetches save the raw response before the duplicate check and skip
                        // the list post-processing below.
                        if (forWidget)
                            Util.saveWidgetData(context, response);
                        if (responseNotified)
                            return;
                        // Update mode: the symbols in symbolsToFetch are changed in place, and the
                        // parser does not add to the list.
                        new SymbolParser().parseSymbols(response, symbolsToFetch, false, null);
                        if (!forWidget) {
                            // Runs in a fixed order: group symbols listed on different exchanges,
                            // remove empty symbols, then merge the results into the shared common
                            // list.
                            SymbolsArrayUtil.fillSameSymbolsOnDifferentExchangeList(symbolsToFetch);
                            SymbolsArrayUtil.removeEmptySymbols(symbolsToFetch);
                            SymbolsArrayUtil.fillCommonSymbolsList(DataConfiguration.getInstance().commonSymbolsList, symbolsToFetch, isRefresh);
                        }
                        // The consumer receives useCache; the flag is set only after dataFetched
                        // returns.
                        dataConsumer.dataFetched(useCache);
                        responseNotified = true;
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged, so the consumer is not called and the symbols keep their
                // previous data.
                TTLog.e("Exception", "SymbolsListDataFetcher No data fetched " + error.toString());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = StandardRequestHeader.getHeaderMap(useCache, context);
                params = processRequestHeader(params, context);
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                //log the response headers
                Util.debugHeaderMap(response.headers, "response_header", "list data fetcher");
                String responseString = "";
                try {
                    // Decoded as UTF-8 regardless of the declared charset; if decoding fails, the
                    // string stays empty.
                    responseString = new String(response.data, "utf-8");
                } catch (Exception e) {
                }
                // Token expiry is checked first; tokenExpired is called before the error is
                // returned.
                if (Util.isTokenExpired(responseString)) {
                    tokenExpired(context);
                    return Response.error(new VolleyError(response));
                }

                boolean isResponseOkWithoutErrorNumber = Util.checkResultErrorNumber(responseString);
                // Success needs the X-Android-Response-Source header to contain "200" and
                // checkResultErrorNumber to pass. Anything else, including a missing header, goes
                // to onErrorResponse instead.
                if (response.headers.containsKey("X-Android-Response-Source") && response.headers.get("X-Android-Response-Source").contains("200") && isResponseOkWithoutErrorNumber)
                    return Response.success(responseString, parseIgnoreCacheHeaders(response));
                else
                    return Response.error(new VolleyError(response));
            }
        };
        // Records the URL length as the payload size, since a GET carries no body.
        metric.setRequestPayloadSize(url.length());
        stringRequest.setShouldCache(useCache);
        // Queued under a tag built from "pairsSymbols " plus append.
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest, "pairsSymbols " + append);
    }
}
