/*
 * Extends the portfolio summary with the list of positions and a chart id. The full constructor
 * hands every summary value to the parent, which also builds that class's string mirrors, and then
 * stores the list and chart id.
 */
package com.sollaro.android.crypto.model.portfoliomodel;

import java.util.ArrayList;
import java.util.Date;

public class PortfolioPage extends PortfolioPageSummary {
    protected ArrayList<Position> positionArrayList;
    protected String chartId;

    /**
     * Starts with an empty list, so callers can add positions at once.
     */
    public PortfolioPage() {
        this.positionArrayList = new ArrayList<>();
    }

    public PortfolioPage(String id, Date dateCreated, String name, String currencyID,
                         double capital, double realizedGainsLosses, double fee, double cashAccount, double fixedFee, double percFee,
                         double minFee, String samePos, String calcFid, double cashe, String currency, double totalBalance,
                         double percTotalBalance, String bookGainsLosses, String percBookGainsLosses,
                         String totalAssets, String percCashAccount, String otherRevenuesExpenditures, String winner,
                         String loser, String neutral, String value, String includeIndex,
                         ArrayList<Position> positionArrayList, String chartId
    ) {
        super(id, dateCreated, name, currencyID,
                capital, realizedGainsLosses, fee, cashAccount, fixedFee, percFee,
                minFee, samePos, calcFid, cashe, currency, totalBalance,
                percTotalBalance, bookGainsLosses, percBookGainsLosses,
                totalAssets, percCashAccount, otherRevenuesExpenditures, winner,
                loser, neutral, value, includeIndex);
        // This fresh list is replaced on the next line. The field ends up as the caller's own
        // list, shared and not copied, or null if null was passed.
        this.positionArrayList = new ArrayList<>();
        this.positionArrayList = positionArrayList;
        this.chartId = chartId;
    }

    /**
     * Stores the reference as given, so later changes to the caller's list show up here.
     */
    public void setPositionArrayList(ArrayList<Position> positionArrayList) {
        this.positionArrayList = positionArrayList;
    }

    public ArrayList<Position> getPositionArrayList() {
        return positionArrayList;
    }

    public String getChartId() {
        return chartId;
    }

    public void setChartId(String chartId) {
        this.chartId = chartId;
    }
}
