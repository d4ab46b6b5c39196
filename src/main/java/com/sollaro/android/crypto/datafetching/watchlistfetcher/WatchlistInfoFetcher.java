/*
 * Fetches the contents of one server watchlist with a GET request and gives the caller a list of
 * Symbol objects with quotes and market depth, plus the server's errorNumber string.
 * getWachlistInfo fills the watchlist id and two attribute-list resources into the URL, times the
 * call with a Firebase HTTP metric and queues a Volley StringRequest. That request's
 * parseNetworkResponse decides whether the reply counts as success. On success the raw body goes
 * to Util.saveWidgetData, and parseWatchlistSymbols appends one Symbol per Symbol element to
 * symbolArrayList. The list then goes to SymbolsArrayUtil.fillCommonSymbolsList with
 * DataConfiguration's commonSymbolsList, and the consumer receives the result and that same list.
 * On failure only a log line is written.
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
import com.sollaro.android.crypto.datafetching.SymbolParser;
import com.sollaro.android.crypto.datafetching.VolleySingleton;
import com.sollaro.android.crypto.model.MarketDepth;
import com.sollaro.android.crypto.model.StringPair;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.model.SymbolsArrayUtil;
import com.sollaro.android.crypto.util.Formatters;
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
 * This executor is used to fetch the info of watchlist.
 *
 */

public class WatchlistInfoFetcher extends DataFetcher {

    /**
     * Consumer Interface
     *
     * */
    public interface IWatchlistInfoConsumer {
        /**
         * result is the last errorNumber read, or "" after a parse failure; symbolArrayList is
         * this fetcher's own list, not a copy.
         */
        void watchlistInfoFetched(String result , ArrayList<Symbol> symbolArrayList);
    }

    /**
     * Set on the first successful delivery and never reset, so each instance calls a consumer at
     * most once; the error listener leaves it untouched.
     */
    protected boolean responseNotified = false;
    private Context context;
    private String watchlistInfoResult = "";
    /**
     * Created once per instance and never cleared here, so each successful reply appends its
     * symbols after those of earlier replies.
     */
    private ArrayList<Symbol>  symbolArrayList;

    public WatchlistInfoFetcher(Context context){
        this.symbolArrayList = new ArrayList<>();
        this.context = context;
    }

