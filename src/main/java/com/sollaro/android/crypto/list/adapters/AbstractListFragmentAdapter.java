/*
 * Holds the symbol list handed in by the fragment and a filtered view of it that the subclasses
 * render. The inner filter builds a new filtered list by case-insensitive substring search, and
 * clearSearch restores the full list. The base ArrayAdapter is also filled with the same symbols.
 * What is shown is decided by filteredSymbolList, which getFilteredSymbolList returns and the
 * subclasses' getCount reads. Subclasses record their filled rows in viewsHash so that pushed
 * quote updates can reach them later.
 */
package com.sollaro.android.crypto.list.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.sollaro.android.crypto.list.AbstractListFragment;
import com.sollaro.android.crypto.model.Symbol;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract class AbstractListFragmentAdapter extends ArrayAdapter<Symbol> {

    /**
     * Public so the subclasses can ask the owning fragment for the next page of data when the last
     * row is drawn.
     */
    public AbstractListFragment listFragment;
    private ItemFilter itemFilter = new ItemFilter();
    protected Context context;

    protected ArrayList<Symbol> symbols;
    /**
     * Starts as the same list object as symbols. After a non-empty search it is a new list; after
     * an empty search or clearSearch it is symbols again.
     */
    protected ArrayList<Symbol> filteredSymbolList;
    // row views of the shown symbols, keyed by symbol id, used for push updates
    protected final Hashtable<String, View> viewsHash = new Hashtable<>();

    /**
     * The ArrayAdapter gets no row layout (resource 0), so every row has to come from a subclass's
     * getView.
     */
    public AbstractListFragmentAdapter(final Context context, final AbstractListFragment caller, final ArrayList<Symbol> symbols) {
        super(context, 0);
        this.context = context;
        this.symbols = symbols;
        this.filteredSymbolList = symbols;
        this.listFragment = caller;
        addAll(symbols);
    }

    /**
     * Points back at the full list without running the filter, so no copy is made.
     */
    public void clearSearch() {
        filteredSymbolList = symbols;
        notifyDataSetChanged(); // call this after data set was changed(cleared)
    }

    @Override
    public Filter getFilter() {
        return itemFilter;
    }

    public ArrayList<Symbol> getFilteredSymbolList()
    {
        return filteredSymbolList;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            // The size is read once, before the loop, and every index below is taken from the full
            // symbols list, never from the filtered one.
            int count = symbols.size();
            if (!filterString.isEmpty()) {
                final ArrayList<Symbol> nList = new ArrayList<>(count);
                // ids already added, so each symbol is listed once
                final Hashtable<String, String> addedSymbolsIds = new Hashtable<>();
                String marketName;
                String currencyName;
                String ticketSymbol;
                String coinName = "";

                for (int i = 0; i < count; i++) {
                    marketName = symbols.get(i).stockExchangeName;
                    currencyName = symbols.get(i).getName();
                    ticketSymbol  = symbols.get(i).tickerSymbol;
                    // Reset on every pass so that a symbol without a coin does not match on the
                    // previous symbol's coin name.
                    coinName = "";
                    if (symbols.get(i).coin != null) {
                        coinName = symbols.get(i).coin.name;
                    }

                    // An empty ticker is left out of the match. For example, the filter "btc"
                    // matches a symbol whose ticker is "BTCUSD", or whose market, name or coin
                    // name contains "btc" in any case.
                    if(!ticketSymbol.isEmpty())
                    {
                        if(ticketSymbol.toLowerCase().contains(filterString) || marketName.toLowerCase().contains(filterString) || currencyName.toLowerCase().contains(filterString) || coinName.toLowerCase().contains(filterString))
                        {
                            Symbol symbol = symbols.get(i);
                            // Headline entries (isCryptoExchange) are dropped, so a non-empty
                            // search shows only real symbol rows.
                            if(!symbol.isCryptoExchange)
                            {
                                // Only the first symbol with a given id is kept, so a symbol
                                // listed twice in the source appears once in the results.
                                if (!addedSymbolsIds.containsKey(symbol.id)) {
                                    nList.add(symbol);
                                    addedSymbolsIds.put(symbol.id, symbol.id);
                                }
                            }
                        }
                    }
                    else {
                        if (marketName.toLowerCase().contains(filterString) || currencyName.toLowerCase().contains(filterString) || coinName.toLowerCase().contains(filterString))
                        {
                            Symbol symbol = symbols.get(i);
                            if (!symbol.isCryptoExchange) {
                                if (!addedSymbolsIds.containsKey(symbol.id)) {
                                    nList.add(symbol);
                                    addedSymbolsIds.put(symbol.id, symbol.id);
                                }
                            }
                        }
                    }
                }
                results.values = nList;
                results.count = nList.size();
            } else { // empty search shows everything
                // The same list object is passed on, not a copy, so the adapter shows the full
                // list again, headlines included.
                results.values = symbols;
                results.count = symbols.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The cast holds because performFiltering only ever stores an ArrayList<Symbol> in
            // values.
            filteredSymbolList = (ArrayList<Symbol>) results.values; // has the filtered values
            notifyDataSetChanged();
        }
    }
}
