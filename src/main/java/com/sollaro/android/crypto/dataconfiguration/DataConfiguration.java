/*
 * Lazily built shared holder of the crypto configuration read from XML. Construction parses a
 * saved copy in the app's files folder, or the bundled raw resource when that copy is missing or
 * gives too little. It then writes default visibilities for pair symbols into SharedPreferences
 * and splits the exchange id string into a list, in that order. Other classes read and change the
 * public lists directly. Each parse ends by starting a DataConfigurationFileFetcher with this
 * instance.
 */
package com.sollaro.android.crypto.dataconfiguration;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.datafetching.DataConfigurationFileFetcher;
import com.sollaro.android.crypto.model.Coin;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.model.TrendingArticle;
import com.sollaro.android.crypto.model.WatchlistSummary;
import com.sollaro.android.crypto.model.portfoliomodel.PortfolioPage;
import com.sollaro.android.crypto.model.portfoliomodel.PortfolioPageSummary;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DataConfiguration {

    /**
     * Stays null until getInstance(Context) has run once.
     */
    private static DataConfiguration mInstance;

    /**
     * Flat list in document order: each group adds one exchange entry, followed by the Currency
     * entries inside it.
     */
    public ArrayList<Symbol> pairsSymbols = new ArrayList<>();
    public Vector<Coin> coins = new Vector<>();
    public ArrayList<Symbol> coinsSymbols = new ArrayList<>();
    /**
     * Plus-separated ids from the "ids" attribute of CryptoExchanges; split into exchangesIDList
     * during construction.
     */
    public String availableCryptoExchangeIds = "";
    public ArrayList<String> exchangesIDList = new ArrayList<>();
    public ArrayList<Symbol> commonSymbolsList = new ArrayList<>();
    public ArrayList<TrendingArticle> trendingArticles = new ArrayList<>();

    public ArrayList<WatchlistSummary> watchlistSummaries = new ArrayList<>();
    public ArrayList<Symbol> selectedWatchlistSymbolDetailList = new ArrayList<>();

    public ArrayList<PortfolioPageSummary> portfolioSummaryList = new ArrayList<>();
    public PortfolioPage selectedPortfolioPage = new PortfolioPage();
    public ArrayList<Symbol> buyPositionSymbols = new ArrayList<>();

    /**
     * Set by createConfigurationFileNamePath; with the empty folderName it is the files folder
     * followed by "/data_conf".
     */
    public String fullPathFileName;
    public String folderName = "";
    public String fileName = "/data_conf";

    /**
     * The parse must run first, because the preference defaults and the exchange id list are built
     * from what it fills in.
     */
    private DataConfiguration(Context context) {
        parseConfiguration(context);
        saveSymbolsVisibilityInSharedPreferences(context);
        prepareAvailableCryptoExchangesIds();
    }

    /**
     * Returns null if getInstance(Context) has not been called yet.
     */
    public static DataConfiguration getInstance() {
        return mInstance;
    }

    /**
     * The first call builds the instance, and the context passed to later calls is ignored. There
     * is no locking.
     */
    public static DataConfiguration getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DataConfiguration(context);
        }
        return mInstance;
    }

    /**
     * Writes only keys that are missing, so a visibility already stored under a decorativeName is
     * kept. Exchange group entries are skipped.
     */
    private void saveSymbolsVisibilityInSharedPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.sollaro.android.crypto", Context.MODE_PRIVATE);

        for (Symbol symbol : pairsSymbols) {
            if (!symbol.isCryptoExchange && !prefs.contains(symbol.decorativeName)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(symbol.decorativeName, symbol.getOnScreen());
                editor.apply();
            }
        }
    }

    /**
     * File management.
     */
    private void parseConfiguration(Context context) {
        try {
            createConfigurationFileNamePath(context);

            // if exists a shared file, don't use the default file
            if ((new File(fullPathFileName)).exists()) {

                // doParseConfiguration catches its own errors, so an unreadable saved file leaves
                // the list short instead of reaching the catch below.
                doParseConfiguration(new FileInputStream(new File(fullPathFileName)));

                // load from the default file if no values has been load from the persistent
                // file
                if (pairsSymbols.size() < 2) {
                    doParseConfiguration(context.getResources().openRawResource(R.raw.crypto_configuration));
                }
            } else // load from the default file
                doParseConfiguration(context.getResources().openRawResource(R.raw.crypto_configuration));
        } catch (Exception e) {
            // use the default file if the shared file fails
            doParseConfiguration(context.getResources().openRawResource(R.raw.crypto_configuration));
            TTLog.e("Exception", this.getClass()
                    .getName() + " parseConfiguration " + e.toString());
        }

        // Started on every path, after the configuration has been loaded.
        new DataConfigurationFileFetcher(context, this).execute();
    }

    public void createConfigurationFileNamePath(Context context) {
        fullPathFileName = context.getFilesDir()
                .toString() + folderName + fileName;
    }

    /**
     * Parsing configuration file.
     */
    private void doParseConfiguration(InputStream reader) {
        // Errors are logged and swallowed, so entries added before a failure stay in the lists.
        // The finally block always closes the stream.
        try {
            SAXParserFactory sf = SAXParserFactory.newInstance();
            sf.setValidating(false);
            // external entities are not resolved
            sf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sp = sf.newSAXParser();

            DefaultHandler dh = new DefaultHandler() {
                // Per-parse state: the current group entry, a counter that numbers each entry 0,
                // 1, 2 and so on from zero on every parse, and a flag that is true between the
                // CryptoPairs start and end tags.
                Symbol exchangeSymbol;
                String exchangeName = "";
                int counter = 0;
                boolean cryptoPairs = false;

                private boolean readVisibility(String value) {
                    if (value == null)
                        return false;
                    // Case-sensitive: only "1" or "true" give true, so "TRUE" or a missing
                    // attribute give false.
                    return (value.equals("1") || value.equals("true")) ? true : false;
                }

                @Override
                public void startElement(String namespaceURI, String localName,
                                         String qName, Attributes atts) throws SAXException {

                    if (localName.equalsIgnoreCase("CryptoPairs")) {
                        cryptoPairs = true;
                    }

                    if (localName.equalsIgnoreCase("group") && cryptoPairs) {
                        exchangeName = atts.getValue("name");
                        // A group takes the next counter value, so a group with two currencies is
                        // numbered 0, 1 and 2.
                        exchangeSymbol = new Symbol("", Util.toThreeDigitString(counter++), true, true, exchangeName);
                        exchangeSymbol.setName(exchangeName);
                        pairsSymbols.add(exchangeSymbol);
                    }

                    if (localName.equalsIgnoreCase("Currency") && cryptoPairs) {
                        String currencyDecorativeName = atts.getValue("decorativeName");
                        boolean visibility = readVisibility(atts.getValue("shown"));

                        pairsSymbols.add(new Symbol(currencyDecorativeName, Util.toThreeDigitString(counter++), visibility, false, exchangeName));
                        // Needs an earlier group element in the same parse; without one
                        // exchangeSymbol is null, and the resulting exception ends the parse
                        // through the catch below.
                        exchangeSymbol.symbolsDecorativeNamesOnExchange.add(currencyDecorativeName);
                    }

                    if (localName.equalsIgnoreCase("CryptoExchanges")) {
                        // Falls back to "" when the attribute is absent.
                        availableCryptoExchangeIds = Util.getAttributeValue(atts, "ids", "");
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    if (localName.equalsIgnoreCase("CryptoPairs")) {
                        cryptoPairs = false;
                    }
                }
            };

            sp.parse(reader, dh);
        } catch (Exception e) {
            TTLog.e("Exception", this.getClass()
                    .getName() + " parseConfiguration " + e.toString());
        } finally {
            try {
                reader.close();
            } catch (Exception ignored) {
            }
        }
    }

    private boolean readVisiblity(String value) {
        if (value == null)
            return false;
        return (value.equals("1")) ? true : false;
    }

    private void prepareAvailableCryptoExchangesIds() {
        // The regex escape makes '+' literal, so "a+b" gives [a, b], while "" gives a single empty
        // element.
        String[] list = availableCryptoExchangeIds.split("\\+");
        exchangesIDList = new ArrayList<String>(Arrays.asList(list));
    }

    /**
     * Exact, case-sensitive match against the split ids.
     */
    public boolean isCryptoExchange(String decorativeName) {
        for (String id : exchangesIDList) {
            if (id.equals(decorativeName))
                return true;
        }

        return false;
    }

}
