/*
 * Shows each position of the portfolio page currently selected in the shared DataConfiguration
 * singleton as one row of a RecyclerView. The constructor takes that page's position list once,
 * and getItemCount and onBindViewHolder then read only that stored list. Each row shows the
 * current quote, the day change with its percent, the holding value and the share count. The
 * change text is coloured by the sign of the buy-price difference, and the coin icon is looked up
 * by name among the drawables.
 */
package com.sollaro.android.crypto.portfolio.portfoliodetails;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.model.portfoliomodel.Position;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.util.Formatters;
import com.sollaro.android.crypto.util.Util;

import java.util.ArrayList;

public class PortfolioHoldingRecyclerViewAdapter extends RecyclerView.Adapter<PortfolioHoldingRecyclerViewAdapter.ViewHolder> {
    /**
     * Rows are indexed straight into this list, so its order is the display order and its size is
     * the item count.
     */
    private ArrayList<Position> portfolioPage;
    private final Context mContext;

    public PortfolioHoldingRecyclerViewAdapter(Context mContext) {
        this.mContext = mContext;
        // Read once here; later calls use this field and never read the singleton again, so a new
        // page needs a new adapter.
        portfolioPage = DataConfiguration.getInstance().selectedPortfolioPage.getPositionArrayList();
    }


    @Override
    public PortfolioHoldingRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.portfolio_holding_adapter_row_item, parent, false);
        return new PortfolioHoldingRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PortfolioHoldingRecyclerViewAdapter.ViewHolder holder, int position) {
        final Position portfolioPosition = portfolioPage.get(position);
        Symbol symbol = portfolioPosition.getSymbol();

        // Formatted strings are rounded to 2 decimals and prefixed with "$ ", e.g. a quote of
        // "1234.5" is shown as "$ " plus its 2-decimal form.
        holder.priceValue.setText("$ " + Formatters.parseAndFormatNumber(portfolioPosition.getActualQuoteString(),2));

        holder.pricePercentValue.setText(
                Formatters.parseAndFormatNumber(portfolioPosition.getPrevDayDiffString(),2)
                + "(" + Formatters.parseAndFormatNumber(portfolioPosition.getPercPrevDayDiffString(),2)
                + "%)");

        holder.holdingValue.setText("$ " + Formatters.parseAndFormatNumber(portfolioPosition.getValueString(),2));
        holder.holdingNumber.setText(String.valueOf(portfolioPosition.getShares()));

        // Every branch sets a colour because holders are recycled; without the white case a zero
        // row could keep a previous row's green or red.
        if (portfolioPosition.getPercBuyDiff()>0){
            holder.pricePercentValue.setTextColor(ContextCompat.getColor(mContext,R.color.text_change_green));
        }
        else if (portfolioPosition.getPercBuyDiff()<0){
            holder.pricePercentValue.setTextColor(ContextCompat.getColor(mContext,R.color.text_change_red));
        }
        else {
            holder.pricePercentValue.setTextColor(Color.WHITE);
        }

        // With a null symbol, both the name and the icon are left as they were.
        if (symbol != null) {
            holder.coinName.setText(symbol.getName());
            String name = Util.drawableCoinIconNameCorrection(portfolioPosition.getSymbol().getName());
            String resourceString = Util.getStringResourceByName(name, mContext);
            // getIdentifier returns 0 when no drawable matches, which selects the default_coin
            // image.
            int resId = mContext.getResources().getIdentifier(resourceString, "drawable", AppConstants.packageName);
            if (resId > 0)
                holder.coinIcon.setImageResource(resId);
            else
                holder.coinIcon.setImageResource(R.drawable.default_coin);
        }
    }

    /**
     * Holds the row's views, looked up once per inflated row and reused on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView coinName, priceValue, pricePercentValue, holdingNumber, holdingValue;
        public final ImageView coinIcon;

        public ViewHolder(View view) {
            super(view);
            coinIcon = view.findViewById(R.id.coinIconImage);
            coinName = view.findViewById(R.id.coinName);
            priceValue = view.findViewById(R.id.priceValue);
            pricePercentValue = view.findViewById(R.id.pricePercentValue);
            holdingValue = view.findViewById(R.id.holdingValue);
            // The view with id sharesNumber is the one that shows the share count.
            holdingNumber=view.findViewById(R.id.sharesNumber);

        }
    }

    @Override
    public int getItemCount() {
        return portfolioPage.size();
    }
}
