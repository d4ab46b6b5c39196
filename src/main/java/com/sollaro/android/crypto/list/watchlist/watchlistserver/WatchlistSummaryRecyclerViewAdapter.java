/*
 * A RecyclerView adapter that shows one row per watchlist summary, with its name and its number of
 * pairs. The list passed in, or later given to refreshData, is used directly, and the whole list
 * is redrawn when it is replaced.
 */
package com.sollaro.android.crypto.list.watchlist.watchlistserver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.model.WatchlistSummary;

import java.util.ArrayList;

public class WatchlistSummaryRecyclerViewAdapter extends RecyclerView.Adapter<WatchlistSummaryRecyclerViewAdapter.ViewHolder> {

    private ArrayList<WatchlistSummary> watchlistSummaries;
    private final Context mContext;

    public WatchlistSummaryRecyclerViewAdapter( Context context,ArrayList<WatchlistSummary> watchlistSummaries) {
        this.watchlistSummaries = watchlistSummaries;
        mContext = context;
    }

    /**
     * Keeps the new list by reference and redraws every row; there is no item-level diff.
     */
    public void refreshData(ArrayList<WatchlistSummary> watchlistSummaries) {
        this.watchlistSummaries = watchlistSummaries;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.watchlist_summary_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        WatchlistSummary watchlistSummary = watchlistSummaries.get(position);
        // A null entry is skipped, so its row keeps whatever text the holder last showed.
        if (watchlistSummary != null) {
            holder.watchlistName.setText(watchlistSummary.getName());

            // The count and the localized label are joined with a space, so 5 records show as "5"
            // followed by the label.
            holder.numberOfPairs.setText(watchlistSummary.getTotalRecords()
                    + " " + mContext.getString(R.string.number_of_pairs));
        }
    }

    @Override
    public int getItemCount() {
        return watchlistSummaries.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView watchlistName;
        public final TextView numberOfPairs;

        /**
         * The two text views are looked up once per holder and reused on every bind.
         */
        public ViewHolder(View view) {
            super(view);
            watchlistName = (TextView) view.findViewById(R.id.watchlistName);
            numberOfPairs=(TextView) view.findViewById(R.id.numberOfPairs);
        }
    }
}
