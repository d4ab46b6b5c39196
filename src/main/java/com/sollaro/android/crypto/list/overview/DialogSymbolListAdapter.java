/*
 * Backs the symbol-picking dialog, which lists exchange headlines and symbol rows from one shared
 * list. Each tick or untick is written straight into the app's private preferences, so there is no
 * separate save step. getView builds every row fresh and records each symbol checkbox in a map. A
 * headline's select-all link later walks that map to tick its exchange's boxes. ItemFilter narrows
 * the shown list in a background pass and swaps it in through publishResults, leaving the full
 * list untouched for the next search.
 */
package com.sollaro.android.crypto.list.overview;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.model.Symbol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter for the symbol picker dialog. Rows with isCryptoExchange are exchange headlines; all
 * others are symbol rows whose checkbox state is stored in the "com.sollaro.android.crypto"
 * preferences under the symbol's decorativeName.
 */
public class DialogSymbolListAdapter extends ArrayAdapter<Symbol> {

    private Context context;

    /**
     * Checkboxes of rows built so far, keyed by the upper-cased exchange name, a space and the
     * symbol id; a later row with the same key replaces the earlier box, and entries are never
     * removed.
     */
    private HashMap<String, CheckBox> checkBoxHashMap = new HashMap<>();

    private ArrayList<Symbol> mainSymbolArrayList;

    /**
     * List read by getCount and getView; it starts as the very same object as mainSymbolArrayList
     * and is replaced by each filter result.
     */
    private ArrayList<Symbol> filteredSymbolList = new ArrayList<>();

    private ItemFilter itemFilter = new ItemFilter();

    public DialogSymbolListAdapter(Context context, ArrayList<Symbol> symbolsList) {
        // Resource 0 and no items go to the superclass, which is why getCount and getView are
        // overridden to read filteredSymbolList.
        super(context, 0);

        this.context = context;
        mainSymbolArrayList = symbolsList;
        this.filteredSymbolList = symbolsList;
    }

    @Override
    public int getCount() {
        return filteredSymbolList.size();
    }

