/*
 * Stand-in for the missing charting library com.sollaro.android.charting, which no registry serves.
 * Written from the app's calls; it holds only what the app uses.
 */
package com.sollaro.android.charting.interfaces;

/**
 * Shows the owner's progress indicator while the chart loads: View.VISIBLE when a request starts,
 * View.GONE when the data arrived (or no answer came in time).
 */
public interface IProgressBarHolder {

    void setProgresBarVisibility(int visibility);
}
