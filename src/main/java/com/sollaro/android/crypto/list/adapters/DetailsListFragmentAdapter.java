/*
 * Draws each symbol as a detail row, or as a headline row for crypto exchange entries. A detail
 * row carries a server-drawn 24-hour chart, the quote fields and one nested sub-row for each copy
 * of the symbol on another exchange. getView asks the fragment for more data when the last row is
 * requested, and it alternates backgrounds counting only non-headline rows. fillDetailsView stores
 * each filled row in viewsHash. handleBundlePushMessage later looks rows up there and rewrites the
 * percent, volume and last value in place.
 */
package com.sollaro.android.crypto.list.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.list.AbstractListFragment;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.push.IPushMessageHandler;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.util.DisplayValuesUtil;
import com.sollaro.android.crypto.util.Formatters;
import com.sollaro.android.crypto.util.PushTextHighlighting;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.net.URLEncoder;
import java.util.ArrayList;

public class DetailsListFragmentAdapter extends AbstractListFragmentAdapter implements IPushMessageHandler {

    /**
     * Text sizes handed to PushTextHighlighting when a pushed last value is shown.
     */
    private static final float smallTextSize = 21;
    private static final float bigTextSize = 21;
    /**
     * Overwritten on every getView call with the volume decimals from that row's quote.
     */
    private int decimalsVolume = 2;

    public DetailsListFragmentAdapter(Context context, AbstractListFragment caller, ArrayList<Symbol> symbols) {
        super(context, caller, symbols);
    }

    @Override
    public int getCount() {
        // Counts the filtered list, so search results, not the ArrayAdapter's own items, decide
        // how many rows exist.
        return filteredSymbolList.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Drawing the last row starts paging. The in-progress flag stops a second fetch while that
        // row is drawn again.
        if (position + 1 == getCount()) {
            if (!listFragment.moreDataFetchingInProgress) {
                listFragment.fetchMoreData();
            }
        }

        final Symbol symbol = filteredSymbolList.get(position);

        decimalsVolume = symbol.quote.decimalsVolume;

        if (symbol.isCryptoExchange) {
            // A fresh layout is inflated on every call and convertView is never reused. This way
            // the inner rows that fillDetailsView appends always start from an empty layout
            // instead of piling up.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_fragment_headline_item, parent, false);
            fillHeadlineView(convertView, symbol);
        } else {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_fragment_item_details, parent, false);

            int positionInReality = position;

            // Headline rows are left out of the striping count. For example, position 5 with one
            // separator above becomes 4, which is even, so that row gets no shading.
            int separatorsAboveMe = Util.calculateSeparatorsAboveMe(filteredSymbolList, positionInReality);

            positionInReality -= separatorsAboveMe;

            boolean showShadowBackground = (positionInReality % 2) != 0;

            fillDetailsView(convertView, symbol, showShadowBackground);
        }

