/*
 * Binds each portfolio summary from the shared DataConfiguration list to a row showing its name,
 * value and two profit-and-loss figures. Because it holds that list by reference, callers refresh
 * it with notifyDataSetChanged after the list changes.
 */
package com.sollaro.android.crypto.portfolio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.model.portfoliomodel.PortfolioPageSummary;
import com.sollaro.android.crypto.util.Formatters;

import java.util.ArrayList;

public class PortfolioSummaryRecyclerViewAdapter extends RecyclerView.Adapter<PortfolioSummaryRecyclerViewAdapter.ViewHolder>  {
    private ArrayList<PortfolioPageSummary> portfolioPages;
    private final Context mContext;

    public PortfolioSummaryRecyclerViewAdapter(Context context) {
        this.mContext = context;
        // Keeps a reference to the shared list, so getItemCount and binding always see its current
        // contents.
        portfolioPages = DataConfiguration.getInstance().portfolioSummaryList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.portfolio_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PortfolioPageSummary portfolioPageSummary = portfolioPages.get(position);

        holder.portfolioName.setText(portfolioPageSummary.getName());
        // The value gets a "$ " prefix and is formatted with 2 passed as the decimal count.
        holder.cashAmount.setText("$ "+Formatters.parseAndFormatNumber(portfolioPageSummary.getValue(), 2));
        // This text is replaced at the end of binding; only the color choice in between uses the
        // numeric percentage.
        holder.openProfitLossAmount.setText(String.valueOf(portfolioPageSummary.getPercTotalBalance()));

        // Only a positive value is green; zero and negative values both show red, and the book
        // gains below follow the same rule.
        if(portfolioPageSummary.getPercTotalBalance() > 0) {
            holder.openProfitLossAmount.setTextColor(ContextCompat.getColor(mContext, R.color.text_change_green));
        } else {
            holder.openProfitLossAmount.setTextColor(ContextCompat.getColor(mContext, R.color.text_change_red));
        }

        // Book gains arrive as a string and are parsed to a number only to pick the color.
        double bookGainsLosses = Formatters.parseStringToDouble(portfolioPageSummary.getBookGainsLosses());

        if(bookGainsLosses > 0) {
            holder.dailyProfitLossAmount.setTextColor(ContextCompat.getColor(mContext, R.color.text_change_green));
        } else {
            holder.dailyProfitLossAmount.setTextColor(ContextCompat.getColor(mContext, R.color.text_change_red));
        }

        // Each profit-and-loss line reads as the formatted amount followed by the formatted
        // percentage in brackets with a % sign.
        holder.dailyProfitLossAmount.setText(Formatters.parseAndFormatNumber(portfolioPageSummary.getBookGainsLosses(), 2) + " ("+Formatters.parseAndFormatNumber(portfolioPageSummary.getPercBookGainsLosses(), 2)+"%)");
        holder.openProfitLossAmount.setText(Formatters.parseAndFormatNumber(portfolioPageSummary.getTotalBalanceString(), 2) + " ("+Formatters.parseAndFormatNumber(portfolioPageSummary.getPercTotalBalanceString(), 2)+"%)");
    }

    @Override
    public int getItemCount() {
        return portfolioPages.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView portfolioName, cashAmount, dailyProfitLossAmount, openProfitLossAmount;

        public ViewHolder(View view) {
            super(view);
            portfolioName = view.findViewById(R.id.portfolioName);
            cashAmount = view.findViewById(R.id.cashAmount);
            dailyProfitLossAmount = view.findViewById(R.id.dailyProfitLossAmount);
            openProfitLossAmount = view.findViewById(R.id.openProfitLossAmount);
        }
    }
}
