/*
 * Builds a portfolio-page request URL from string resources, sends it as an uncached Volley GET,
 * fills the supplied PortfolioPage from the XML reply, and reports the reply's Result error number
 * to a consumer once. parseNetworkResponse runs first and picks the path: a token-expired body or
 * a failed status or Result check goes to the error listener, and anything else goes to the
 * success listener. The success listener hands the body to parsePortfolioData, whose SAX handler
 * sets page fields and appends one Position per Position element. It then drops positions without
 * a symbol and passes portfolioPositionDataResult to the consumer. The responseNotified flag is
 * never reset in this class, so each instance notifies its consumer at most once.
 */
package com.sollaro.android.crypto.datafetching.portfoliofetcher;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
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
import com.sollaro.android.crypto.model.portfoliomodel.PortfolioPage;
import com.sollaro.android.crypto.model.portfoliomodel.Position;
import com.sollaro.android.crypto.util.Formatters;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class used to handle portfolio position response
 */
public class PortfolioPositionDataFetcher extends DataFetcher {

    /* boolean to indicate that the portfolio list result is notified to the consumer */
    protected boolean responseNotified = false;

    /* error number read from the Result tag of the response */
    private String portfolioPositionDataResult = "";

    /* variable used to store the portfolio page */
    private PortfolioPage portfolioPage;

    /**
     * Used for resource strings, request headers, the request queue and tokenExpired, and kept for
     * as long as the fetcher lives.
     */
    private Context context;
    /**
     * Constructor method
     *
     * @param context
     * @param portfolioPage
     */
    public PortfolioPositionDataFetcher(Context context, PortfolioPage portfolioPage) {
        this.context = context;
        this.portfolioPage = portfolioPage;
        // Positions are only ever appended in endElement, so without this clear a reused
        // PortfolioPage would keep entries from an earlier fetch and show them twice.
        portfolioPage.getPositionArrayList().clear();
    }

