/*
 * Draws symbols as compact line rows, or as headline rows for crypto exchange entries, with a
 * small 24-hour chart coloured by the direction of the change. getView asks the fragment for more
 * data when the last row is requested. fillItemView fills the quote fields and registers the row
 * in viewsHash. handleBundlePushMessage later finds rows there by key, rewrites the percent,
 * volume and last value in place, and highlights the change in the last value.
 */
package com.sollaro.android.crypto.list.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.sollaro.android.crypto.util.FontUtil;
import com.sollaro.android.crypto.util.Formatters;
import com.sollaro.android.crypto.util.PushTextHighlighting;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.net.URLEncoder;
import java.util.ArrayList;

public class LineListFragmentAdapter extends AbstractListFragmentAdapter implements IPushMessageHandler {
    /**
     * Text sizes handed to PushTextHighlighting for pushed last values.
     */
    private static final float smallTextSize = 15;
    private static final float bigTextSize = 15;

    public LineListFragmentAdapter(Context context, AbstractListFragment caller, ArrayList<Symbol> symbols) {
        super(context, caller, symbols);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Drawing the last row starts paging, unless a fetch is already running.
        if (position + 1 == getCount()) {
            if (!listFragment.moreDataFetchingInProgress) {
                listFragment.fetchMoreData();
            }
        }

        Symbol symbol = filteredSymbolList.get(position);
        if (symbol.isCryptoExchange) {
            // A fresh layout is inflated on every call; convertView is never reused.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_fragment_headline_item, parent, false);
            fillHeadlineView(convertView, symbol);
        } else {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_fragment_item_line, parent, false);
            fillItemView(convertView, symbol);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // Counts the filtered list, so search results decide how many rows are shown.
        return filteredSymbolList.size();
    }

    private void fillHeadlineView(View convertView, final Symbol symbol) {
        TextView headlineText = convertView.findViewById(R.id.headline);
        // Headline text gets the regular font before the name is set.
        FontUtil.setRegularFont(headlineText, getContext());
        headlineText.setText(symbol.getName());
    }

