/*
 * Chart fetcher for portfolio performance. getData is overridden with an empty body, so calling it
 * starts no request and never calls the consumer. getChartHistoryUrl returns the history path read
 * from a string resource.
 */
package com.sollaro.android.crypto.datafetching;

import android.content.Context;

import com.sollaro.android.charting.interfaces.IDataConsumer;
import com.sollaro.android.crypto.R;

/**
 * Fetches portfolio performance chart data.
 *
 */
public class PortfolioPerformanceChartDataFetcher extends ChartDataFetcher {

    public PortfolioPerformanceChartDataFetcher(Context context, String symbolId) {
        super(context, symbolId);
    }

    /**
     * Does nothing for portfolio performance charts.
     */
    @Override
    public void getData(String symbolID,final IDataConsumer dataConsumer, final boolean isInitDate) {
    }

    @Override
    protected String getChartHistoryUrl(Context context) {
        return context.getString(R.string.getJTraderPortfolioHistory_Mobile);
    }
}
