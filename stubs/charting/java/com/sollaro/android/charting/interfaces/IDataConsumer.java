/*
 * Stand-in for the missing charting library com.sollaro.android.charting, which no registry serves.
 * Written from the app's calls; it holds only what the app uses.
 */
package com.sollaro.android.charting.interfaces;

/**
 * Receives a history data block from an IDataProvider. The chart supplies it.
 */
public interface IDataConsumer {

    void onDataArrived(String data);
}
