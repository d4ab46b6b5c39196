/*
 * Returns the density in dots per inch of the default display, measured afresh on every call
 * rather than cached.
 */
package com.sollaro.android.crypto.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayValuesUtil {

    public static int getDensityDPI(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.densityDpi;
    }

}
