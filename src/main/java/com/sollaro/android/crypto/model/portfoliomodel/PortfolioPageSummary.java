/*
 * Holds a portfolio's header values without its positions, mostly for display. Most monetary
 * values are kept twice: capital, realizedGainsLosses, fee, cashAccount, cashe, totalBalance and
 * percTotalBalance are stored as doubles, each with a String mirror built by String.valueOf.
 * bookGainsLosses and otherRevenuesExpenditures go the other way and arrive as strings with a
 * parsed double beside them. The constructor and the setters of these values keep each pair in
 * step. Fields set directly from a subclass bypass that step, so both halves must then be written
 * together.
 */
package com.sollaro.android.crypto.model.portfoliomodel;

import com.sollaro.android.crypto.util.Formatters;

import java.util.Date;

/**
 * Portfolio info without Positions list.
 */
public class PortfolioPageSummary {
    protected String id;
    protected Date dateCreated;
    protected String name;
    protected String currencyID;
    protected double capital;
    protected double realizedGainsLosses;
    protected double fee;
    protected double cashAccount;
    protected double fixedFee;
    protected double percFee;
    protected double minFee;
    protected String samePos;
    protected String calcFid;
    protected double cashe;
    protected String currency;
    protected double totalBalance;
    protected double percTotalBalance;
    protected String bookGainsLosses;
    /**
     * Parsed from bookGainsLosses. It stays 0.0 when the constructor's parse fails.
     */
    protected double bookGainsLossesDouble;
    protected String percBookGainsLosses;
    protected String totalAssets;
    protected String percCashAccount;
    protected String otherRevenuesExpenditures;
    /**
     * Parsed from otherRevenuesExpenditures. Like bookGainsLossesDouble, it stays 0.0 when the
     * constructor's parse fails.
     */
    protected double otherRevenuesExpendituresDouble;
    protected String winner;
    protected String loser;
    protected String neutral;
    protected String value;
    protected String includeIndex;
    /**
     * These String mirrors exist only for the doubles listed in the class comment. fixedFee,
     * percFee and minFee have none.
     */
    protected String realizedGainsLossesString;
    protected String capitalString;
    protected String feeString;
    protected String cashAccountString;
    protected String percTotalBalanceString;
    protected String totalBalanceString;
    protected String casheString;

    /**
     * Leaves every reference field null and every double 0.0, so every String mirror is null until
     * its setter runs.
     */
    public PortfolioPageSummary() {
    }