    /**
     * Method used to configure and submit the portfolio page request
     *
     * @param portfolioId                   - portfolio ID
     * @param iPortfolioPositionDataConsumer - interface to be implemented by the consumer
     */
    public synchronized void getPortfolioPositionData(IPortfolioPositionDataConsumer iPortfolioPositionDataConsumer, String portfolioId) {

        // String.replace swaps every occurrence, so with portfolioId "42" each "__ID_HOLDER__" in
        // the portfolio_page resource becomes "42". The id goes in unencoded, and a null id makes
        // replace throw NullPointerException before any request is made.
        String portfolioPageUrl = (context.getResources().getString(R.string.data_server) +
                context.getResources().getString(R.string.portfolio_page)).replace("__ID_HOLDER__", portfolioId)
                .replace("__SYMBOL_INFO_HOLDER__", context.getResources().getString(R.string.symbol_info_attributes))
                .replace("__QUOTE_INFO_HOLDER__", context.getResources().getString(R.string.quote_info_attributes));

        // The metric is keyed by the full URL including the portfolio id. It is stopped in the
        // success listener.
        final HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(portfolioPageUrl, FirebasePerformance.HttpMethod.GET);
        metric.start();

        // Request a string response from the provided URL.
        StringRequest portfolioPagedRequest = new StringRequest(StringRequest.Method.GET, portfolioPageUrl,
                // Success listener
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String xmlResponse) {

                        // Stopping before parsing means the measured time covers the network call
                        // and parseNetworkResponse but not the SAX parse below.
                        metric.stop();
                        // Parsing finishes synchronously, so the page is fully filled before the
                        // consumer is called below. If parsing throws, the consumer receives "".
                        parsePortfolioData(xmlResponse);

                        // Because the flag is never reset here, a second call on the same instance
                        // still sends and parses a request, but its consumer is never called.
                        // Consumers receive the Result errorNumber, or "" if parsing failed.
                        if (!responseNotified) {

                            // set the responseNotified to true
                            responseNotified = true;

                            // remove positions without symbol
                            for (Iterator<Position> iterator = DataConfiguration.getInstance().selectedPortfolioPage.getPositionArrayList().iterator(); iterator.hasNext(); ) {
                                // This loop filters
                                // DataConfiguration.getInstance().selectedPortfolioPage, not the
                                // portfolioPage field. The two lists are the same only when the
                                // caller passed that page to the constructor.
                                Position position = iterator.next();
                                // A position has a null symbol only if no Symbol element had been
                                // parsed before its Position element closed.
                                if (position.getSymbol() == null) {
                                    // Removing through the iterator is required, because removing
                                    // from the list while iterating it would throw
                                    // ConcurrentModificationException.
                                    iterator.remove();
                                }
                            }

                            // handle the received information
                            iPortfolioPositionDataConsumer.portfolioPositionResult(portfolioPositionDataResult);
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are logged, and the consumer is called with an empty result. This
                // includes token expiry and a rejected Result tag from parseNetworkResponse.
                TTLog.e("Exception", " PortfolioPositionDataFetcher, No data fetched " + error.toString());
                // Shares the flag with the success path, so whichever listener runs first for this
                // instance is the only one that reaches the consumer.
                if (!responseNotified) {
                    responseNotified = true;
                    // A parse failure on the success path also yields "", so consumers see both
                    // failures as the same case.
                    iPortfolioPositionDataConsumer.portfolioPositionResult("");
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Volley asks for headers whenever it performs the request, so the map is rebuilt
                // from StandardRequestHeader with the false flag and passed through the inherited
                // processRequestHeader each time.
                return processRequestHeader(StandardRequestHeader.getHeaderMap(false, context), context);
            }

            // Runs on a Volley network thread before either listener. Its success or error return
            // decides which listener Volley calls.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                // Logs the response headers under this class's tag before the body is checked.
                Util.debugHeaderMap(response.headers, "response_header", "PortfolioPositionDataFetcher");

                // Starts empty, so if decoding fails the token and Result checks below run on an
                // empty body.
                String parsed = "";
                try {
                    parsed = new String(response.data, "utf-8");
                } catch (Exception e) {
                    // ignored, the empty body is checked below
                }

                // check if token expired
                if (Util.isTokenExpired(parsed)) {
                    // tokenExpired runs on the network thread before the error is returned. The
                    // error listener then logs and hands "" to the consumer.
                    tokenExpired(context);

                    // tokenExpired has already run at this point. Returning an error routes the
                    // request to the error listener.
                    return Response.error(new VolleyError(response));
                }

                // Which error numbers pass is decided inside Util.checkResultErrorNumber from the
                // raw body text, before any SAX parsing happens.
                boolean resultTagOk = Util.checkResultErrorNumber(parsed);

                // Both checks must pass. The header must exist and its value must contain "200",
                // so a value such as "NETWORK 200" passes, but a value without "200", or a missing
                // header, fails even with a good body.
                if ((response.headers.containsKey("X-Android-Response-Source") && response.headers.get("X-Android-Response-Source").contains("200")) &&
                        resultTagOk) {

                    // An empty Cache.Entry is enough here, because setShouldCache(false) below
                    // keeps Volley from storing the reply.
                    return Response.success(parsed, new Cache.Entry());

                } else {

                    // Wraps the raw NetworkResponse so the error listener's log line carries it.
                    return Response.error(new VolleyError(response));
                }
            }

        };

        //Added performance HttpMetrics call which is used for monitoring the network performance
        metric.setRequestPayloadSize(portfolioPageUrl.length());

        // don't cache this request
        portfolioPagedRequest.setShouldCache(false);

        // Add the request to the RequestQueue.
        VolleySingleton.getInstance(context).addToRequestQueue(portfolioPagedRequest, "PortfolioPositionDataFetcher");

    }

    /**
     * Interface used for portfolio result result consumer
     */
    public interface IPortfolioPositionDataConsumer {
        /**
         * Called at most once per fetcher instance, with the Result element's errorNumber or "" on
         * any failure.
         */
        void portfolioPositionResult(String portfolioPositionResult);
    }

