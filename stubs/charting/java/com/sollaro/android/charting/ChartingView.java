/*
 * Stand-in for the missing charting library com.sollaro.android.charting, which no registry serves.
 * Written from the app's calls; it holds only what the app uses.
 */
package com.sollaro.android.charting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.sollaro.android.charting.chartengine.LicenseManager;
import com.sollaro.android.charting.chartengine.data.VisibleDataSet;
import com.sollaro.android.charting.interfaces.IChartStyleManager;
import com.sollaro.android.charting.interfaces.IDataConsumer;
import com.sollaro.android.charting.interfaces.IDataProvider;
import com.sollaro.android.charting.interfaces.IDataUser;
import com.sollaro.android.charting.interfaces.IProgressBarHolder;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * History chart of one instrument, configured through setOption. After the options of one pass
 * are set, the chart asks its "data_provider" for the history of "symbol" over "date_range" and
 * draws it as "mountain", "candle" or "bar".
 */
public class ChartingView extends View {

    public static final int TOUCH_TOOL = 1;

    private static final int UP_COLOR = 0xff2eb82e;
    private static final int DOWN_COLOR = 0xffe0412b;
    /**
     * A failed request never answers, so the progress indicator is hidden after this long.
     */
    private static final long PROGRESS_TIMEOUT = 20000;

    private IDataProvider dataProvider;
    private String symbol;
    private String dateRange = "3m";
    private String lockedPeriod;
    String chartStyle = "mountain";
    IChartStyleManager chartStyleManager;
    private float chartRatio = 1.834f;
    private float fontSize;
    private int labelsColor = 0xff818181;
    private int backColor = 0xff1b1b1b;
    private int mountainTopColor = 0xffe07f00;
    private int mountainBottomColor = 0x501b1b1b;
    private boolean relativeScale;
    private IProgressBarHolder progressBarHolder;
    private IDataUser dataUser;

    private VisibleDataSet dataSet;
    private int requestNumber;
    private int markedBar = -1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path linePath = new Path();
    private final Path areaPath = new Path();

    private final Runnable reload = new Runnable() {
        @Override
        public void run() {
            requestData();
        }
    };

    private final Runnable hideProgress = new Runnable() {
        @Override
        public void run() {
            setProgressVisibility(View.GONE);
        }
    };

    public ChartingView(Context context) {
        this(context, null);
    }

