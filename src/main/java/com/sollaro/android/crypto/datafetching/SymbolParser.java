/*
 * Turns an XML symbols response into Symbol objects using a SAX parser. Each symbol element either
 * creates a new Symbol or refreshes the matching one in the caller's list. Its quote child fills a
 * Quote, and an optional RootSymbolQuote child then overrides the 3-, 5- and 10-year figures. Bid
 * and Ask children that follow a MarketDepth element build an order book. The anonymous handler
 * keeps per-symbol state (current symbol, depth book, flags) that is cleared when the symbol
 * element closes, so elements are read in document order: symbol, quote, MarketDepth, then
 * Bid/Ask. Parse errors are logged and swallowed, and symbols handled before the error keep their
 * updates.
 */
package com.sollaro.android.crypto.datafetching;

import com.sollaro.android.crypto.model.Coin;
import com.sollaro.android.crypto.model.MarketDepth;
import com.sollaro.android.crypto.model.Quote;
import com.sollaro.android.crypto.model.StringPair;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.util.Formatters;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.TimeZoneConverter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds no parse state of its own; each parseSymbols call builds a fresh handler, so one instance
 * can run several parses.
 */
public class SymbolParser {

    /**
     * In create mode (createAndAddToList true), each parsed symbol is appended to symbolsToUpdate
     * and, if coinGroupToUpdate is non-null, to its symbols list. In update mode, entries are
     * matched by identification and changed in place, and neither list grows. coinGroupToUpdate is
     * read only in create mode.
     */
    public void parseSymbols(final String xmltext, final ArrayList<Symbol> symbolsToUpdate, final boolean createAndAddToList, final Coin coinGroupToUpdate) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Validation is off, so no DTD or schema checks are made against the response.
            factory.setValidating(false);
            SAXParser parser = factory.newSAXParser();
            DefaultHandler handler = new DefaultHandler() {
                // Per-symbol parse state; endElement for symbol resets the depth fields so one
                // symbol's order book never carries into the next.
                Symbol currentSymbol = null;
                MarketDepth marketDepth;
                boolean insideSymbol;
                // Becomes true only when a Bid or Ask with nonzero price and size arrives; a
                // symbol without such a level gets a null market depth rather than an empty one.
                boolean marketDepthHasValue = false;

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    // Tag names are compared case-insensitively, so Symbol and symbol both match.
                    if (localName.equalsIgnoreCase("symbol")) {
                        insideSymbol = true;
                        // Prefers decorativeName and falls back to id; in update mode this is
                        // compared with each Symbol.identification.
                        String identification = getIdentification(attributes);
                        if (createAndAddToList) {
                            currentSymbol = new Symbol();
                        } else {
                            currentSymbol = findSymbolByIdentification(identification, symbolsToUpdate);
                            if (currentSymbol == null) {
                                // A symbol missing from the caller's list is parsed into a
                                // placeholder that is never stored, so later symbols still parse.
                                currentSymbol = new Symbol();
                            }
                        }
                        // Master data is written to both new and matched symbols, overwriting
                        // every field updateSymbol sets.
                        updateSymbol(currentSymbol, attributes);
                    }
                    if (localName.equalsIgnoreCase("quote") && insideSymbol) {
                        // A new Quote replaces any earlier one on the symbol; its market depth is
                        // set again when the symbol element closes.
                        currentSymbol.quote = getQuote(attributes);
                    }
                    if (localName.equalsIgnoreCase("RootSymbolQuote") && insideSymbol) {
                        // Changes the Quote already stored, so it relies on the quote element
                        // coming first; with no quote yet, the null check in
                        // updateSymbolQuoteWithRootSymbolQuote makes this a no-op.
                        updateSymbolQuoteWithRootSymbolQuote(currentSymbol.quote, attributes);
                    }
                    if (localName.equalsIgnoreCase("MarketDepth")) {
                        // Depth prices are tied to the quote's decimals, so the quote element must
                        // precede MarketDepth within the symbol.
                        marketDepth = new MarketDepth(currentSymbol.quote.decimals);
                    }
                    if (localName.equalsIgnoreCase("Bid") && marketDepth != null && currentSymbol != null) {
                        Double price = Formatters.parseFullDouble(getAttributeValue(attributes, "price", "0"));
                        Double size = Formatters.parseFullDouble(getAttributeValue(attributes, "size", "0"));
                        // Levels with zero price or zero size are dropped. For example,
                        // price="101.5" size="0" adds nothing, and the depth flag stays unchanged.
                        if (price != 0 && size != 0) {
                            marketDepthHasValue = true;
                            getAttributeValue(attributes, "price", "0");
                            // The pair keeps the raw attribute strings, not the parsed doubles.
                            StringPair stringPair = new StringPair(getAttributeValue(attributes, "price", "0"),
                                    getAttributeValue(attributes, "size", "0"));
                            marketDepth.addBid(stringPair);
                        }
                    }
                    if (localName.equalsIgnoreCase("Ask") && marketDepth != null && insideSymbol) {
                        Double price = Formatters.parseFullDouble(getAttributeValue(attributes, "price", "0"));
                        Double size = Formatters.parseFullDouble(getAttributeValue(attributes, "size", "0"));
                        // Same zero filter as for bids; an ask level counts toward the depth flag
                        // exactly like a bid.
                        if (price != 0 && size != 0) {
                            marketDepthHasValue = true;
                            StringPair stringPair = new StringPair(getAttributeValue(attributes, "price", "0"),
                                    getAttributeValue(attributes, "size", "0"));
                            marketDepth.addAsk(stringPair);
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    // Closing a symbol commits the depth book, marks the symbol as fetched and
                    // clears the per-symbol state for the next one.
                    if (localName.equalsIgnoreCase("symbol")) {
                        if (marketDepthHasValue) {
                            currentSymbol.quote.setMarketDepth(marketDepth);
                        } else {
                            currentSymbol.quote.setMarketDepth(null);
                        }
                        currentSymbol.dataAreFetched = true;
                        if (createAndAddToList) {
                            // Only create mode stores the symbol. In update mode the matched entry
                            // was already changed in place, and a placeholder for an unmatched
                            // identification is dropped here.
                            symbolsToUpdate.add(currentSymbol);
                            if (coinGroupToUpdate != null) {
                                coinGroupToUpdate.symbols.add(currentSymbol);
                            }
                        }
                        insideSymbol = false;
                        marketDepthHasValue = false;
                        marketDepth = null;
                    }
                }
            };
            // The text is handed to the parser as UTF-8 bytes.
            InputStream is = new ByteArrayInputStream(xmltext.getBytes(StandardCharsets.UTF_8.name()));

            parser.parse(is, handler);
        } catch (Exception e) {
            TTLog.e("Exception", "XMLParseSymbolsList  parseSymbolsXMLresult   " + e.toString());
        }
    }

    /**
     * Returns decorativeName if it is non-empty, otherwise id, otherwise "".
     */
    private String getIdentification(Attributes attributes) {
        String result;
        result = getAttributeValue(attributes, "decorativeName", "");
        if (result.equals("")) {
            result = getAttributeValue(attributes, "id", "");
        }
        return result;
    }

    /**
     * The default is used only when the attribute is absent; an attribute present with an empty
     * value yields "" rather than the default.
     */
    public static String getAttributeValue(Attributes attributes, String attributeIdentifier, String defaultValue) {
        String result;
        result = attributes.getValue(attributeIdentifier);
        if (result == null) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Linear scan that returns the first symbol whose identification equals the given one, or
     * null. When duplicates exist, only the first is updated. The lock is held on the parser
     * instance.
     */
    private synchronized Symbol findSymbolByIdentification(String identification, ArrayList<Symbol> symbolsToUpdate) {
        Symbol result = null;
        for (Symbol symbol : symbolsToUpdate) {
            if (symbol.identification.equals(identification)) {
                result = symbol;
                break;
            }
        }
        return result;
    }

    /**
     * Each listed field is overwritten, so an attribute missing from this element resets the
     * stored value to its default ("" in most cases, "-" for tickerSymbol). hasFuturesOptions and
     * hasBonds are true for any value other than "0"; for example, hasBonds="1" gives true, and a
     * missing attribute gives false.
     */
    public static void updateSymbol(Symbol symbol, Attributes attributes) {
        symbol.id = getAttributeValue(attributes, "id", "");
        symbol.currency = getAttributeValue(attributes, "currency", "");
        symbol.decorativeName = getAttributeValue(attributes, "decorativeName", "");

        symbol.isin = getAttributeValue(attributes, "isin", "");
        symbol.tradingTimeStart = getAttributeValue(attributes, "tradingTimeStart", "");
        symbol.setName(getAttributeValue(attributes, "name", ""));
        symbol.setAlias(getAttributeValue(attributes, "alias", ""));
        symbol.typeID = getAttributeValue(attributes, "typeID", "");
        symbol.setShortName(getAttributeValue(attributes, "shortName", ""));
        symbol.stockExchangeName = getAttributeValue(attributes, "stockExchangeName", "");
        symbol.stockExchangeID = getAttributeValue(attributes, "stockExchangeID", "");
        symbol.rootID = getAttributeValue(attributes, "rootID", "");
        symbol.symbolGroupID = getAttributeValue(attributes, "symbolGroupID", "");
        symbol.masterData = true;
        symbol.tickerSymbol = getAttributeValue(attributes, "tickerSymbol", "-");
        symbol.flagID = getAttributeValue(attributes, "flagID", "");
        symbol.secondaryFlagID = getAttributeValue(attributes, "secondaryFlagID", "");
        symbol.hasFuturesOptions = !getAttributeValue(attributes, "hasFuturesOptions", "0").equals("0");
        symbol.strikePrice = getAttributeValue(attributes, "strikePrice", "");
        symbol.expirationDate = getAttributeValue(attributes, "expirationDate", "");
        symbol.hasBonds = !getAttributeValue(attributes, "hasBonds", "0").equals("0");
        symbol.hasShareholders = getAttributeValue(attributes, "hasShareholders", "");
        symbol.hasInsiderTransactions = getAttributeValue(attributes, "hasInsiderTransactions", "");
        symbol.stockExchangeInfo = getAttributeValue(attributes, "stockExchangeInfo", "");
        //needed for empty stockExchangeInfo
        if (symbol.stockExchangeInfo.equals("")) {
            // For these typeIDs, an empty stockExchangeInfo is filled from stockExchangeName.
            if (symbol.typeID.equals("1") || symbol.typeID.equals("7") || symbol.typeID.equals("99") || symbol.typeID.equals("200") || symbol.typeID.equals("201")) {
                symbol.stockExchangeInfo = symbol.stockExchangeName;
            }
            // For typeID 102, the info becomes the ticker, a space, then the expiration month
            // abbreviation and four-digit year. If expirationDate is empty or fails to parse, only
            // the ticker and a trailing space remain.
            if (symbol.typeID.equals("102")) {
                Calendar calendar = Calendar.getInstance();
                String monthAndYear = "";
                try {
                    if (!symbol.expirationDate.equals("")) {
                        // SimpleDateFormat uses the default locale here, so the month abbreviation
                        // follows the device language.
                        monthAndYear = new SimpleDateFormat("MMM yyyy").format(Formatters.parseISODateTimeString(symbol.expirationDate));
                    }
                } catch (Exception e) {
                    TTLog.e("Exception", "XMLDataParsing updateSymbol " + e.toString());
                }
                symbol.stockExchangeInfo = symbol.tickerSymbol + " " + monthAndYear;
            }
        }
    }

    /**
     * Always returns a new Quote. With null attributes, only the Quote constructor's defaults are
     * set. A non-numeric decimals or volumeDecimals value makes Integer.valueOf throw, which ends
     * the whole parse through the outer catch.
     */
    public static Quote getQuote(Attributes attributes) {
        Quote quote = new Quote();
        if (attributes != null) {
            quote.decimals = Integer.valueOf(getAttributeValue(attributes, "decimals", "6"));
            quote.decimalsVolume = Integer.valueOf(getAttributeValue(attributes, "volumeDecimals", "6"));
            // Price fields are formatted with quote.decimals, which is why decimals is read before
            // them.
            quote.ask = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "ask", "-"), quote.decimals);
            quote.bid = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "bid", "-"), quote.decimals);
            quote.setChangePercent(getAttributeValue(attributes, "changePercent", ""));
            quote.high = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "high", "-"), quote.decimals);
            quote.setLast(getAttributeValue(attributes, "last", "0"));
            quote.low = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "low", "-"), quote.decimals);
            quote.open = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "open", "-"), quote.decimals);
            quote.setDateTime(TimeZoneConverter.convertTimeZone(getAttributeValue(attributes, "dateTime", "")));
            quote.setBidDateTime(TimeZoneConverter.convertTimeZone(getAttributeValue(attributes, "bidDateTime", "")));
            quote.setAskDateTime(TimeZoneConverter.convertTimeZone(getAttributeValue(attributes, "askDateTime", "")));
            quote.setVolume(getAttributeValue(attributes, "volume", "0"));
            quote.setChange(getAttributeValue(attributes, "change", "-"));
            quote.setHistoric1W(getAttributeValue(attributes, "historic1W", "0"));
            quote.setHistoric1M(getAttributeValue(attributes, "historic1M", "0"));
            quote.setHistoric3M(getAttributeValue(attributes, "historic3M", "0"));
            quote.setHistoric6M(getAttributeValue(attributes, "historic6M", "0"));
            quote.setHistoricYTD(getAttributeValue(attributes, "historicYTD", "0"));
            quote.setHistoric1Y(getAttributeValue(attributes, "historic1Y", "0"));
            quote.setHistoric3Y(getAttributeValue(attributes, "historic3Y", "0"));
            quote.setHistoric5Y(getAttributeValue(attributes, "historic5Y", "0"));
            quote.setHistoric10Y(getAttributeValue(attributes, "historic10Y", "0"));

            // Runs once all historic values are set, before the low and high ranges are filled.
            quote.calculatePerformance();

            quote.low1W = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "low1W", "0"), quote.decimals);
            quote.low1M = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "low1M", "0"), quote.decimals);
            quote.low3M = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "low3M", "0"), quote.decimals);
            quote.low6M = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "low6M", "0"), quote.decimals);
            quote.lowYTD = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "lowYTD", "0"), quote.decimals);
            // The 1-year range comes from the oneYearLow and oneYearHigh attributes, not from
            // low1Y and high1Y.
            quote.low1Y = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "oneYearLow", "0"), quote.decimals);
            quote.low3Y = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "low3Y", "0"), quote.decimals);
            quote.low5Y = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "low5Y", "0"), quote.decimals);
            quote.low10Y = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "low10Y", "0"), quote.decimals);

            quote.high1W = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "high1W", "0"), quote.decimals);
            quote.high1M = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "high1M", "0"), quote.decimals);
            quote.high3M = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "high3M", "0"), quote.decimals);
            quote.high6M = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "high6M", "0"), quote.decimals);
            quote.highYTD = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "highYTD", "0"), quote.decimals);
            quote.high1Y = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "oneYearHigh", "0"), quote.decimals);
            quote.high3Y = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "high3Y", "0"), quote.decimals);
            quote.high5Y = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "high5Y", "0"), quote.decimals);
            quote.high10Y = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "high10Y", "0"), quote.decimals);

            // Stored as raw attribute strings without number formatting.
            quote.openInterest = getAttributeValue(attributes, "openInterest", "-");
            quote.settlementPrice = getAttributeValue(attributes, "settlementPrice", "-");
            quote.settlementDate = getAttributeValue(attributes, "settlementDate", "-");
            quote.marketPhase = getAttributeValue(attributes, "marketPhase", "-");
            quote.delay = getAttributeValue(attributes, "delay", "");
        }
        return quote;
    }

    /**
     * Replaces only the 3-, 5- and 10-year historic values and ranges with the root symbol's
     * figures, formatted with the symbol's own decimals, then recalculates performance from the
     * replaced values. Absent attributes become "0", so they overwrite earlier values as well.
     */
    private void updateSymbolQuoteWithRootSymbolQuote(Quote quote, Attributes attributes) {
        if (attributes != null && quote != null) {
            quote.setHistoric3Y(getAttributeValue(attributes, "historic3Y", "0"));
            quote.setHistoric5Y(getAttributeValue(attributes, "historic5Y", "0"));
            quote.setHistoric10Y(getAttributeValue(attributes, "historic10Y", "0"));
            quote.low3Y = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "low3Y", "0"), quote.decimals);
            quote.low5Y = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "low5Y", "0"), quote.decimals);
            quote.low10Y = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "low10Y", "0"), quote.decimals);
            quote.high3Y = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "high3Y", "0"), quote.decimals);
            quote.high5Y = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "high5Y", "0"), quote.decimals);
            quote.high10Y = Formatters.parseAndFormatNumber(getAttributeValue(attributes, "high10Y", "0"), quote.decimals);
            //recalculate performances
            quote.calculatePerformance();
        }
    }
}
