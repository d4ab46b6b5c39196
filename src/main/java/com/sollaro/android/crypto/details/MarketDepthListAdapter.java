/*
 * Renders each order book row as bid size, bid price, ask price and ask size, plus two bars that
 * show each side's size relative to the largest size in the whole book. The fragment builds a new
 * adapter for every redraw, passing the price decimals and that maximum, then fills it with
 * addAll.
 */
package com.sollaro.android.crypto.details;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.model.MarketDepthLine;
import com.sollaro.android.crypto.util.Formatters;

public class MarketDepthListAdapter extends ArrayAdapter<MarketDepthLine> {

    private int priceDecimals;
    /**
     * Sizes are always shown with 2 decimals; prices use the symbol's decimals.
     */
    private int sizeDecimals = 2;
    private double maxOffer;


    public MarketDepthListAdapter(Context context, int decimals, double maxVolume) {
        super(context, 0);

        priceDecimals = decimals;
        maxOffer = maxVolume;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Current item
        MarketDepthLine item = getItem(position);

        // Inflate the view if it's null
        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.details_market_depth_line, parent, false);
        }

        ((TextView)convertView.findViewById(R.id.bid_size)).setText(Formatters.formatToStandardNumber(item.bidSize, sizeDecimals));
        ((TextView)convertView.findViewById(R.id.bid_price)).setText(Formatters.formatToStandardNumber(item.bidPrice, priceDecimals));

        ((TextView)convertView.findViewById(R.id.ask_price)).setText(Formatters.formatToStandardNumber(item.askPrice,priceDecimals));
        ((TextView)convertView.findViewById(R.id.ask_size)).setText(Formatters.formatToStandardNumber(item.askSize, sizeDecimals));

        //BID PROGRESS
        int bidValue = (int)((item.bidSize / (double) maxOffer) * 100);
        // Percent of maxOffer, truncated: size 5 against 20 gives 25. When every size is 0, 0/0 is
        // NaN, which casts to 0.
        setProgress((ProgressBar)convertView.findViewById(R.id.bid_progress),bidValue,false);

        //ASK PROGRESS
        int askValue = (int)((item.askSize / (double) maxOffer) * 100);
        setProgress((ProgressBar)convertView.findViewById(R.id.ask_progress),askValue,true);

        return convertView;
    }

    /**
     * Draws at least 1 so tiny or zero sizes still show a sliver. Bid bars are turned 180 degrees
     * so they fill from the opposite end to ask bars.
     */
    private void setProgress(ProgressBar progressBar, int value, boolean isAsk) {
        int validValue = Math.max(1,value);
        if(!isAsk) progressBar.setRotation(180);

        progressBar.setMax(100);
        progressBar.setProgress(validValue);
    }
}
