/*
 * Binds Symbol entries to rows that show the name, a coin icon and the exchange name. The caller's
 * list is kept by reference, not copied. For the icon, the raw name is corrected with
 * Util.drawableCoinIconNameCorrection, mapped through a string resource, and the result is
 * resolved as a drawable in the app package. If no drawable matches, the default coin icon is
 * shown.
 */
package com.sollaro.android.crypto.portfolio.portfoliodetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.util.Util;

import java.util.ArrayList;

public class MainSearchAdapter extends RecyclerView.Adapter<MainSearchAdapter.ViewHolder> {
    private ArrayList<Symbol> symbolList;
    private final Context mContext;

    private String searchType = "";

    public MainSearchAdapter(Context context, ArrayList<Symbol> symbols) {
        this.mContext = context;
        this.symbolList = symbols;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView symbolName;
        public final ImageView coinIcon;
        public final TextView exchangeName;

        public ViewHolder(View view) {
            super(view);
            symbolName = view.findViewById(R.id.symbolName);
            coinIcon = view.findViewById(R.id.coinIcon);
            exchangeName = view.findViewById(R.id.exchangeName);
        }

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // This is the same row layout that LiveSearchAdapter inflates.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_search_list_row_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Symbol symbol = symbolList.get(position);
        // Brackets are removed for display only, for example "[ETH]" shows as "ETH"; the icon
        // lookup uses the unmodified name.
        String symbolName = symbol.getName().replace("[", "").replace("]", "");
        holder.symbolName.setText(symbolName);
        String coinIconName = Util.getStringResourceByName(Util.drawableCoinIconNameCorrection(symbol.getName()), mContext);
        int resId = mContext.getResources().getIdentifier(coinIconName, "drawable", AppConstants.packageName);
        // getIdentifier returns 0 when no drawable matches that name. In that case the default
        // coin icon is shown.
        if (resId > 0) {
            holder.coinIcon.setImageResource(resId);
        } else {
            holder.coinIcon.setImageResource(R.drawable.default_coin);
        }

        // A null or empty exchange name clears the text view.
        if (symbol.stockExchangeName != null && !symbol.stockExchangeName.isEmpty()) {
            holder.exchangeName.setText(symbol.stockExchangeName);
        } else {
            // Rows are recycled, so without this a row could keep the exchange name of the symbol
            // it showed before.
            holder.exchangeName.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return symbolList.size();
    }
}
