package com.sollaro.android.crypto.alert;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.model.Coin;

import java.util.Vector;

/**
 * Backs the coin picker of the alerts screen. super gets no items, so rows come only from
 * filteredCoinsList, which is why getCount and getView are overridden.
 */
public class AlertPickSymbolAdapter extends ArrayAdapter<Coin> {
    private Context context;
    private Vector<Coin> filteredCoinsList;
    private Vector<Coin> mainCoinsList;
    private ItemFilter itemFilter = new ItemFilter();
    private ISelectedSymbolConsumer selectedSymbolConsumer;

    public AlertPickSymbolAdapter(Context context, Vector<Coin> coins, ISelectedSymbolConsumer selectedSymbolConsumer) {
        super(context, 0);
        this.context = context;
        this.mainCoinsList = coins;
        // Until the first filter result arrives every coin is listed.
        filteredCoinsList = mainCoinsList;
        this.selectedSymbolConsumer = selectedSymbolConsumer;
    }

    @Override
    public int getCount() {
        return filteredCoinsList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Coin coin = filteredCoinsList.get(position);
        View view = LayoutInflater.from(context).inflate(R.layout.crypto_converter_row_dialog, parent, false);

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

        ((TextView) view.findViewById(R.id.coinName)).setText(coin.name);
        ((TextView) view.findViewById(R.id.marketName)).setText(coin.symbol);

        return view;
    }

    @Override
    public Filter getFilter() {
        return itemFilter;
    }

    /**
     * Case-insensitive prefix match on name or symbol. An empty query matches every coin.
     */
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {

            String filterString = charSequence.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final int count = mainCoinsList.size();
            final Vector<Coin> filterList = new Vector<>(count);

            for (int i = 0; i < count; i++) {
                Coin coin = mainCoinsList.get(i);
                if (coin.name.toLowerCase().startsWith(filterString) ||
                        coin.symbol.toLowerCase().startsWith(filterString)) {
                    filterList.add(coin);
                }
            }

            results.values = filterList;
            results.count = filterList.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filteredCoinsList = (Vector<Coin>) results.values;
            notifyDataSetChanged();
        }
    }
}
