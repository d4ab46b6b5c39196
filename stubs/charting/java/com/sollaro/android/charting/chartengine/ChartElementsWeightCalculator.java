/*
 * Stand-in for the missing charting library com.sollaro.android.charting, which no registry serves.
 * Written from the app's calls; it holds only what the app uses.
 */
package com.sollaro.android.charting.chartengine;

/**
 * This stand-in has no separate volume pane to weigh against the main chart, so the command is
 * returned unchanged.
 */
class ChartElementsWeightCalculator {

    static String calculateChartElementsWeight(String command, float mainChartHeightPercent, float volumeChartHeightPercent) {
        return command;
    }
}
