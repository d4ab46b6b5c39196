package com.sollaro.android.crypto.alert;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.sollaro.android.crypto.cryptoconverter.CryptoConverterAdapter;
import com.sollaro.android.crypto.model.Coin;

import java.util.Vector;

/**
 * The coin picker of the alerts screen: the converter's searchable coin list, whose tap goes to the
 * alerts screen instead.
 */
public class AlertPickSymbolAdapter extends CryptoConverterAdapter {
    private ISelectedSymbolConsumer selectedSymbolConsumer;

    public AlertPickSymbolAdapter(Context context, Vector<Coin> coins, ISelectedSymbolConsumer selectedSymbolConsumer) {
        super(context, coins, null);
        this.selectedSymbolConsumer = selectedSymbolConsumer;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Coin coin = filteredCoinsList.get(position);
        View view = super.getView(position, convertView, parent);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An alert is set on the coin's max-volume symbol, which exists only once the
                // coin's symbol group has been fetched.
                if (coin.maxVolumeSymbol != null) {
                    selectedSymbolConsumer.selectedSymbol(coin);
                }
            }
        });
        return view;
    }
}
