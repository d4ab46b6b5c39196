package com.sollaro.android.crypto.portfolio.portfoliodetails;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTFragment;
import com.sollaro.android.crypto.portfolio.PortfolioFragment;
import com.sollaro.android.crypto.portfolio.portfoliosymboldetails.PortfolioSymbolDetailsActivity;

/**
 * Holdings page of PortfolioDetailsActivity: the positions of the selected portfolio page. A tap
 * on a position opens its details.
 */
public class PortfolioHoldingFragment extends TTFragment {

    /**
     * Extra key under which PortfolioSymbolDetailsActivity receives the position's index.
     */
    private static final String SELECTED_SYMBOL_KEY = "SELECTED_SYMBOL_KEY";
    private PortfolioHoldingRecyclerViewAdapter portfolioHoldingRecyclerViewAdapter;

    public static PortfolioHoldingFragment newInstance() {
        return new PortfolioHoldingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screens_portfolio_holding, container, false);

        final RecyclerView recyclerView = view.findViewById(R.id.screens_portfolio_holding_list);
        portfolioHoldingRecyclerViewAdapter = new PortfolioHoldingRecyclerViewAdapter(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(portfolioHoldingRecyclerViewAdapter);
        recyclerView.addOnItemTouchListener(new PortfolioFragment.RecyclerItemClickListener(getActivity(), recyclerView, new PortfolioFragment.RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // The index points into the selected page's position list, which the details
                // screen reads.
                Intent intent = new Intent(getActivity(), PortfolioSymbolDetailsActivity.class);
                intent.putExtra(SELECTED_SYMBOL_KEY, position);
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A buy or sell refills the same position list in place, so coming back only redraws.
        portfolioHoldingRecyclerViewAdapter.notifyDataSetChanged();
    }
}
