/*
 * Stand-in for the missing charting library com.sollaro.android.charting, which no registry serves.
 * Written from the app's calls; it holds only what the app uses.
 */
package com.sollaro.android.charting.chartingstudies;

/**
 * This stand-in draws no indicators, so a template's indicator part builds nothing.
 */
public class IndicatorUtil {

    private static final IndicatorUtil instance = new IndicatorUtil();

    public static IndicatorUtil getInstance() {
        return instance;
    }

    public void buildIndicatorsFromString(String indicators) {
    }
}