    @Override
    public View getView(int position, View recycledView, ViewGroup parent) {

        View listViewRow;

        // recycledView is ignored, so every call inflates a fresh layout of the kind this row
        // needs.
        final Symbol symbol = filteredSymbolList.get(position);

        if (symbol.isCryptoExchange) {
            listViewRow = LayoutInflater.from(context).inflate(R.layout.dialog_symbol_headline, parent, false);

            TextView headlineTextView = listViewRow.findViewById(R.id.headline);
            TextView selectAllTextView = listViewRow.findViewById(R.id.selectAllTextView);

            selectAllTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setChecked in checkSelectMarketSymbol does not fire the boxes' click
                    // listeners, so the preference writes must come from this call. The save
                    // matches on the headline's stockExchangeName, while the ticking matches on
                    // its getName.
                    addAndSaveSymbolWithSameMarketName(symbol);
                    checkSelectMarketSymbol(symbol.getName(), true);
                }
            });

            headlineTextView.setText(symbol.getName());
        } else {
            listViewRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_symbol_list_row, parent, false);

            TextView symbolNameTextView = listViewRow.findViewById(R.id.symbolName);
            TextView marketNameTextView = listViewRow.findViewById(R.id.marketName);
            CheckBox checkBox = listViewRow.findViewById(R.id.checkBox);

            checkBoxHashMap.put(symbol.stockExchangeName.toUpperCase() + " " + symbol.id, checkBox);

            // With no stored entry for the symbol, the box keeps the state the row layout gives
            // it.
            if (doesSymbolExistInSharePreferences(symbol)) {
                if (areSymbolShow(symbol)) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
            }

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click listener sees the state after the toggle, so checked means the
                    // user has just ticked it.
                    if (((CheckBox) v).isChecked()) {
                        writeSymbolInToSharedPreferences(symbol);
                    } else {
                        updateSymbolFromSharedPreferences(symbol);
                    }
                }
            });

            symbolNameTextView.setText(symbol.getName());
            marketNameTextView.setText(symbol.stockExchangeName);
        }

        return listViewRow;
    }

    private void writeSymbolInToSharedPreferences(Symbol symbol) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(symbol.decorativeName, true);
        editor.apply();
    }

    /**
     * Writes false only when the key already exists; a symbol that was never stored still has no
     * entry afterwards.
     */
    private void updateSymbolFromSharedPreferences(Symbol symbol) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        if (sharedPref.contains(symbol.decorativeName)) {
            editor.putBoolean(symbol.decorativeName, false);
            editor.apply();
        }
    }

    private boolean doesSymbolExistInSharePreferences(Symbol symbol) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
        return sharedPref.contains(symbol.decorativeName);
    }

    private boolean areSymbolShow(Symbol symbol) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);

        return sharedPref.getBoolean(symbol.decorativeName, false);
    }

    /**
     * Sets or clears every registered box whose key's exchange part is a substring of the
     * normalised name. Both sides are lower-cased with dots and hyphens dropped. For example, key
     * "ABC-X 7" gives "abcx" and headline name "Abc.X" gives "abcx", so that box is set. Only the
     * first space-separated word of the key is compared.
     */
    private void checkSelectMarketSymbol(String name, boolean checked) {

        for (Map.Entry<String, CheckBox> e : checkBoxHashMap.entrySet()) {
            String key = e.getKey();
            CheckBox value = e.getValue();

            String stockExchangeName = name.replace(".", "").replace("-", "").toLowerCase();
            String checkBoxStockExchangeName = key.toLowerCase().split(" ")[0].replace(".", "").replace("-", "");

            if (stockExchangeName.contains(checkBoxStockExchangeName)) {
                if (checked) {
                    value.setChecked(true);
                } else {
                    value.setChecked(false);
                }
            }
        }
    }

    /**
     * Stores true for each symbol row (headlines skipped) in the current filtered list whose
     * normalised exchange name is contained in the headline's; symbols hidden by an active filter
     * are not written.
     */
    private void addAndSaveSymbolWithSameMarketName(Symbol symbol) {

        for (Symbol obj : filteredSymbolList) {

            //removed those characters so that for example
            //e.g. hitbtc and HitBTC to match
            //or Crypto.com and CryptoCom
            String listMarketName = symbol.stockExchangeName.replace(".", "").replace("-", "").toLowerCase().trim();
            String objMarketName = obj.stockExchangeName.replace(".", "").replace("-", "").toLowerCase().trim();

            if (listMarketName.contains(objMarketName) && !obj.isCryptoExchange) {
                writeSymbolInToSharedPreferences(obj);
            }
        }
    }

    @Override
    public Filter getFilter() {
        return itemFilter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Lower-cased once so the match below ignores case in both names.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final int count = mainSymbolArrayList.size();
            final ArrayList<Symbol> nList = new ArrayList(count);

            // A non-empty query yields only matching symbol rows, with no headlines; an empty one
            // restores the full list, headlines included.
            if (constraint.length() > 0) {
                for (int i = 0; i < count; i++) {
                    String filterableMarketName = mainSymbolArrayList.get(i).stockExchangeName;
                    String filterableSymbolName = mainSymbolArrayList.get(i).getName();

                    if ((filterableMarketName.toLowerCase().contains(filterString) || filterableSymbolName.toLowerCase().contains(filterString))
                            && !mainSymbolArrayList.get(i).isCryptoExchange) {
                        nList.add(mainSymbolArrayList.get(i));
                    }
                }

                results.values = nList;
                results.count = nList.size();
            } else {
                results.values = mainSymbolArrayList;
                results.count = mainSymbolArrayList.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter calls this on the UI thread, so the list swap and the redraw happen there.
            filteredSymbolList = (ArrayList<Symbol>) results.values;
            notifyDataSetChanged();
        }
    }
}
