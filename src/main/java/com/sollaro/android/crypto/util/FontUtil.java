/*
 * Applies one of four weights of the Exo typeface to a TextView, loading each font file from the
 * app's assets on first use. Each loaded font is kept in a static field, so later calls for any
 * view reuse the same Typeface.
 */
package com.sollaro.android.crypto.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class FontUtil {

    private static Typeface fontLight;
    private static Typeface fontMedium;
    private static Typeface fontRegular;
    private static Typeface fontSemiBold;

    public static void setLightFont(TextView targetTextView, Context context) {

        // The context is only used for this first load; if createFromAsset throws, the field stays
        // null and the next call tries again.
        if (fontLight == null)
            fontLight = Typeface.createFromAsset(context.getAssets(), "fonts/Exo-Light.otf");

        targetTextView.setTypeface(fontLight);
    }

    public static void setMediumFont(TextView targetTextView, Context context) {

        if (fontMedium == null)
            fontMedium = Typeface.createFromAsset(context.getAssets(), "fonts/Exo-Medium.otf");

        targetTextView.setTypeface(fontMedium);
    }

    public static void setRegularFont(TextView targetTextView, Context context) {

        if (fontRegular == null)
            fontRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Exo-Regular.otf");

        targetTextView.setTypeface(fontRegular);
    }

    public static void setSemiBoldFont(TextView targetTextView, Context context) {

        if (fontSemiBold == null)
            fontSemiBold = Typeface.createFromAsset(context.getAssets(), "fonts/Exo-SemiBold.otf");

        targetTextView.setTypeface(fontSemiBold);
    }
}
