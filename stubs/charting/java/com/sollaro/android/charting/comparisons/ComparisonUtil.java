/*
 * Stand-in for the missing charting library com.sollaro.android.charting, which no registry serves.
 * Written from the app's calls; it holds only what the app uses.
 */
package com.sollaro.android.charting.comparisons;

/**
 * This stand-in draws no comparisons, so a template's comparison part builds nothing.
 */
public class ComparisonUtil {

    private static final ComparisonUtil instance = new ComparisonUtil();

    public static ComparisonUtil getInstance() {
        return instance;
    }

    public void buildComparisonsFromString(String comparisons) {
    }
}
