/*
 * Backs the coin picker list shown in the converter's dialog. Each row shows a coin's name and
 * symbol, and tapping a row hands that coin back to the fragment through selectedCoin. The inner
 * filter narrows the rows to coins whose name or symbol starts with the typed text, ignoring case.
 * It swaps the result into filteredCoinsList, which getCount and getView both read.
 */
package com.sollaro.android.crypto.cryptoconverter;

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

public class CryptoConverterAdapter extends ArrayAdapter<Coin> {
    private Context context;
    /**
     * Rows actually shown. This starts as the very same Vector object as mainCoinsList and is
     * replaced by a new Vector each time a filter result is published.
     */
    protected Vector<Coin> filteredCoinsList = new Vector<>();
    private Vector<Coin> mainCoinsList;
    private ItemFilter itemFilter = new ItemFilter();
    private CryptoConverterFragment cryptoConverterFragment;

    public CryptoConverterAdapter(Context context, Vector<Coin> coins, CryptoConverterFragment cryptoConverterFragment) {
        // Passes no layout id and no items to the base adapter; the row count and the rows come
        // from the overridden getCount and getView instead.
        super(context, 0);
        this.context = context;
        this.mainCoinsList = coins;
        filteredCoinsList = mainCoinsList;
        this.cryptoConverterFragment = cryptoConverterFragment;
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
                cryptoConverterFragment.selectedCoin(coin);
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

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {

            // An empty query matches every coin, because any string starts with the empty string.
            // For example, "al" keeps a coin named "Alpha" or one with symbol "ALX", but not
            // "Beta" with symbol "BAL".
            String filterString = charSequence.toString().toLowerCase();
            String itemName;
            String symbolName;

            FilterResults results = new FilterResults();

            final int count = mainCoinsList.size();
            final Vector<Coin> filterList = new Vector<>(count);


            for (int i = 0; i < count; i++) {
                itemName = mainCoinsList.get(i).name;
                symbolName = mainCoinsList.get(i).symbol;

                if (itemName.toLowerCase().startsWith(filterString) ||
                        symbolName.toLowerCase().startsWith(filterString)) {
                    filterList.add(mainCoinsList.get(i));
                }
            }

            results.values = filterList;
            results.count = filterList.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs after performFiltering has finished, and the cast holds because
            // performFiltering always stores a Vector<Coin> in values.
            filteredCoinsList = (Vector<Coin>) results.values;
            notifyDataSetChanged();
        }
    }
}
