/*
 * Shows a searchable list of symbols in which each ordinary row has an icon that adds the symbol
 * to the stored watchlist or removes it, and rows flagged isCryptoExchange appear as separators.
 * getView builds rows from filteredSymbolList and reads membership through
 * WatchListSymbolsUtility. ItemFilter scans originalSymbolList on every search and swaps in a new
 * filteredSymbolList, so getCount and getView see only the latest result. Each add or remove
 * writes to preferences, shows a toast, sends a WATCHLIST_CHANGED broadcast and then sends an
 * explicit update intent to MyWidgetProvider.
 */
package com.sollaro.android.crypto.list.watchlist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.widgetlist.MyWidgetProvider;
import com.sollaro.android.crypto.util.AppConstants;

import java.util.ArrayList;
import java.util.Hashtable;

public class WatchListAddRemoveAdapter extends ArrayAdapter<Symbol> implements Filterable {
    private Context context;
    /**
     * The list that getCount and getView read. It starts as the same reference as
     * originalSymbolList and is replaced, never edited, by publishResults.
     */
    private ArrayList<Symbol> filteredSymbolList;
    /**
     * The unfiltered source that every filter pass scans, so a new search always starts from the
     * full list rather than from the previous result.
     */
    private ArrayList<Symbol> originalSymbolList;
    private ItemFilter itemFilter = new ItemFilter();

    // ui views
    private TextView currencyName, exchangeName, volumeValue, last, changePecent;
    /**
     * These fields are overwritten each time getView builds a row, so they only ever point at the
     * most recently built row.
     */
    private ImageView addInWatchlistIcon;

    /**
     * Passes 0 as the resource and no items to super, because getView inflates its own layouts and
     * getCount is overridden to read filteredSymbolList.
     */
    public WatchListAddRemoveAdapter(Context context, ArrayList<Symbol> symbolList) {
        super(context, 0);
        this.context = context;
        this.originalSymbolList = symbolList;
        this.filteredSymbolList = symbolList;
    }

