/*
 * Stand-in for the missing charting library com.sollaro.android.charting, which no registry serves.
 * Written from the app's calls; it holds only what the app uses.
 */
package com.sollaro.android.charting;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The portrait chart; a tap on it (the owner's click listener) cycles its style.
 */
public class SimpleFinanceChartingView extends ChartingView {

    public SimpleFinanceChartingView(Context context) {
        super(context);
    }

    public SimpleFinanceChartingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleFinanceChartingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The "chart_style_manager" picks and saves the next style; without one the style cycles
     * here: mountain, candle, bar, mountain.
     */
    public void cycleChartStyle() {
        if (chartStyleManager != null) {
            chartStyle = chartStyleManager.changeChartStyle();
        } else if ("mountain".equalsIgnoreCase(chartStyle)) {
            chartStyle = "candle";
        } else if ("candle".equalsIgnoreCase(chartStyle)) {
            chartStyle = "bar";
        } else {
            chartStyle = "mountain";
        }
        invalidate();
    }
}