    public PortfolioPageSummary(String id, Date dateCreated, String name, String currencyID, double capital,
                                double realizedGainsLosses, double fee, double cashAccount, double fixedFee,
                                double percFee, double minFee, String samePos, String calcFid, double cashe,
                                String currency, double totalBalance, double percTotalBalance, String bookGainsLosses,
                                String percBookGainsLosses, String totalAssets, String percCashAccount,
                                String otherRevenuesExpenditures, String winner, String loser, String neutral, String value,
                                String includeIndex) {
        this.id = id;
        this.dateCreated = dateCreated;
        this.name = name;
        this.currencyID = currencyID;
        this.capital = capital;
        // String.valueOf gives Java's plain double text, for example 1500.0 becomes "1500.0" and
        // 1.0E7 stays in that exponent form, not a locale-formatted amount.
        this.capitalString = String.valueOf(capital);
        this.realizedGainsLosses = realizedGainsLosses;
        this.realizedGainsLossesString = String.valueOf(realizedGainsLosses);
        this.fee = fee;
        this.feeString = String.valueOf(fee);
        this.cashAccount = cashAccount;
        this.cashAccountString = String.valueOf(cashAccount);
        this.fixedFee = fixedFee;
        this.percFee = percFee;
        this.minFee = minFee;
        this.samePos = samePos;
        this.calcFid = calcFid;
        this.cashe = cashe;
        this.casheString = String.valueOf(cashe);
        this.currency = currency;
        this.totalBalance = totalBalance;
        this.totalBalanceString = String.valueOf(totalBalance);
        this.percTotalBalance = percTotalBalance;
        this.percTotalBalanceString = String.valueOf(percTotalBalance);
        this.bookGainsLosses = bookGainsLosses;
        // A parse exception is swallowed here, so a bad or null string leaves the double at its
        // default 0.0 and construction still succeeds.
        try {
            this.bookGainsLossesDouble = Formatters.parseStringToDouble(bookGainsLosses);
        } catch (Exception e) {
        }

        this.percBookGainsLosses = percBookGainsLosses;
        this.totalAssets = totalAssets;
        this.percCashAccount = percCashAccount;
        this.otherRevenuesExpenditures = otherRevenuesExpenditures;
        try {
            this.otherRevenuesExpendituresDouble = Formatters.parseStringToDouble(otherRevenuesExpenditures);
        } catch (Exception e) {
        }

        this.winner = winner;
        this.loser = loser;
        this.neutral = neutral;
        this.value = value;
        this.includeIndex = includeIndex;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getDateCreated() {
        return this.dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCurrencyID() {
        return this.currencyID;
    }

    public void setCurrencyID(String currencyID) {
        this.currencyID = currencyID;
    }

    public String getCapitalString() {
        return this.capitalString;
    }

    public double getCapital() {
        return capital;
    }

    /**
     * Every setter for a mirrored double writes both the number and its String, so the two getters
     * always agree after a setter call.
     */
    public void setCapital(double CapitalValue) {
        this.capital = CapitalValue;
        this.capitalString = String.valueOf(CapitalValue);
    }

    public String getRealizedGainsLossesString() {
        return this.realizedGainsLossesString;
    }

    public double getRealizedGainsLosses() {
        return realizedGainsLosses;
    }

    public void setRealizedGainsLosses(double realizedGainsLossesValue) {
        this.realizedGainsLosses = realizedGainsLossesValue;
        this.realizedGainsLossesString = String.valueOf(realizedGainsLossesValue);
    }

    public double getFee() {
        return fee;
    }

    public String getFeeString() {
        return this.feeString;
    }

    public void setFee(double feeValue) {
        this.fee = feeValue;
        this.feeString = String.valueOf(feeValue);
    }

    public String getCashAccountString() {
        return cashAccountString;
    }

    public double getCashAccount() {
        return cashAccount;
    }

    public void setCashAccount(double cashAccountValue) {
        this.cashAccount = cashAccountValue;
        this.cashAccountString = String.valueOf(cashAccountValue);
    }

    public double getFixedFee() {
        return fixedFee;
    }

    /**
     * fixedFee, percFee and minFee have no String mirror, so these setters store the number alone.
     */
    public void setFixedFee(double fixedFeeValue) {
        this.fixedFee = fixedFeeValue;
    }

    public double getPercFee() {
        return percFee;
    }

    public void setPercFee(double percFeeValue) {
        this.percFee = percFeeValue;
    }

    public double getMinFee() {
        return minFee;
    }

    public void setMinFee(double minFeeValue) {
        this.minFee = minFeeValue;
    }

    public String getSamePos() {
        return samePos;
    }

    public void setSamePos(String samePosValue) {
        this.samePos = samePosValue;
    }

    public String getCalcFid() {
        return calcFid;
    }

    public void setCalcFid(String calcFidValue) {
        this.calcFid = calcFidValue;
    }

    public String getCasheString() {
        return casheString;
    }

    public double getCashe() {
        return cashe;
    }

    public void setCashe(double casheValue) {
        this.cashe = casheValue;
        this.casheString = String.valueOf(casheValue);
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currencyValue) {
        this.currency = currencyValue;
    }

    public double getTotalBalance() {
        return totalBalance;
    }

    public String getTotalBalanceString() {
        return this.totalBalanceString;
    }

    public void setTotalBalance(double totalBalanceValue) {
        this.totalBalance = totalBalanceValue;
        this.totalBalanceString = String.valueOf(totalBalanceValue);
    }

    public double getPercTotalBalance() {
        return percTotalBalance;
    }

    public String getPercTotalBalanceString() {
        return this.percTotalBalanceString;
    }

    public void setPercTotalBalance(double percTotalBalanceValue) {
        this.percTotalBalance = percTotalBalanceValue;
        this.percTotalBalanceString = String.valueOf(percTotalBalanceValue);
    }

    public double getBookGainsLossesDouble() {
        return this.bookGainsLossesDouble;
    }

    public String getBookGainsLosses() {
        return bookGainsLosses;
    }

    /**
     * Unlike the constructor, this does not catch parse errors. The string is assigned before
     * parsing, so if parseStringToDouble throws, the new string is kept while
     * bookGainsLossesDouble keeps its previous value.
     */
    public void setBookGainsLosses(String bookGainsLossesValue) {
        this.bookGainsLosses = bookGainsLossesValue;
        this.bookGainsLossesDouble = Formatters.parseStringToDouble(bookGainsLossesValue);
    }

    public String getPercBookGainsLosses() {
        return percBookGainsLosses;
    }

    public void setPercBookGainsLosses(String percBookGainsLossesValue) {
        this.percBookGainsLosses = percBookGainsLossesValue;
    }

    public String getTotalAssets() {
        return totalAssets;
    }

    public void setTotalAssets(String totalAssetsValue) {
        this.totalAssets = totalAssetsValue;
    }

    public String getPercCashAccount() {
        return percCashAccount;
    }

    public void setPercCashAccount(String percCashAccountValue) {
        this.percCashAccount = percCashAccountValue;
    }

    public String getOtherRevenuesExpenditures() {
        return otherRevenuesExpenditures;
    }

    public double getOtherRevenuesExpendituresDouble() {
        return otherRevenuesExpendituresDouble;
    }

    /**
     * Same order as setBookGainsLosses: the string is stored first, then parsed without a catch,
     * so a failed parse leaves the double holding its previous value.
     */
    public void setOtherRevenuesExpenditures(String otherRevenuesExpendituresValue) {
        this.otherRevenuesExpenditures = otherRevenuesExpendituresValue;
        this.otherRevenuesExpendituresDouble = Formatters.parseStringToDouble(otherRevenuesExpendituresValue);

    }

    public String getWinner() {
        return winner;
    }

    public void setWinner(String winnerValue) {
        this.winner = winnerValue;
    }

    public String getLoser() {
        return loser;
    }

    public void setLoser(String loserValue) {
        this.loser = loserValue;
    }

    public String getNeutral() {
        return neutral;
    }

    public void setNeutral(String neutralValue) {
        this.neutral = neutralValue;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String valueValue) {
        this.value = valueValue;
    }

    public String getIncludeIndex() {
        return includeIndex;
    }

    /**
     * percBookGainsLosses, totalAssets, percCashAccount, winner, loser, neutral, value and
     * includeIndex are stored only as strings, with no parsed copy.
     */
    public void setIncludeIndex(String includeIndexValue) {
        this.includeIndex = includeIndexValue;
    }
}