    public ChartingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChartingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
    }

    /**
     * Values are taken by what they are: colors as "#rrggbb"/"#aarrggbb" or an int, sizes as any
     * Number. A value of an unexpected type leaves the option as it was; unknown keys (chart_tool,
     * CHART_WIDTH, CHART_HEIGHT, symbol_name, ...) change nothing. A change of data_provider,
     * symbol, date_range or locked_period loads the data again, once, after the current pass.
     */
    public void setOption(String key, Object value) {
        try {
            switch (key) {
                case "data_provider":
                    dataProvider = value instanceof IDataProvider ? (IDataProvider) value : null;
                    reloadLater();
                    break;
                case "symbol":
                    symbol = String.valueOf(value);
                    reloadLater();
                    break;
                case "date_range":
                    dateRange = String.valueOf(value);
                    reloadLater();
                    break;
                case "locked_period":
                    lockedPeriod = String.valueOf(value);
                    reloadLater();
                    break;
                case "chart_style":
                    chartStyle = String.valueOf(value);
                    break;
                case "chart_style_manager":
                    chartStyleManager = value instanceof IChartStyleManager ? (IChartStyleManager) value : null;
                    break;
                case "progress_bar_holder":
                    progressBarHolder = value instanceof IProgressBarHolder ? (IProgressBarHolder) value : null;
                    break;
                case "data_user":
                    dataUser = value instanceof IDataUser ? (IDataUser) value : null;
                    break;
                case "CHART_RATIO":
                    if (((Number) value).floatValue() > 0) {
                        chartRatio = ((Number) value).floatValue();
                        requestLayout();
                    }
                    break;
                case "font_size":
                    fontSize = ((Number) value).floatValue();
                    break;
                case "LABELS_COLOR":
                    labelsColor = toColor(value);
                    break;
                case "back_color":
                    backColor = toColor(value);
                    break;
                case "MOUNTAIN_TOP_COLOR":
                    mountainTopColor = toColor(value);
                    break;
                case "MOUNTAIN_BOTTOM_COLOR":
                    mountainBottomColor = toColor(value);
                    break;
                case "RELATIVE_SCALE":
                    relativeScale = Boolean.parseBoolean(String.valueOf(value));
                    break;
                default:
                    break;
            }
        } catch (RuntimeException e) {
            // the option keeps its value
        }
        invalidate();
    }

    private static int toColor(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : Color.parseColor(String.valueOf(value).trim());
    }

    private void reloadLater() {
        removeCallbacks(reload);
        post(reload);
    }

    private void requestData() {
        if (dataProvider == null || symbol == null) {
            return;
        }
        final int request = ++requestNumber;
        setProgressVisibility(View.VISIBLE);
        removeCallbacks(hideProgress);
        postDelayed(hideProgress, PROGRESS_TIMEOUT);
        dataProvider.getData(buildRequestString(), symbol, null, new IDataConsumer() {
            @Override
            public void onDataArrived(String data) {
                // an answer to an older request is dropped
                if (request == requestNumber) {
                    showData(VisibleDataSet.parse(data));
                }
            }
        }, false);
    }

    /**
     * The request string, the one place that knows its format:
     * <pre>HISTORY &lt;symbol&gt; &lt;period&gt; &lt;count&gt;</pre>
     * ChartDataFetcher turns the spaces into '+', so the server reads e.g.
     * "HISTORY+tts-75667213+weekly+52".
     * <ul>
     * <li>symbol: the "symbol" option as given (a "tts-" symbol id or a portfolio id);</li>
     * <li>period: the bar size, one of intraday (15-minute bars), daily, weekly, monthly;</li>
     * <li>count: the number of bars up to the newest one.</li>
     * </ul>
     * Ranges: 1d intraday; 1w, 1m, 3m, ytd daily; 6m, 1y, 3y weekly; 5y, 10y, max monthly; count is
     * the span divided by the bar size. A custom range "yyyy-MM-dd-HH-mm/yyyy-MM-dd-HH-mm" asks for
     * intraday bars over that span (12 hours: intraday 48). A "locked_period" replaces the period
     * and the count follows the span (1y locked to daily: daily 365).
     */
    private String buildRequestString() {
        Calendar start = Calendar.getInstance();
        long end = start.getTimeInMillis();
        String period;
        switch (dateRange) {
            case "1d":
                start.add(Calendar.DAY_OF_YEAR, -1);
                period = "intraday";
                break;
            case "1w":
                start.add(Calendar.DAY_OF_YEAR, -7);
                period = "daily";
                break;
            case "1m":
                start.add(Calendar.MONTH, -1);
                period = "daily";
                break;
            case "3m":
                start.add(Calendar.MONTH, -3);
                period = "daily";
                break;
            case "ytd":
                start.set(Calendar.DAY_OF_YEAR, 1);
                period = "daily";
                break;
            case "6m":
                start.add(Calendar.MONTH, -6);
                period = "weekly";
                break;
            case "1y":
                start.add(Calendar.YEAR, -1);
                period = "weekly";
                break;
            case "3y":
                start.add(Calendar.YEAR, -3);
                period = "weekly";
                break;
            case "5y":
                start.add(Calendar.YEAR, -5);
                period = "monthly";
                break;
            case "10y":
                start.add(Calendar.YEAR, -10);
                period = "monthly";
                break;
            case "max":
            case "100y":
                start.add(Calendar.YEAR, -100);
                period = "monthly";
                break;
            default:
                period = "intraday";
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
                    String[] span = dateRange.split("/");
                    start.setTime(format.parse(span[0]));
                    end = format.parse(span[1]).getTime();
                } catch (ParseException | RuntimeException e) {
                    // an unreadable range is read as 3m
                    start.setTimeInMillis(end);
                    start.add(Calendar.MONTH, -3);
                    period = "daily";
                }
                break;
        }
        if ("intraday".equals(lockedPeriod) || "daily".equals(lockedPeriod)
                || "weekly".equals(lockedPeriod) || "monthly".equals(lockedPeriod)) {
            period = lockedPeriod;
        }
        long barMillis;
        switch (period) {
            case "intraday":
                barMillis = 15 * 60 * 1000L;
                break;
            case "daily":
                barMillis = 24 * 60 * 60 * 1000L;
                break;
            case "weekly":
                barMillis = 7 * 24 * 60 * 60 * 1000L;
                break;
            default:
                barMillis = 365 * 24 * 60 * 60 * 1000L / 12;
                break;
        }
        long count = Math.max(1, Math.round((end - start.getTimeInMillis()) / (double) barMillis));
        return "HISTORY " + symbol + " " + period + " " + count;
    }

    private void showData(VisibleDataSet data) {
        dataSet = data;
        markedBar = -1;
        removeCallbacks(hideProgress);
        setProgressVisibility(View.GONE);
        if (dataUser != null) {
            dataUser.setDisplayedData(data);
        }
        invalidate();
    }

    private void setProgressVisibility(int visibility) {
        if (progressBarHolder != null) {
            progressBarHolder.setProgresBarVisibility(visibility);
        }
    }

    /**
     * The bar drawn at x (view coordinates), or -1 when there is no data.
     */
    public int barIndexAt(float x) {
        if (dataSet == null || dataSet.size() == 0 || getWidth() == 0) {
            return -1;
        }
        int index = (int) (x / getWidth() * dataSet.size());
        return Math.max(0, Math.min(dataSet.size() - 1, index));
    }

    /**
     * Draws a vertical line through one bar; -1 removes it.
     */
    public void setMarkedBar(int index) {
        markedBar = index;
        invalidate();
    }

    /**
     * Plain number text: 2 decimals from 100 up, 4 from 1 up, 6 below.
     */
    public static String formatValue(double value, Locale locale) {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        double size = Math.abs(value);
        format.setMaximumFractionDigits(size >= 100 ? 2 : size >= 1 ? 4 : 6);
        return format.format(value);
    }

    /**
     * Height follows the width through CHART_RATIO unless the layout fixes it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (width / chartRatio);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(backColor);
        float labelSize = fontSize * 0.8f;
        float lineWidth = getResources().getDisplayMetrics().density * 1.5f;
        paint.setTextSize(labelSize);
        paint.setStrokeWidth(lineWidth);
        int count = dataSet == null ? 0 : dataSet.size();
        if (count > 0) {
            double[] highLow = dataSet.getHighestHighAndLowestLow();
            double low = highLow[1];
            double span = highLow[0] > low ? highLow[0] - low : 1;
            float top = labelSize * 1.5f;
            float bottom = getHeight() - labelSize * 1.5f;
            float step = getWidth() / (float) count;
            float scale = (float) ((bottom - top) / span);

            if ("candle".equalsIgnoreCase(chartStyle) || "bar".equalsIgnoreCase(chartStyle)) {
                boolean candle = "candle".equalsIgnoreCase(chartStyle);
                float half = Math.max(step * 0.35f, lineWidth / 2);
                paint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < count; i++) {
                    VisibleDataSet.Bar bar = dataSet.getBarAtIndex(i);
                    float x = (i + 0.5f) * step;
                    float open = bottom - (float) (bar.getValue(0) - low) * scale;
                    float high = bottom - (float) (bar.getValue(1) - low) * scale;
                    float lowY = bottom - (float) (bar.getValue(2) - low) * scale;
                    float close = bottom - (float) (bar.getValue(3) - low) * scale;
                    paint.setColor(bar.getValue(3) >= bar.getValue(0) ? UP_COLOR : DOWN_COLOR);
                    canvas.drawLine(x, high, x, lowY, paint);
                    if (candle) {
                        canvas.drawRect(x - half, Math.min(open, close), x + half, Math.max(open, close) + lineWidth, paint);
                    } else {
                        canvas.drawLine(x - half, open, x, open, paint);
                        canvas.drawLine(x, close, x + half, close, paint);
                    }
                }
            } else {
                linePath.reset();
                for (int i = 0; i < count; i++) {
                    float x = (i + 0.5f) * step;
                    float y = bottom - (float) (dataSet.getBarAtIndex(i).getValue(3) - low) * scale;
                    if (i == 0) {
                        linePath.moveTo(x, y);
                    } else {
                        linePath.lineTo(x, y);
                    }
                }
                areaPath.set(linePath);
                areaPath.lineTo((count - 0.5f) * step, bottom);
                areaPath.lineTo(step / 2, bottom);
                areaPath.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new LinearGradient(0, top, 0, bottom, mountainTopColor, mountainBottomColor, Shader.TileMode.CLAMP));
                canvas.drawPath(areaPath, paint);
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(mountainTopColor);
                canvas.drawPath(linePath, paint);
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(labelsColor);
            if (markedBar >= 0 && markedBar < count) {
                canvas.drawLine((markedBar + 0.5f) * step, 0, (markedBar + 0.5f) * step, getHeight(), paint);
            }
            canvas.drawText(label(highLow[0]), lineWidth * 2, labelSize * 1.1f, paint);
            canvas.drawText(label(low), lineWidth * 2, getHeight() - labelSize * 0.4f, paint);
        }

        if (!LicenseManager.isLicensed()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(labelsColor);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("Unlicensed", getWidth() - lineWidth * 2, labelSize * 1.1f, paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }

    /**
     * With RELATIVE_SCALE the min/max labels show the change against the first close.
     */
    private String label(double value) {
        if (relativeScale) {
            return String.format(Locale.US, "%+.2f%%", (value / dataSet.getBarAtIndex(0).getValue(3) - 1) * 100);
        }
        return formatValue(value, Locale.getDefault());
    }
}
