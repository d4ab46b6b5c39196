/*
 * Stand-in for the missing charting library com.sollaro.android.charting, which no registry serves.
 * Written from the app's calls; it holds only what the app uses.
 */
package com.sollaro.android.charting;

/**
 * Scale types. CommandLineComposer writes them into "scaleType:<value>;" and reads them back, so
 * each is a plain word without ';' or ':'.
 */
public class Constants {

    public static final String SCALE_TYPE_LINEAR = "linear";
    public static final String SCALE_TYPE_LOG = "logarithmic";
    public static final String SCALE_TYPE_RELATIVE = "relative";
}
