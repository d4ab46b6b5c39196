/*
 * Stand-in for the missing charting library com.sollaro.android.charting, which no registry serves.
 * Written from the app's calls; it holds only what the app uses.
 */
package com.sollaro.android.charting.interfaces;

/**
 * Keeps the chart style the user chose.
 */
public interface IChartStyleManager {

    /**
     * Moves to the next style, saves it and returns it.
     */
    String changeChartStyle();

    void saveChartStyle(String chartStyle);
}
