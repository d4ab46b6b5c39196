/*
 * Binds a list of Symbol objects to the rows of a RecyclerView that shows live search results.
 * Each row shows the symbol name with square brackets removed, a coin icon looked up by name among
 * the drawable resources, and an exchange name. The exchange name appears only when the search
 * type set through setSearchType equals "MAIN_SEARCH", ignoring case. Every other type blanks it,
 * including the default empty string. The adapter keeps the list reference it was given, so
 * changes the caller makes to that list appear after the caller notifies the adapter.
 */
package com.sollaro.android.crypto.list.watchlist.watchlistserver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.util.Util;

import java.util.ArrayList;

public class LiveSearchRecyclerViewAdapter extends RecyclerView.Adapter<LiveSearchRecyclerViewAdapter.ViewHolder> {

    private static final String MAIN_SEARCH = "MAIN_SEARCH";
    private final Context mContext;
    private ArrayList<Symbol> symbolList;
    /**
     * Defaults to empty, so no exchange names are shown until setSearchType is called. It must not
     * be set to null, because onBindViewHolder calls equalsIgnoreCase on the value returned by
     * getSearchType.
     */
    private String searchType = "";

    public LiveSearchRecyclerViewAdapter(Context context, ArrayList<Symbol> symbols) {
        mContext = context;
        symbolList = symbols;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Passes the parent so the row gets layout params from it. attachToRoot is false because
        // RecyclerView attaches rows itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.live_search_list_row_item, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        Symbol symbol = symbolList.get(position);

        // Removes every '[' and ']' from the displayed text, so "[BTC]" shows as "BTC". The icon
        // lookup below still starts from the raw name.
        String symbolName = symbol.getName().replace("[", "").replace("]","");
        holder.symbolName.setText(symbolName);

        // Derives the icon name from the raw symbol name through two Util helpers, then resolves
        // it as a drawable in the package named by AppConstants.packageName.
        String drawableName = Util.getStringResourceByName(Util.drawableCoinIconNameCorrection(symbol.getName()), mContext);
        int resID = mContext.getResources().getIdentifier(drawableName , "drawable", AppConstants.packageName);
        // getIdentifier returns 0 when no drawable matches. The image view then shows the
        // default coin instead of whatever it last showed.
        if (resID > 0) {
            holder.coinIcon.setImageResource(resID);
        } else {
            holder.coinIcon.setImageResource(R.drawable.default_coin);
        }

        // Both branches set the text because rows are recycled; without the else, a reused row
        // would keep the previous symbol's exchange name. A null or empty exchange name also gives
        // a blank field.
        if (getSearchType().equalsIgnoreCase(MAIN_SEARCH) && symbol.stockExchangeName != null && !symbol.stockExchangeName.isEmpty()) {
            holder.exchangeName.setText(symbol.stockExchangeName);
        } else {
            holder.exchangeName.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return symbolList.size();
    }

    /**
     * Finds the three row views once, when a row is inflated, so binding does not repeat
     * findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        public final TextView symbolName;
        public final ImageView coinIcon;
        public final TextView exchangeName;

        public ViewHolder(View itemView) {
            super(itemView);

            symbolName = itemView.findViewById(R.id.symbolName);
            coinIcon = itemView.findViewById(R.id.coinIcon);
            exchangeName = itemView.findViewById(R.id.exchangeName);
        }
    }
}
