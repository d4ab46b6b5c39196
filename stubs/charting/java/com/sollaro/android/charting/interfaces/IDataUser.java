/*
 * Stand-in for the missing charting library com.sollaro.android.charting, which no registry serves.
 * Written from the app's calls; it holds only what the app uses.
 */
package com.sollaro.android.charting.interfaces;

import com.sollaro.android.charting.chartengine.data.VisibleDataSet;

/**
 * Told the bars the chart shows, after each load.
 */
public interface IDataUser {

    void setDisplayedData(VisibleDataSet dataSet);
}
