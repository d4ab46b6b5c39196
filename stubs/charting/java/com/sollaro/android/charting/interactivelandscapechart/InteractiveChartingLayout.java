/*
 * Stand-in for the missing charting library com.sollaro.android.charting, which no registry serves.
 * Written from the app's calls; it holds only what the app uses.
 */
package com.sollaro.android.charting.interactivelandscapechart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sollaro.android.charting.ChartingView;
import com.sollaro.android.charting.chartengine.data.VisibleDataSet;
import com.sollaro.android.charting.interfaces.IChartStyleManager;
import com.sollaro.android.charting.interfaces.IDataProvider;
import com.sollaro.android.charting.interfaces.IDataUser;
import com.sollaro.android.charting.interfaces.IToolbarVisibilityObeserver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Full-screen chart. Its OHLC rows show the last bar, or the touched bar while a finger is on
 * the chart.
 */
public class InteractiveChartingLayout extends FrameLayout {

    private final ChartingView chart;
    private VisibleDataSet dataSet;
    private String symbolName = "";
    private Locale locale = Locale.getDefault();
    private View ohlcContainer;
    private TextView ohlcFirstRow;
    private TextView ohlcSecondRow;

    public InteractiveChartingLayout(Context context) {
        this(context, null);
    }

    public InteractiveChartingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InteractiveChartingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        chart = new ChartingView(context);
        chart.setOption("data_user", new IDataUser() {
            @Override
            public void setDisplayedData(VisibleDataSet data) {
                dataSet = data;
                showBar(data.size() - 1);
            }
        });
        addView(chart, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Loads the chart again for the given instrument. This stand-in draws no comparisons and no
     * toolbar, so comparisons, the flag, the activity and the observer are not used.
     */
    public void initialize(IDataProvider dataProvider, String symbolId, String symbolName, String dateRange,
                           String chartStyle, IChartStyleManager chartStyleManager, boolean flag,
                           String[] comparisons, Locale locale, Activity activity,
                           IToolbarVisibilityObeserver toolbarVisibilityObeserver) {
        this.symbolName = symbolName;
        this.locale = locale;
        chart.setOption("chart_style", chartStyle);
        chart.setOption("chart_style_manager", chartStyleManager);
        chart.setOption("date_range", dateRange);
        chart.setOption("symbol", symbolId);
        chart.setOption("data_provider", dataProvider);
    }

    /**
     * Options as on ChartingView; keys it does not know (HIDE_DATA_COMPRESSION_CHOICE,
     * DISABLE_1_DAY_PERIOD) change nothing.
     */
    public void setOption(String key, Object value) {
        chart.setOption(key, value);
    }

    public void setOHLCDataTextViews(View container, TextView firstRow, TextView secondRow) {
        ohlcContainer = container;
        ohlcFirstRow = firstRow;
        ohlcSecondRow = secondRow;
        if (dataSet != null) {
            showBar(dataSet.size() - 1);
        }
    }

    private void showBar(int index) {
        if (ohlcFirstRow == null || ohlcSecondRow == null || index < 0 || index >= dataSet.size()) {
            return;
        }
        VisibleDataSet.Bar bar = dataSet.getBarAtIndex(index);
        ohlcFirstRow.setText("O: " + ChartingView.formatValue(bar.getValue(0), locale)
                + "   H: " + ChartingView.formatValue(bar.getValue(1), locale));
        ohlcSecondRow.setText("L: " + ChartingView.formatValue(bar.getValue(2), locale)
                + "   C: " + ChartingView.formatValue(bar.getValue(3), locale));
        if (ohlcContainer != null) {
            ohlcContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A finger on the chart marks the bar under it and shows its values; on release the rows go
     * back to the last bar.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int index = chart.barIndexAt(event.getX() - chart.getLeft());
                chart.setMarkedBar(index);
                showBar(index);
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                chart.setMarkedBar(-1);
                if (dataSet != null) {
                    showBar(dataSet.size() - 1);
                }
                break;
        }
        return true;
    }

    /**
     * Draws the chart into a PNG in the cache directory and offers it through a chooser as a
     * file:// Uri. Android refuses such a Uri while StrictMode's default VmPolicy is on
     * (DetailsActivity clears it); the share is then dropped.
     */
    public void shareChart() {
        if (chart.getWidth() == 0 || chart.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        try {
            File file = new File(getContext().getCacheDir(), "chart.png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            intent.putExtra(Intent.EXTRA_SUBJECT, symbolName);
            getContext().startActivity(Intent.createChooser(intent, symbolName));
        } catch (Exception e) {
            // no file could be written, or the Uri was refused
        }
    }
}
