/*
 * Holds one coin's market figures as display strings, together with the symbols that trade it.
 * processSymbols links each symbol back to the coin and removes a coin with no symbols from the
 * DataConfiguration list. It also takes priceUSD from the symbol that SymbolsArrayUtil reports as
 * having the highest volume. isEmpty then judges whether the coin is too thin, parsing its numeric
 * strings through Formatters.
 */
package com.sollaro.android.crypto.model;

import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.util.Formatters;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.util.ArrayList;

public class Coin
{
    public int ordinal = 0;
    public String rank = "";
    public String symbolGroupId = "";
    public String name = "";
    public String symbol = "";
    public String priceUSD = "";
    public String priceBTC = "";
    public String volume24hInUSD = "";
    public String marketCapUSD = "";

    public String availableSupply = "";
    public String totalSupply = "";


    public String percChange24h = "";
    public String percChange7d = "";
    public String totalVolPercent = "";

    public boolean dataAreFetched = false;

    public ArrayList<Symbol> symbols = new ArrayList<>();

    public Symbol maxVolumeSymbol;

    /**
     * Returns eight values in a fixed order: USD price, 24h change, 24h volume, market cap, 7d
     * change, share of total volume, BTC price and symbol.
     */
    public ArrayList<String> getDataArray()
    {
        ArrayList<String> strings = new ArrayList<String>();
        strings.add(priceUSD);
        strings.add(percChange24h);
        strings.add(volume24hInUSD);
        strings.add(marketCapUSD);
        strings.add(percChange7d);
        strings.add(totalVolPercent);
        strings.add(priceBTC);
        strings.add(symbol);
        return strings;
    }

    public void processSymbols()
    {
        // A coin with no symbols is dropped from the shared coin list, and the loop and price step
        // below then do nothing.
        if(symbols.size() == 0)
        {
            DataConfiguration.getInstance().coins.remove(this);
        }

        for(Symbol symbol : symbols)
        {
            symbol.setName(name);   // setting coin name in each symbol
            // Linking the coin makes Symbol.getName return this coin's name.
            symbol.coin = this;
        }
        if(symbols.size() > 0)
        {
            SymbolsArrayUtil.fillSameSymbolsWithinSymbolGroup(symbols);
            maxVolumeSymbol = SymbolsArrayUtil.findSymbolWithMaxVolume(symbols);
            priceUSD = maxVolumeSymbol.quote.getLast();
        }
    }

    public double getPriceFloat()
    {
        double p = 1;
        // Commas are stripped first, so "1,234.5" parses as 1234.5; if parsing fails the method
        // returns 1, not 0.
        try
        {
            p = Formatters.parseStringToDouble(priceUSD.replace(",",""));
        }
        catch (Exception e)
        {
            TTLog.e("Exception",this.getClass().toString() + " getPriceFloat() " + priceUSD + " " + e.toString());
        }

        return p;
    }

    public boolean isEmpty()
    {
        // A coin is empty when a key figure is missing, volume is below 50,000 or market cap is
        // below 1,000,000; e.g. a market cap of "900000" makes it empty even with price and volume
        // set.
        return priceUSD.isEmpty() || volume24hInUSD.isEmpty() || marketCapUSD.isEmpty() || liquidityTooLow() ||  marketCapLowerThanMillion();
    }

    private boolean marketCapLowerThanMillion()
    {
        if (!marketCapUSD.isEmpty())
        {
            double d;
            try
            {
                d = Formatters.parseStringToDouble(marketCapUSD);
            }
            catch (Exception e)
            {
                TTLog.e("Exception","Coin marketCapLowerThanMillion: " + e.toString());
                // An unparseable value is not treated as too low, so on its own it does not make
                // the coin empty.
                return false;
            }
            if(d >= 1000000) return false;
        }
        return true;
    }

    private boolean liquidityTooLow()
    {
        if (!volume24hInUSD.isEmpty())
        {
            double d;
            try
            {
                d = Formatters.parseStringToDouble(volume24hInUSD);
            }
            catch (Exception e)
            {
                TTLog.e("Exception","Coin liquidityTooLow (volume24hInUSD < 50k): " + e.toString());
                return false;
            }
            if(d >= 50000) return false;
        }
        return true;
    }

    public String getDrawableIconName()
    {
        return Util.drawableCoinIconNameCorrection(name);
    }

}
