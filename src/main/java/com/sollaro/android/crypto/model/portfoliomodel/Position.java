/*
 * Holds one portfolio position as a plain mutable record: identity and trade data, quote figures,
 * differences to the previous day and to the buy price, values in the position's own and the Pf
 * currency, and a linked Symbol. Nothing is calculated here; every number, including the
 * differences, percentages and values, comes from the caller through the full constructor or the
 * setters. Eight of the numbers also keep a String copy made with String.valueOf. The constructor
 * fills each copy and the matching setter refreshes it, so the text getters stay in step only
 * while those numbers change through this class.
 */
package com.sollaro.android.crypto.model.portfoliomodel;

import com.sollaro.android.crypto.model.Symbol;

import java.util.Date;

public class Position
{
    private String id;
    private String name;
    private Date dateTrade;
    private String symbolName;
    /**
     * Stored as a double, so fractional quantities are kept exactly as passed and no rounding to
     * whole shares happens here.
     */
    private double shares;
    /**
     * Text form of shares from String.valueOf, so 2.5 reads "2.5" and 10 reads "10.0"; only the
     * full constructor and setShares write it.
     */
    private String sharesString;
    private double buyQuote;
    private double fee;
    private double currencyQuote;
    private String typeID;
    private String isin;
    private String currency;
    private double percQuotation;
    private double wpknr;
    private String stockExchangeName;
    private Date dateTimeQuote;

    /**
     * The figures below look derived, yet nothing in this class derives them: they are stored as
     * given without checks, so a caller who changes shares or actualQuote must also set value,
     * valueInPfCurrency and the diffs, or they will disagree.
     */
    private double buyQuoteInPfCurrency;
    private String buyQuoteInPfCurrencyString;
    private double prevDayDiff;
    private String prevDayDiffString;
    private double buyDiff;
    private double buyDiffInPfCurrency;
    private double percPrevDayDiff;
    private String percPrevDayDiffString;
    private double percBuyDiff;
    private String percBuyDiffString;
    private double percBuyDiffInPfCurrency;
    private double actualQuote;
    /**
     * Raw String.valueOf output, not display formatting: at 10 million or more it switches to
     * scientific notation, so 12500000.0 becomes "1.25E7", and 0.0005 becomes "5.0E-4".
     */
    private String actualQuoteString;
    private double valueInPfCurrency;
    private String valueInPfCurrencyString;
    private double value;
    private String valueString;
    private double purchasePrice;
    private double percentageValueInPfCurrency;
    private double percentageValueInPfCurrencyTotal;
    /**
     * Held by reference: the setter stores and the getter returns the same Symbol object, so
     * changes made through that object are seen by every holder of this position.
     */
    private Symbol symbol;



    /**
     * Takes the many doubles by position only, so swapping two adjacent double arguments still
     * compiles and silently stores values in the wrong fields; the eight text copies are built
     * here from the passed values.
     */
    public Position(String id, String name, Date dateTrade, String symbolName, double shares, double buyQuote, double fee,
                    double currencyQuote, String typeID, String isin, String currency, double percQuotation, double wpknr,
                    String stockExchangeName, Date dateTimeQuote, double buyQuoteInPfCurrency, double prevDayDiff, double buyDiff,
                    double buyDiffInPfCurrency, double percPrevDayDiff, double percBuyDiff, double percBuyDiffInPfCurrency,
                    double actualQuote, double valueInPfCurrency, double value, double purchasePrice,
                    double percentageValueInPfCurrency, double percentageValueInPfCurrencyTotal, Symbol symbol)
    {
        this.id = id;
        this.name = name;
        this.dateTrade = dateTrade;
        this.symbolName = symbolName;
        this.shares = shares;
        this.sharesString = String.valueOf(shares);
        this.buyQuote = buyQuote;
        this.fee = fee;
        this.currencyQuote = currencyQuote;
        this.typeID = typeID;
        this.isin = isin;
        this.currency = currency;
        this.percQuotation = percQuotation;
        this.wpknr = wpknr;
        this.stockExchangeName = stockExchangeName;
        this.dateTimeQuote = dateTimeQuote;
        this.buyQuoteInPfCurrency = buyQuoteInPfCurrency;
        this.buyQuoteInPfCurrencyString = String.valueOf(buyQuoteInPfCurrency);
        this.prevDayDiff = prevDayDiff;
        this.prevDayDiffString =  String.valueOf(prevDayDiff);
        this.buyDiff = buyDiff;
        this.buyDiffInPfCurrency = buyDiffInPfCurrency;
        this.percPrevDayDiff = percPrevDayDiff;
        this.percPrevDayDiffString = String.valueOf(percPrevDayDiff);
        this.percBuyDiff = percBuyDiff;
        this.percBuyDiffString = String.valueOf(percBuyDiff);
        this.percBuyDiffInPfCurrency = percBuyDiffInPfCurrency;
        this.actualQuote = actualQuote;
        this.actualQuoteString = String.valueOf(actualQuote);
        this.valueInPfCurrency = valueInPfCurrency;
        this.valueInPfCurrencyString = String.valueOf(valueInPfCurrency);
        this.value = value;
        this.valueString = String.valueOf(value);
        this.purchasePrice = purchasePrice;
        this.percentageValueInPfCurrency = percentageValueInPfCurrency;
        this.percentageValueInPfCurrencyTotal = percentageValueInPfCurrencyTotal;
        this.symbol = symbol;
    }