    /**
     * The lock covers only building and queueing; callbacks run later, outside it. Example:
     * watchlistId "3" replaces __WATCHLIST_ID_HOLDER__, while __SYMBOL_INFO_HOLDER__ and
     * __QUOTE_INFO_HOLDER__ take the text of the symbol_info_attributes and quote_info_attributes
     * resources.
     */
    public synchronized void getWachlistInfo(final IWatchlistInfoConsumer consumer, String watchlistId){

        String query = context.getResources().getString(R.string.data_server) + context.getResources().getString(R.string.watchlistPage);
        query = query.replace("__WATCHLIST_ID_HOLDER__", watchlistId);
        query = query.replace("__SYMBOL_INFO_HOLDER__", context.getResources().getString(R.string.symbol_info_attributes));
        query = query.replace("__QUOTE_INFO_HOLDER__", context.getResources().getString(R.string.quote_info_attributes));

        final HttpMetric myTrace = FirebasePerformance.getInstance().newHttpMetric(query, FirebasePerformance.HttpMethod.GET);
        myTrace.start();

        StringRequest watchlistInfoRequest = new StringRequest(Request.Method.GET, query,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        myTrace.stop();
                        // Save the widget data
                        Util.saveWidgetData(context, response);
                        // Parsing must precede fillCommonSymbolsList and the consumer call, since
                        // both read symbolArrayList; the widget data is saved from the raw body
                        // first, so it is stored even if parsing then throws.
                        parseWatchlistSymbols(response, symbolArrayList);
                        SymbolsArrayUtil.fillCommonSymbolsList(DataConfiguration.getInstance(context).commonSymbolsList, symbolArrayList, false);
                        // The list and the common symbols are updated even when a consumer was
                        // already notified; only the callback is skipped.
                        if (responseNotified)
                            return;
                        responseNotified = true;
                        consumer.watchlistInfoFetched(watchlistInfoResult, symbolArrayList);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An expired token or a reply rejected by parseNetworkResponse also ends here; no
                // callback reaches the consumer and no symbols are parsed.
                TTLog.e("Exception", " WatchlistInfoFetcher, No data fetched " + error.toString());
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
                Util.debugHeaderMap(response.headers, "response_header", "WatchlistInfoFetcher");

                String retXML = "";
                Response result;
                try {
                    // Stays "" if decoding throws, so the checks below then see an empty body.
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
                // 200, and Util.checkResultErrorNumber to accept the body; a missing header alone
                // gives an error.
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
        VolleySingleton.getInstance(context).addToRequestQueue(watchlistInfoRequest, "WatchlistInfoFetcher");
    }
    /**
     * Builds symbols by keeping the open Symbol and MarketDepth in handler fields, so inside a
     * Symbol the quote must come before MarketDepth, which reads currentSymbol.quote.decimals. A
     * quote or MarketDepth before any Symbol throws inside the handler. The catch then logs and
     * sets the result to "", while symbols appended before the failure stay in the list.
     */
    private void parseWatchlistSymbols(String response, ArrayList<Symbol> symbolsList)
    {
        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            saxParserFactory.setValidating(false);
            // Do not resolve external entities
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = saxParserFactory.newSAXParser();
            DefaultHandler handler = new DefaultHandler() {
                // currentSymbol keeps pointing at the last Symbol after it closes; only
                // currentMarketDepth is reset there, so depth never carries into the next symbol.
                Symbol currentSymbol;
                MarketDepth currentMarketDepth;

                @Override
                public void startElement(String uri, String localName,
                                         String qName, Attributes attributes) throws SAXException {

                    // Matching ignores case; with several Result elements the last errorNumber
                    // wins, and a missing attribute yields "".
                    if (localName.equalsIgnoreCase("Result")) {
                        watchlistInfoResult = Util.getAttributeValue(attributes, "errorNumber", "");
                    }

                    if (localName.equalsIgnoreCase("Symbol")) {
                        currentSymbol = new Symbol();
                        SymbolParser.updateSymbol(currentSymbol, attributes);
                    }
                    if (localName.equalsIgnoreCase("quote")) {
                        currentSymbol.quote = SymbolParser.getQuote(attributes);
                    }

                    // <MarketDepth>
                    if (localName.equalsIgnoreCase("MarketDepth")) {
                        // The decimals come from the quote already parsed for this symbol.
                        currentMarketDepth = new MarketDepth(currentSymbol.quote.decimals);
                    }
                    // <Bid>
                    if (localName.equalsIgnoreCase("Bid")) {
                        // Bids need both an open depth and a symbol, while asks below check only
                        // currentMarketDepth.
                        if ((currentMarketDepth != null) && (currentSymbol != null)) {
                            // do not include MarketDepth elements with zero price or zero size value
                            Double priceValue = Formatters.parseFullDouble(SymbolParser.getAttributeValue(attributes, "price", "0"));
                            Double sizeValue = Formatters.parseFullDouble(SymbolParser.getAttributeValue(attributes, "size", "0"));
                            // A missing price or size defaults to "0" and is dropped, as is an
                            // explicit zero; e.g. price="101.5" size="0" is skipped, while
                            // price="101.5" size="2" is added. The pair keeps the original
                            // attribute strings, not the parsed doubles.
                            if ((priceValue != 0) && (sizeValue != 0)) {
                                StringPair pair = new StringPair(SymbolParser.getAttributeValue(attributes, "price", "0"),
                                        SymbolParser.getAttributeValue(attributes, "size", "0"));
                                currentMarketDepth.addBid(pair);
                            }
                        }
                    }
                    // <Ask>
                    if (localName.equalsIgnoreCase("Ask")) {
                        if (currentMarketDepth != null) {
                            // do not include MarketDepth elements with zero price or zero size value
                            Double priceValue = Formatters.parseFullDouble(SymbolParser.getAttributeValue(attributes, "price", "0"));
                            Double sizeValue = Formatters.parseFullDouble(SymbolParser.getAttributeValue(attributes, "size", "0"));
                            // The same zero filter as for bids: both price and size must parse to
                            // non-zero values.
                            if ((priceValue != 0) && (sizeValue != 0)) {
                                StringPair pair = new StringPair(SymbolParser.getAttributeValue(attributes, "price", "0"), SymbolParser.getAttributeValue(attributes, "size", "0"));
                                currentMarketDepth.addAsk(pair);
                            }
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName)
                        throws SAXException {

                    // At the Symbol close, the depth gathered since MarketDepth opened, or null if
                    // none appeared, is attached to the quote, and the symbol is marked fetched
                    // and appended.
                    if (localName.equalsIgnoreCase("Symbol")) {
                        currentSymbol.quote.setMarketDepth(currentMarketDepth);
                        currentSymbol.dataAreFetched = true;
                        symbolsList.add(currentSymbol);
                        currentMarketDepth = null;
                    }

                }
            };
            saxParser.parse(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8.name())), handler);
        } catch (Exception e) {
            // The result becomes "", but symbols parsed before the failure remain in the list
            // handed to the consumer.
            TTLog.e("Exception", "WatchlistInfoFetcher parseWatchlistSymbols   " + e.toString());
            watchlistInfoResult = "";
        }
    }
}
