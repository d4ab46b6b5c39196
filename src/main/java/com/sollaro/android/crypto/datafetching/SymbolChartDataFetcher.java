/*
 * Chart data fetcher for one symbol that passes the context and symbol to ChartDataFetcher and
 * supplies the chart history path, read from the chart_history string resource through the given
 * context.
 */
package com.sollaro.android.crypto.datafetching;

import android.content.Context;

import com.sollaro.android.charting.interfaces.IDataConsumer;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.model.Symbol;

public class SymbolChartDataFetcher extends ChartDataFetcher {

    public SymbolChartDataFetcher(Context context, Symbol symbol) {
        super(context, symbol);
    }

    @Override
    protected String getChartHistoryUrl(Context context) {
        return context.getString(R.string.chart_history);
    }

    @Override
    public void getData(String requestParams, IDataConsumer consumer, boolean forceRefresh) {
    }
}
