/*
 * Stores the chart style string in the app's private SharedPreferences and cycles it through
 * mountain, candle and bar. changeChartStyle reads the saved value through getSavedChartStyle,
 * picks the next style, stores it with saveChartStyle and returns it, so callers get the style
 * that is now persisted.
 */
package com.sollaro.android.crypto.details;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollaro.android.charting.interfaces.IChartStyleManager;

/**
 * Implementation of IChartStyleManager.
 * Manage selected chart style.
 */

public class ChartStyleManager implements IChartStyleManager {

    /**
     * Key under which the style string is stored; reading and writing both use it.
     */
    private final String savedChartStyleKey = "savedChartStyle";

    private Context context;

    public ChartStyleManager(Context context){
        this.context = context;
    }

    /**
     * Order is mountain, then candle, then bar, then mountain again; any other stored value
     * restarts at candle. Example: with nothing saved the style reads as "candle", so the first
     * call saves and returns "bar".
     */
    @Override
    public String changeChartStyle() {
        String currentChartStyle = getSavedChartStyle();
        String newChartStyle = "";
        if(currentChartStyle.equals("mountain")){
            newChartStyle = "candle";
        }
        else if(currentChartStyle.equals("candle")){
            newChartStyle = "bar";
        }
        else if(currentChartStyle.equals("bar")){
            newChartStyle = "mountain";
        }
        else{
            newChartStyle = "candle";
        }
        saveChartStyle(newChartStyle);
        return newChartStyle;
    }

    @Override
    public void saveChartStyle(String chartStyle) {
        SharedPreferences preferences = context
                .getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(savedChartStyleKey, chartStyle);
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // an immediate getSavedChartStyle sees the new value.
        editor.apply();
    }

    public String getSavedChartStyle() {
        SharedPreferences preferences = context
                .getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
        // Falls back to "candle" when no style has been saved yet.
        String chartStyle = preferences.getString(savedChartStyleKey, "candle");
        return chartStyle;
    }
}