    /**
     * Method used to parse the response from portfolio service call
     *
     * @param response - portfolio service response
     */
    private void parsePortfolioData(String response) {

        // The page is updated element by element, so an exception part way through leaves the
        // fields and positions set before the failure in place.
        try {

            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

            // Turns off DTD validation only. It does not stop entity processing, which
            // resolveEntity below handles.
            saxParserFactory.setValidating(false);

            // A new factory and parser are made on each call, so no parser state is shared between
            // responses.
            SAXParser saxParser = saxParserFactory.newSAXParser();

            // The handler writes straight into the outer portfolioPositionDataResult and
            // portfolioPage fields as elements are seen.
            DefaultHandler handler = new DefaultHandler() {

                // Holds the most recent Symbol element. It is not cleared when a Position closes,
                // so a Position with no Symbol of its own takes the previous one.
                private Symbol symbol;
                // Holds the Position being built between its start and end tags. It is added to
                // the page only in endElement.
                private Position position;

                // Every external entity or DTD reference resolves to empty text, so the parser
                // never reads a file or URL while parsing.
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // never load external entities
                    return new InputSource(new StringReader(""));
                }

                // Each tag is compared case-insensitively against every name below. The checks are
                // independent ifs, not an else chain.
                @Override
                public void startElement(String uri, String localName, String qName,
                                         Attributes attributes) throws SAXException {

                    if (localName.equalsIgnoreCase("Result")) {
                        // If there are several Result elements, the last one wins. The field is
                        // not reset before parsing, so a reply without Result keeps the earlier
                        // value.
                        portfolioPositionDataResult = (Util.getAttributeValue(attributes, "errorNumber", ""));
                    }

                    // Missing numeric attributes are passed to the formatters as "-1", and missing
                    // text attributes become "".
                    if (localName.equalsIgnoreCase("PortfolioPage")) {

                        String id = (Util.getAttributeValue(attributes, "id", ""));
                        portfolioPage.setId(id);

                        String dateCreated = (Util.getAttributeValue(attributes, "dateCreated", ""));
                        // The pattern has no zone, so the value is read in the device's default
                        // time zone. An empty or malformed attribute throws ParseException and
                        // stores a null date.
                        SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        Date finalDateCreated = null;
                        try {
                            finalDateCreated = dateFormatLocal.parse(dateCreated);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        portfolioPage.setDateCreated(finalDateCreated);

                        String name = (Util.getAttributeValue(attributes, "name", ""));
                        portfolioPage.setName(name);

                        String currencyId = (Util.getAttributeValue(attributes, "currencyID", ""));
                        portfolioPage.setCurrencyID(currencyId);

                        double capital = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "capital", "-1"));
                        portfolioPage.setCapital(capital);

                        double percentageGainsLosses = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "realizedGainsLosses", "-1"));
                        portfolioPage.setRealizedGainsLosses(percentageGainsLosses);

                        double fee = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "fee", "-1"));
                        portfolioPage.setFee(fee);

                        double cashAccount = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "cashAccount", "-1"));
                        portfolioPage.setCashAccount(cashAccount);

                        double fixedFee = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "fixedFee", "-1"));
                        portfolioPage.setFixedFee(fixedFee);

                        double percFee = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "percFee", "-1"));
                        portfolioPage.setPercFee(percFee);

                        double minFee = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "fee", "-1"));
                        portfolioPage.setMinFee(minFee);

                        String samePos = Util.getAttributeValue(attributes, "samePos", "");
                        portfolioPage.setSamePos(samePos);

                        String calcFid = Util.getAttributeValue(attributes, "calcFid", "");
                        portfolioPage.setCalcFid(calcFid);

                        double cashe = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "cashe", "-1"));
                        portfolioPage.setCashe(cashe);

                        String currency = Util.getAttributeValue(attributes, "currency", "");
                        portfolioPage.setCurrency(currency);

                        double totalBalance = Formatters.parseStandardDoubleNumber(Util.getAttributeValue(attributes, "totalBalance", ""), 2);
                        portfolioPage.setTotalBalance(totalBalance);

                        // Unlike most numeric attributes, this one defaults to "", so a missing
                        // value depends on how parseStringToDouble handles empty input.
                        double percTotalBalance = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "percTotalBalance", ""));
                        portfolioPage.setPercTotalBalance(percTotalBalance);

                        // The parsed double is turned back into text with String.valueOf, so the
                        // page holds Java's double form, for example "1.5".
                        String bookGainsLosses = String.valueOf(Formatters.parseStandardDoubleNumber(Util.getAttributeValue(attributes, "bookGainsLosses", ""), 4));
                        portfolioPage.setBookGainsLosses(bookGainsLosses);

                        String percBookGainsLosses = (Util.getAttributeValue(attributes, "percBookGainsLosses", ""));
                        portfolioPage.setPercBookGainsLosses(percBookGainsLosses);

                        String totalAssets = (Util.getAttributeValue(attributes, "totalAssets", ""));
                        portfolioPage.setTotalAssets(totalAssets);

                        String percCashAccount = (Util.getAttributeValue(attributes, "percCashAccount", ""));
                        portfolioPage.setPercCashAccount(percCashAccount);

                        String otherRevenuesExpenditures = (Util.getAttributeValue(attributes, "otherRevenuesExpenditures", ""));
                        portfolioPage.setOtherRevenuesExpenditures(otherRevenuesExpenditures);

                        String winner = (Util.getAttributeValue(attributes, "winner", ""));
                        portfolioPage.setWinner(winner);

                        String loser = (Util.getAttributeValue(attributes, "loser", ""));
                        portfolioPage.setLoser(loser);

                        String neutral = (Util.getAttributeValue(attributes, "neutral", ""));
                        portfolioPage.setNeutral(neutral);

                        String value = (Util.getAttributeValue(attributes, "value", ""));
                        portfolioPage.setValue(value);

                        String includeIndex = (Util.getAttributeValue(attributes, "includeIndex", ""));
                        portfolioPage.setIncludeIndex(includeIndex);
                    }

                    // A new Position is made for each element and filled only from that element's
                    // attributes. Its symbol is attached at the closing tag.
                    if (localName.equalsIgnoreCase("Position")) {
                        position = new Position();

                        String id = (Util.getAttributeValue(attributes, "id", ""));
                        position.setId(id);

                        String name = (Util.getAttributeValue(attributes, "name", ""));
                        position.setName(name);

                        String dateTrade = (Util.getAttributeValue(attributes, "dateTrade", ""));
                        SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        Date finalDateTrade = null;
                        try {
                            finalDateTrade = dateFormatLocal.parse(dateTrade);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        position.setDateTrade(finalDateTrade);

                        String symbolName = (Util.getAttributeValue(attributes, "symbolName", ""));
                        position.setSymbolName(symbolName);

                        double shares = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "shares", "-1"));
                        position.setShares(shares);

                        double buyQuote = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "buyQuote", "-1"));
                        position.setBuyQuote(buyQuote);

                        double fee = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "fee", "-1"));
                        position.setFee(fee);

                        // Defaults to "" rather than "-1", like percTotalBalance above.
                        double currencyQuote = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "currencyQuote", ""));
                        position.setCurrencyQuote(currencyQuote);

                        String typeId = (Util.getAttributeValue(attributes, "typeID", ""));
                        position.setTypeID(typeId);

                        String isin = (Util.getAttributeValue(attributes, "isin", ""));
                        position.setIsin(isin);

                        String currency = (Util.getAttributeValue(attributes, "currency", ""));
                        position.setCurrency(currency);

                        double percQuotation = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "percQuotation", "-1"));
                        position.setPercQuotation(percQuotation);

                        // The only numeric attribute parsed inside its own try. If parsing fails
                        // it stays 0, rather than going through the "-1" default.
                        double wpknr = 0;
                        try {
                            wpknr = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "wpknr", "-1"));
                        } catch (Exception e) {
                            // do nothing, use default value
                        }
                        position.setWpknr(wpknr);

                        String stockExchangeName = (Util.getAttributeValue(attributes, "stockExchangeName", ""));
                        position.setStockExchangeName(stockExchangeName);

                        String dateTimeQuote = (Util.getAttributeValue(attributes, "dateTimeQuote", ""));
                        // Each date gets its own SimpleDateFormat. The same zone and
                        // ParseException rules as dateCreated apply.
                        SimpleDateFormat dateFormatLocalQuote = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        Date finalDateTimeQuote = null;
                        try {
                            finalDateTimeQuote = dateFormatLocalQuote.parse(dateTimeQuote);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        position.setDateTimeQuote(finalDateTimeQuote);

                        double buyQuoteInPfCurrency = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "buyQuoteInPfCurrency", "-1"));
                        position.setBuyQuoteInPfCurrency(buyQuoteInPfCurrency);

                        double prevDayDiff = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "prevDayDiff", "-1"));
                        position.setPrevDayDiff(prevDayDiff);

                        double buyDiff = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "buyDiff", "-1"));
                        position.setBuyDiff(buyDiff);

                        double buyDiffInPfCurrency = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "buyDiffInPfCurrency", "-1"));
                        position.setBuyDiffInPfCurrency(buyDiffInPfCurrency);

                        double percPrevDayDiff = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "percPrevDayDiff", "-1"));
                        position.setPercPrevDayDiff(percPrevDayDiff);

                        double percBuyDiff = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "percBuyDiff", "-1"));
                        position.setPercBuyDiff(percBuyDiff);

                        double percBuyDiffInPfCurrency = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "percBuyDiffInPfCurrency", "-1"));
                        position.setPercBuyDiffInPfCurrency(percBuyDiffInPfCurrency);

                        double actualQuote = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "actualQuote", "-1"));
                        position.setActualQuote(actualQuote);

                        double valueInPfCurrency = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "valueInPfCurrency", "-1"));
                        position.setValueInPfCurrency(valueInPfCurrency);

                        double value = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "value", "-1"));
                        position.setValue(value);

                        double purchasePrice = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "purchasePrice", "-1"));
                        position.setPurchasePrice(purchasePrice);

                        double percentageValueInPfCurrency = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "percentageValueInPfCurrency", "-1"));
                        position.setPercentageValueInPfCurrency(percentageValueInPfCurrency);

                        double percentageValueInPfCurrencyTotal = Formatters.parseStringToDouble(Util.getAttributeValue(attributes, "percentageValueInPfCurrencyTotal", "-1"));
                        position.setPercentageValueInPfCurrencyTotal(percentageValueInPfCurrencyTotal);
                    }

                    if (localName.equalsIgnoreCase("Symbol")) {
                        // Replaces the previously held symbol. Positions already added keep a
                        // reference to the old object.
                        symbol = new Symbol();
                        // SymbolParser fills the new symbol from this element's attributes.
                        SymbolParser.updateSymbol(symbol, attributes);
                    }

                    if (localName.equalsIgnoreCase("quote")) {
                        // Attaches the quote to the latest Symbol. A quote element before any
                        // Symbol throws NullPointerException here, which the outer catch turns
                        // into an empty result.
                        symbol.quote = SymbolParser.getQuote(attributes);
                    }

                    if (localName.equalsIgnoreCase("Chart")) {
                        // The chart id is stored on the page, not on the current position.
                        String chartId = Util.getAttributeValue(attributes, "id", "");
                        portfolioPage.setChartId(chartId);
                    }

                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    // Closing the Position tag is what links the current symbol and appends the
                    // position, so positions appear in document order.
                    if (localName.equalsIgnoreCase("Position")) {
                        if (portfolioPage != null) {
                            position.setSymbol(symbol);
                            portfolioPage.getPositionArrayList().add(position);
                        }
                    }
                }
            };

            // The body is re-encoded as UTF-8 bytes, so the parser reads bytes, and any encoding
            // declared in the XML prolog governs how they are decoded.
            ByteArrayInputStream is = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8.name()));
            // Parsing is synchronous, so every handler callback has run before parse returns to
            // the success listener.
            saxParser.parse(is, handler);

        }
        // catch an exception if the xml can not be parsed
        catch (Exception ex) {
            // Covers parser setup errors, malformed XML and exceptions thrown inside the handler.
            TTLog.e("Exception", getClass().getName() + " parseChecklistData  " + ex.toString());
            // Clears any errorNumber already read, so the consumer gets "" after any parse failure
            // even though page fields set earlier stay in place.
            portfolioPositionDataResult = "";
        }
    }
}