    /**
     * Leaves every number at 0.0 and every object and text copy null, so getSharesString returns
     * null rather than "0.0" until setShares is called.
     */
    public Position()
    {}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDateTrade() {
        return dateTrade;
    }

    public void setDateTrade(Date dateTrade) {
        this.dateTrade = dateTrade;
    }

    public String getSymbolName() {
        return symbolName;
    }

    public void setSymbolName(String symbolName) {
        this.symbolName = symbolName;
    }

    public double getShares() {
        return shares;
    }

    public String getSharesString() {
        return sharesString;
    }

    /**
     * Updates the number and its text copy together; after construction this is the only way to
     * change sharesString.
     */
    public void setShares(double shares) {
        this.shares = shares;
        this.sharesString = String.valueOf(shares);
    }

    public double getBuyQuote() {
        return buyQuote;
    }

    /**
     * Has no text copy, and buyQuoteInPfCurrency, buyDiff and purchasePrice are left unchanged.
     */
    public void setBuyQuote(double buyQuote) {
        this.buyQuote = buyQuote;
    }

    public double getFee() {
        return fee;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    public double getCurrencyQuote() {
        return currencyQuote;
    }

    public void setCurrencyQuote(double currencyQuote) {
        this.currencyQuote = currencyQuote;
    }

    public String getTypeID() {
        return typeID;
    }

    public void setTypeID(String typeID) {
        this.typeID = typeID;
    }

    public String getIsin() {
        return isin;
    }

    public void setIsin(String isin) {
        this.isin = isin;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getPercQuotation() {
        return percQuotation;
    }

    public void setPercQuotation(double percQuotation) {
        this.percQuotation = percQuotation;
    }

    public double getWpknr() {
        return wpknr;
    }

    public void setWpknr(double wpknr) {
        this.wpknr = wpknr;
    }

    public String getStockExchangeName() {
        return stockExchangeName;
    }

    public void setStockExchangeName(String stockExchangeName) {
        this.stockExchangeName = stockExchangeName;
    }

    public Date getDateTimeQuote() {
        return dateTimeQuote;
    }

    public void setDateTimeQuote(Date dateTimeQuote) {
        this.dateTimeQuote = dateTimeQuote;
    }

    public double getBuyQuoteInPfCurrency() {
        return buyQuoteInPfCurrency;
    }
    public String getBuyQuoteInPfCurrencyString() {
        return buyQuoteInPfCurrencyString;
    }
    /**
     * Refreshes buyQuoteInPfCurrencyString in the same call so the two never differ after a set.
     */
    public void setBuyQuoteInPfCurrency(double buyQuoteInPfCurrency) {
        this.buyQuoteInPfCurrency = buyQuoteInPfCurrency;
        this.buyQuoteInPfCurrencyString = String.valueOf(buyQuoteInPfCurrency);
    }
    public double getPrevDayDiff() {
        return prevDayDiff;
    }

    public String getPrevDayDiffString() {
        return prevDayDiffString;
    }

    public void setPrevDayDiff(double prevDayDiff) {
        this.prevDayDiff = prevDayDiff;
        this.prevDayDiffString =  String.valueOf(prevDayDiff);
    }

    public double getBuyDiff() {
        return buyDiff;
    }

    /**
     * Returns the text of the last value given to the constructor or setPercPrevDayDiff.
     */
    public String getPercPrevDayDiffString() {
        return percPrevDayDiffString;
    }

    public String getPercBuyDiffString() {
        return percBuyDiffString;
    }

    /**
     * Unlike percBuyDiff, buyDiff has no text copy to refresh.
     */
    public void setBuyDiff(double buyDiff) {
        this.buyDiff = buyDiff;
    }

    public double getBuyDiffInPfCurrency() {
        return buyDiffInPfCurrency;
    }

    public void setBuyDiffInPfCurrency(double buyDiffInPfCurrency) {
        this.buyDiffInPfCurrency = buyDiffInPfCurrency;
    }

    public double getPercPrevDayDiff() {
        return percPrevDayDiff;
    }

    public void setPercPrevDayDiff(double percPrevDayDiff) {
        this.percPrevDayDiff = percPrevDayDiff;
        this.percPrevDayDiffString = String.valueOf(percPrevDayDiff);
    }

    public double getPercBuyDiff() {
        return percBuyDiff;
    }

    /**
     * Leaves percBuyDiffInPfCurrency untouched; the two percentages are set independently.
     */
    public void setPercBuyDiff(double percBuyDiff) {
        this.percBuyDiff = percBuyDiff;
        this.percBuyDiffString = String.valueOf(percBuyDiff);
    }

    public double getPercBuyDiffInPfCurrency() {
        return percBuyDiffInPfCurrency;
    }

    public void setPercBuyDiffInPfCurrency(double percBuyDiffInPfCurrency) {
        this.percBuyDiffInPfCurrency = percBuyDiffInPfCurrency;
    }

    public String getActualQuoteString() {
        return actualQuoteString;
    }

    public double getActualQuote() {
        return actualQuote;
    }

    /**
     * Only the quote and its text change; value, valueInPfCurrency and the diffs keep their old
     * numbers.
     */
    public void setActualQuote(double actualQuote) {
        this.actualQuote = actualQuote;
        this.actualQuoteString = String.valueOf(actualQuote);
    }

    public double getValueInPfCurrency() {
        return valueInPfCurrency;
    }

    public String getValueInPfCurrencyString() {
        return valueInPfCurrencyString;
    }

    public void setValueInPfCurrency(double valueInPfCurrency) {
        this.valueInPfCurrency = valueInPfCurrency;
        this.valueInPfCurrencyString = String.valueOf(valueInPfCurrency);
    }

    public String getValueString() {
        return valueString;
    }

    public double getValue() {
        return value;
    }

    /**
     * Independent of setValueInPfCurrency: changing one leaves the other and its text as they
     * were.
     */
    public void setValue(double value) {
        this.value = value;
        this.valueString = String.valueOf(value);
    }

    public double getPurchasePrice() {
        return purchasePrice;
    }

    public void setPurchasePrice(double purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    /**
     * Both percentage fields are stored as given; no relation between them is checked.
     */
    public double getPercentageValueInPfCurrency() {
        return percentageValueInPfCurrency;
    }

    public void setPercentageValueInPfCurrency(double percentageValueInPfCurrency) {
        this.percentageValueInPfCurrency = percentageValueInPfCurrency;
    }

    public double getPercentageValueInPfCurrencyTotal() {
        return percentageValueInPfCurrencyTotal;
    }

    public void setPercentageValueInPfCurrencyTotal(double percentageValueInPfCurrencyTotal) {
        this.percentageValueInPfCurrencyTotal = percentageValueInPfCurrencyTotal;
    }

    /**
     * Same Symbol type as the imported one, written with its full package name.
     */
    public com.sollaro.android.crypto.model.Symbol getSymbol() {
        return symbol;
    }

    public void setSymbol(com.sollaro.android.crypto.model.Symbol symbol) {
        this.symbol = symbol;
    }
}