        return convertView;
    }

    private void fillHeadlineView(View convertView, Symbol symbol) {
        TextView headlineText = convertView.findViewById(R.id.headline);
        headlineText.setText(symbol.getName());
    }

    private void fillDetailsView(View convertView, Symbol symbol, boolean showShadowBackground) {
        // A row whose data are not fetched is blanked and left out of viewsHash, so push messages
        // cannot update it.
        if (!symbol.dataAreFetched) {
            TextView f1 = convertView.findViewById(R.id.volumeLabel);
            f1.setText("");
            TextView f2 = convertView.findViewById(R.id.currencyName);
            f2.setText("");
            return;
        }

        TextView currencyName = convertView.findViewById(R.id.currencyName);
        TextView marketName = convertView.findViewById(R.id.marketNameFirstRow);
        TextView lastValue = convertView.findViewById(R.id.lastValue);
        TextView changePercent = convertView.findViewById(R.id.changePercent);
        TextView volumeValue = convertView.findViewById(R.id.volumeValue);

        if (showShadowBackground) {
            // Only shaded rows set a colour. The others keep the default of the freshly inflated
            // layout.
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.details_list_even_background));
        }

        ImageView chart = convertView.findViewById(R.id.chart);

        // A chart is requested only when there is a last price; otherwise a placeholder image is
        // shown.
        if (!symbol.quote.getLast().isEmpty()) {
            // The URL is a template, filled in by replacing its placeholders one by one.
            String requestChartUrl = context.getString(R.string.data_server) + context.getString(R.string.get_chart_engine_chart);
            requestChartUrl = requestChartUrl.replace("__SYMBOL_HOLDER__", symbol.id);
            requestChartUrl = requestChartUrl.replace("__TEMPLATE_HOLDER__", context.getString(R.string.template_details_list));

            final DisplayMetrics displayMetrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);

            // Width is the full screen width in pixels, and height is 80% of 200dp. At a density
            // of 2.0, 200dp is 400px, which gives a height of 320px.
            final int chartWidthInPx = displayMetrics.widthPixels;
            final float margin200DP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, displayMetrics);
            final int chartHeightInPx = (int) (margin200DP * 0.8);
            String chartSizeString = chartWidthInPx + "," + chartHeightInPx;
            requestChartUrl = requestChartUrl.replace("__SIZE_HOLDER__", chartSizeString);

            String chartCommand = context.getString(R.string.chart_engine_details_command_no_main_symbol);
            String chartDateRange = Util.calculate24HoursDateRange();
            chartCommand = chartCommand.replace("__DATE_RANGE_HOLDER__", chartDateRange);
            // Shaded rows ask for a dark chart background so that the image fits the row's colour.
            if (showShadowBackground) // add back color
            {
                String backColor = ";backcolor:#262626";
                chartCommand = chartCommand + backColor;
            }

            int dpi = DisplayValuesUtil.getDensityDPI(context);

            // The font is swapped by replacing the standard font's text within the command. If
            // that text is not present, the command stays unchanged.
            if (dpi < 300) // low density screens use the smaller chart font
            {
                String previousFont = context.getString(R.string.chart_font_standard);
                String newFont = context.getString(R.string.chart_font_small_density);
                chartCommand = chartCommand.replace(previousFont, newFont);
            }

            // The command is encoded so that it fits into the URL as a single value. The
            // single-argument encode uses the platform default charset.
            chartCommand = URLEncoder.encode(chartCommand);
            requestChartUrl = requestChartUrl.replace("__CHART_COMMAND_HOLDER__", chartCommand);

            // Each chart request carries the app's request token in a UserToken header. Glide
            // loads the image asynchronously into the ImageView.
            GlideUrl glideUrl = new GlideUrl(requestChartUrl, new LazyHeaders.Builder()
                    .addHeader("UserToken", AppConstants.getRequestToken(context))
                    .build());

            Glide.with(context).load(glideUrl).into(chart);
        } else {
            chart.setImageResource(R.drawable.missing_chart_big);
        }

        currencyName.setText(symbol.getName());
        marketName.setText(symbol.stockExchangeName);
        lastValue.setText(symbol.quote.getLast());

        changePercent.setText(Formatters.parseAndFormatToPercent(symbol.quote.getChangePercent(), 2));

        volumeValue.setText(symbol.quote.getVolume());

        if (symbol.quote.isChangePositive()) {
            changePercent.setTextColor(ContextCompat.getColor(context, R.color.text_change_green));
        } else if (symbol.quote.isChangeNegative()) {
            changePercent.setTextColor(ContextCompat.getColor(context, R.color.text_change_red));
        } else {
            // When the change is neither positive nor negative, the last value is also turned
            // white. In the green and red cases its colour is left as the layout sets it.
            lastValue.setTextColor(Color.WHITE);
            changePercent.setTextColor(Color.WHITE);
        }

        // One inner row is appended for each copy of this symbol on another exchange. The cast
        // requires the root of the detail layout to be a LinearLayout.
        if(symbol.sameSymbolsOnDifferentCryptoExchange != null && symbol.sameSymbolsOnDifferentCryptoExchange.size() > 0)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout parent = (LinearLayout) convertView;

            for(int i = 0 ; i < symbol.sameSymbolsOnDifferentCryptoExchange.size() ; i++)
            {
                Symbol innerSymbol = symbol.sameSymbolsOnDifferentCryptoExchange.get(i);
                // Inflated without a parent; addView below attaches it to the detail row.
                View rowView = inflater.inflate(R.layout.list_fragment_inner_details, null);

                TextView currencyNameView = rowView.findViewById(R.id.currencyName);
                currencyNameView.setText(innerSymbol.stockExchangeName);

                TextView lastValueView = rowView.findViewById(R.id.lastValue);

                TextView volumeValueView = rowView.findViewById(R.id.volumeValue);
                volumeValueView.setText(Util.volumeOptimization(innerSymbol.quote.getVolume()));

                lastValueView.setText(innerSymbol.quote.getLast());

                TextView changePercentView = rowView.findViewById(R.id.changePercent);
                // The inner percent is shown as received, not formatted like the main row's, and
                // only negative changes are coloured.
                changePercentView.setText(innerSymbol.quote.getChangePercent());

                if(innerSymbol.quote.isChangeNegative())
                {
                    changePercentView.setTextColor(ContextCompat.getColor(context, R.color.text_change_red));
                }

                if (showShadowBackground) // add back color
                {
                    rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.details_list_even_background));
                }

                parent.addView(rowView);
            }
        }

        // Stored under symbol.id. A later row for the same id replaces the earlier one.
        viewsHash.put(symbol.id, convertView);
    }

    @Override
    public void handleBundlePushMessage(Bundle bundle) {
        // The lookup key is the pushed symbolId with "tts-" in front. A row is found only if a
        // stored symbol.id equals that whole string.
        String keyHash = "tts-" + bundle.getString("symbolId");

        if (keyHash == null) {
            return;
        }
        // update list view here
        final String changePercentValue = bundle.getString("changePercent");
        final String lastValue = bundle.getString("last");
        final String volumeValue = bundle.getString("volume");

        // Rows that were never filled, or that are not in viewsHash, are skipped and the message
        // is ignored.
        View rowView = viewsHash.get(keyHash);
        if (rowView != null) {
            if (changePercentValue != null) {
                // Each field is updated inside its own try, so a failure on one still lets the
                // others update.
                try {
                    TextView changedPercent = rowView.findViewById(R.id.changePercent);

                    String percentValue = Formatters.parseAndFormatToPercent(changePercentValue, 2);

                    // Commas are stripped before parsing, e.g. "1,250.5" becomes "1250.5". That
                    // value is above 0, so the text turns green and gains a leading "+".
                    double doubleValue = Formatters.parseStringToDouble(changePercentValue.replaceAll(",", ""));

                    if (doubleValue > 0) {
                        changedPercent.setTextColor(ContextCompat.getColor(context, R.color.text_change_green));
                        percentValue = "+" + percentValue;
                    } else if (doubleValue < 0) {
                        changedPercent.setTextColor(ContextCompat.getColor(context, R.color.text_change_red));
                    } else {
                        changedPercent.setTextColor(Color.WHITE);
                    }

                    changedPercent.setText(percentValue);
                } catch (Exception e) {
                    TTLog.e("Exception", "LineListFragmentAdapter.handleBundlePushMessage 1" + e.toString());
                }
            }

            if (volumeValue != null) {
                try {
                    TextView volumeTextView = rowView.findViewById(R.id.volumeValue);
                    // The volume is shortened by the Util helper, not shown as received.
                    String volumeString = Util.getShortBigDoubleForVolume(context, volumeValue);
                    volumeTextView.setText(volumeString);
                } catch (Exception e) {
                    TTLog.e("Exception", "LineListFragmentAdapter.handleBundlePushMessage 2" + e.toString());
                }
            }

            if (lastValue != null) {
                try {
                    TextView lastValueView = (TextView) rowView.findViewById(R.id.lastValue);

                    // The old text is read before it is overwritten, so the highlighting can
                    // compare the old and new values.
                    String oldValue = lastValueView.getText().toString();

                    lastValueView.setText(lastValue);

                    PushTextHighlighting highlighting = new PushTextHighlighting();
                    highlighting.highlightTextView(lastValueView, oldValue, lastValue, smallTextSize, bigTextSize);
                } catch (Exception e) {
                    TTLog.e("Exception", "LineListFragmentAdapter.handleBundlePushMessage 3" + e.toString());
                }
            }
        }
    }
}
