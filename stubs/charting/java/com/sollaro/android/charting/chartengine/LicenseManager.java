/*
 * Stand-in for the missing charting library com.sollaro.android.charting, which no registry serves.
 * Written from the app's calls; it holds only what the app uses.
 */
package com.sollaro.android.charting.chartengine;

import android.content.Context;

/**
 * Holds the licence key the app passes. This stand-in validates no key, so every chart counts as
 * unlicensed and draws its data with an "Unlicensed" mark.
 */
public class LicenseManager {

    private static String licence;

    public static void setLicence(Context context, String licence) {
        LicenseManager.licence = licence;
    }

    public static boolean isLicensed() {
        return false;
    }
}