    private void fillItemView(View convertView, final Symbol symbol) {
        // A row whose data are not fetched is blanked and never enters viewsHash, so push messages
        // skip it.
        if (!symbol.dataAreFetched) {
            TextView f1 = convertView.findViewById(R.id.volumeLabel);
            f1.setText("");
            TextView f2 = convertView.findViewById(R.id.currencyName);
            f2.setText("");
            return;
        }

        TextView currencyName = convertView.findViewById(R.id.currencyName);
        TextView marketName = convertView.findViewById(R.id.marketName);
        TextView lastValue = convertView.findViewById(R.id.lastValue);
        TextView changePercent = convertView.findViewById(R.id.changePercent);
        TextView volumeValue = convertView.findViewById(R.id.volumeValue);

        // White is the default for an unchanged quote, and a rising or falling quote switches to
        // green or red. Both colours feed the chart command below.
        String edgeColor = context.getString(R.string.chart_engine_edge_color_white);
        String mountainColor = context.getString(R.string.chart_engine_mountain_color_white);

        if (symbol.quote.isChangePositive()) {
            edgeColor = context.getString(R.string.chart_engine_edge_color_green);
            mountainColor = context.getString(R.string.chart_engine_mountain_color_green);
        } else if (symbol.quote.isChangeNegative()) {
            edgeColor = context.getString(R.string.chart_engine_edge_color_red);
            mountainColor = context.getString(R.string.chart_engine_mountain_color_red);
        }

        // list type 2 shows no chart
        if (listFragment.getSymbolsListType() != AbstractListFragment.COINS_LIST) {
            ImageView chart = convertView.findViewById(R.id.chart);

            if (!symbol.quote.getLast().isEmpty()) {
                String requestChartUrl = context.getString(R.string.data_server) + context.getString(R.string.get_chart_engine_chart);
                requestChartUrl = requestChartUrl.replace("__SYMBOL_HOLDER__", symbol.id);
                requestChartUrl = requestChartUrl.replace("__TEMPLATE_HOLDER__", context.getString(R.string.template_line_list));
                // The chart size comes from a fixed resource string, not from measuring the
                // screen.
                String chartSizeString = context.getString(R.string.line_list_chart_size);
                requestChartUrl = requestChartUrl.replace("__SIZE_HOLDER__", chartSizeString);

                String chartCommand = context.getString(R.string.chart_engine_list_command_no_main_symbol);
                String chartDateRange = Util.calculate24HoursDateRange();
                chartCommand = chartCommand.replace("__DATE_RANGE_HOLDER__", chartDateRange);
                // The fill colour is appended here and the edge colour on the next line. The
                // command ends up as "...;maincolor:<fill>;;mainedgecolor:<edge>" and is then
                // encoded as one value.
                chartCommand = chartCommand + ";maincolor:" + mountainColor + ";";

                chartCommand = URLEncoder.encode(chartCommand + ";mainedgecolor:" + edgeColor);
                requestChartUrl = requestChartUrl.replace("__CHART_COMMAND_HOLDER__", chartCommand);

                GlideUrl glideUrl = new GlideUrl(requestChartUrl, new LazyHeaders.Builder()
                        .addHeader("UserToken", AppConstants.getRequestToken(context))
                        .build());

                // The request carries the token in a UserToken header, and Glide loads the image
                // asynchronously.
                Glide.with(context).load(glideUrl).into(chart);
            } else {
                // A list row with no last price shows the placeholder chart instead of making a
                // request.
                chart.setImageResource(R.drawable.missing_chart);
            }
        }

        currencyName.setText(symbol.getName());
        marketName.setText(symbol.stockExchangeName);
        lastValue.setText(symbol.quote.getLast());

        changePercent.setText(Formatters.parseAndFormatToPercent(symbol.quote.getChangePercent(), 2));
        // Unlike the detail adapter's main row, this row's volume goes through volumeOptimization.
        volumeValue.setText(Util.volumeOptimization(symbol.quote.getVolume()));

        if (symbol.quote.isChangePositive()) {
            changePercent.setTextColor(ContextCompat.getColor(context, R.color.text_change_green));
        } else if (symbol.quote.isChangeNegative()) {
            changePercent.setTextColor(ContextCompat.getColor(context, R.color.text_change_red));
        } else {
            // An unchanged quote is shown in white.
            changePercent.setTextColor(Color.WHITE);
        }

        // Stored under symbol.id so that push messages can find this row. A later row with the
        // same id replaces the earlier one.
        viewsHash.put(symbol.id, convertView);
    }

    @Override
    public void handleBundlePushMessage(Bundle bundle) {
        // The key is the pushed symbolId with "tts-" in front. A row is found only if a stored
        // symbol.id equals that string.
        String keyHash = "tts-" + bundle.getString("symbolId");

        if (keyHash == null) {
            return;
        }
        // update list view here
        final String changePercentValue = bundle.getString("changePercent");
        final String lastValue = bundle.getString("last");
        final String volumeValue = bundle.getString("volume");

        // If no row is stored under this key, the whole message is ignored.
        View rowView = viewsHash.get(keyHash);
        if (rowView != null) {
            if (changePercentValue != null) {
                // Each field sits in its own try, so a bad value only stops that field's update.
                try {
                    TextView changedPercent = rowView.findViewById(R.id.changePercent);

                    String percentValue = Formatters.parseAndFormatToPercent(changePercentValue, 2);

                    // Commas are removed before parsing. A positive result turns the text green
                    // and adds "+", a negative one turns it red, and zero turns it white.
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
                    // Pushed volume is shortened by the Util helper, which needs the context.
                    String volumeString = Util.getShortBigDoubleForVolume(context, volumeValue);
                    volumeTextView.setText(volumeString);
                } catch (Exception e) {
                    TTLog.e("Exception", "LineListFragmentAdapter.handleBundlePushMessage 2" + e.toString());
                }
            }

            if (lastValue != null) {
                try {
                    TextView lastValueView = (TextView) rowView.findViewById(R.id.lastValue);

                    // The old text is kept so the highlighting can compare it with the new value.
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
