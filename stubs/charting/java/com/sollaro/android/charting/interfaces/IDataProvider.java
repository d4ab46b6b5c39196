/*
 * Stand-in for the missing charting library com.sollaro.android.charting, which no registry serves.
 * Written from the app's calls; it holds only what the app uses.
 */
package com.sollaro.android.charting.interfaces;

/**
 * Source of history data blocks. The chart calls only the five-argument getData.
 */
public interface IDataProvider {

    void getData(String requestString, String instrumentID, String forAdditionalInstrumentID, IDataConsumer consumer, boolean adjustedTimezone);

    void getData(String requestString, IDataConsumer consumer, boolean adjustedTimezone);
}