    @Override
    public int getCount() {
        return filteredSymbolList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final Symbol symbol = filteredSymbolList.get(position);

        // A separator row gets only the separator layout, with no text and no click handling, and
        // it is inflated fresh on each call.
        if (symbol.isCryptoExchange) {
            view = LayoutInflater.from(context).inflate(R.layout.avoidance_separator, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.watchlist_controller_fragment_row, parent, false);
            currencyName = view.findViewById(R.id.currencyName);
            exchangeName = view.findViewById(R.id.exchangeName);
            volumeValue = view.findViewById(R.id.volumeValue);
            last = view.findViewById(R.id.lastValue);
            changePecent = view.findViewById(R.id.changePercent);
            addInWatchlistIcon = view.findViewById(R.id.add_in_watchlist_icon);

            // dim the icon when the symbol is not in the watchlist
            boolean whetherTheSymbolExists = WatchListSymbolsUtility.whetherTheSymbolExists(symbol, context);
            // Membership is read from stored preferences each time a row is built, so the icon
            // reflects changes made on other screens.
            if (whetherTheSymbolExists) {
                addInWatchlistIcon.setAlpha(AppConstants.ALPHA_100_PERCENT);
            } else {
                addInWatchlistIcon.setAlpha(AppConstants.ALPHA_30_PERCENT);
            }

            // set symbol values
            currencyName.setText(symbol.getName());
            exchangeName.setText(symbol.stockExchangeName);
            volumeValue.setText(symbol.quote.getVolume(0));
            last.setText(symbol.quote.getLast());
            changePecent.setText(symbol.quote.getChangePercent());

            // change color for values
            if (symbol.quote.isChangePositive()) {
                changePecent.setTextColor(ContextCompat.getColor(context, R.color.text_change_green));
            } else if (symbol.quote.isChangeNegative()) {
                changePecent.setTextColor(ContextCompat.getColor(context, R.color.text_change_red));
            } else {
                changePecent.setTextColor(Color.WHITE);
            }

            // toggle watchlist membership on icon click
            addInWatchlistIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the clicked view rather than the addInWatchlistIcon field, because that
                    // field may already point at a later row's icon.
                    ImageView imageView = (ImageView) view;
                    // A fully opaque icon (alpha 1) is taken to mean the symbol is in the
                    // watchlist, so a tap dims the icon and removes the symbol. Any other alpha
                    // brightens the icon and adds the symbol.
                    if (imageView.getAlpha() == 1f) {
                        imageView.setAlpha(AppConstants.ALPHA_30_PERCENT);
                        removeFromWatchlist(symbol);
                    } else {
                        imageView.setAlpha(AppConstants.ALPHA_100_PERCENT);
                        addToWatchList(symbol);
                    }
                }
            });
        }
        return view;
    }

    /**
     * Persists the symbol id, then shows a toast built as "<crypto_pair> <name>
     * <added_to_watchlist>", then notifies listeners and the widget, in that order.
     */
    private void addToWatchList(Symbol symbol) {
        WatchListSymbolsUtility.addToWatchList(context, symbol);
        String message = context.getString(R.string.crypto_pair) + " " +
        symbol.getName() + " " + context.getString(R.string.added_to_watchlist);
        Toast.makeText(context,message, Toast.LENGTH_LONG).show();

        // Notify watchlist listeners, then force the widget to update
        getContext().sendBroadcast(new Intent("com.sollaro.android.crypto.WATCHLIST_CHANGED"));
        // The explicit component intent reaches MyWidgetProvider directly with the
        // ACTION_MANUAL_UPDATE action string.
        Intent widgetUpdateIntent = new Intent(context, MyWidgetProvider.class);
        widgetUpdateIntent.setAction("ACTION_MANUAL_UPDATE");
        context.sendBroadcast(widgetUpdateIntent);
    }

    /**
     * Mirrors addToWatchList: it deletes the id from the stored list, shows the removal toast and
     * sends the same two broadcasts.
     */
    private void removeFromWatchlist(Symbol symbol) {
        WatchListSymbolsUtility.removeFromWatchList(context, symbol);
        String message = context.getString(R.string.crypto_pair) + " " +
                symbol.getName() + " " + context.getString(R.string.removed_from_watchlist);
        Toast.makeText(context,message, Toast.LENGTH_LONG).show();

        // Notify watchlist listeners, then force the widget to update
        context.sendBroadcast(new Intent("com.sollaro.android.crypto.WATCHLIST_CHANGED"));
        Intent widgetUpdateIntent = new Intent(context, MyWidgetProvider.class);
        widgetUpdateIntent.setAction("ACTION_MANUAL_UPDATE");
        context.sendBroadcast(widgetUpdateIntent);
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return itemFilter;
    }

    /*
        Class for search FILTERING !!!
     */
    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence inputConstrain) {
            // The constraint and each compared field are lowercased, so matching ignores case; for
            // example, "eth" matches a ticker "ETHUSD". The constraint must be non-null because
            // toString is called on it directly.
            String filterString = inputConstrain.toString().toLowerCase();
            FilterResults results = new FilterResults();
            int count = originalSymbolList.size();
            final ArrayList<Symbol> filteredSymbols = new ArrayList<>(count);
            String filterableSymbolName;
            String filterableStockExchangeName;
            String filterableCryptoName;
            String tickerSymbol;
            // Records the ids already added in this pass, so a symbol that appears several times
            // in the source list shows up only once.
            Hashtable<String, String> addedSymbolsHash = new Hashtable<>();

            for (int i = 0; i < count; i++) {
                filterableStockExchangeName = originalSymbolList.get(i).stockExchangeName;
                filterableSymbolName = originalSymbolList.get(i).getName();
                tickerSymbol = originalSymbolList.get(i).tickerSymbol;
                filterableCryptoName = "";
                if (originalSymbolList.get(i).coin != null) {
                    filterableCryptoName = originalSymbolList.get(i).coin.name;
                }

                // Because && binds tighter than ||, an empty ticker only skips the ticker test.
                // The exchange name, symbol name and coin name are still checked.
                if (!tickerSymbol.isEmpty() && tickerSymbol.toLowerCase().contains(filterString) ||
                        filterableStockExchangeName.toLowerCase().contains(filterString) ||
                        filterableSymbolName.toLowerCase().contains(filterString) ||
                        filterableCryptoName.toLowerCase().contains(filterString)) {
                    Symbol s = originalSymbolList.get(i);
                    // Keeps the first occurrence of each id and preserves source order.
                    if (!addedSymbolsHash.containsKey(s.id)) {
                        filteredSymbols.add(s);
                        addedSymbolsHash.put(s.id, s.id);
                    }
                }
            }
            results.values = filteredSymbols;
            results.count = filteredSymbols.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence inputConstrain, FilterResults results) {
            // Swaps in the new list reference and then redraws, so getCount and getView switch to
            // the result together.
            filteredSymbolList = (ArrayList<Symbol>)results.values;
            notifyDataSetChanged();
        }
    }
}
