/*
 * Shows the signed-in user's portfolios in a list, or a sign-in and sign-up box when no user token
 * is stored. On resume it fetches the portfolio summary only if the shared summary list is empty,
 * and the fetcher's callback refreshes the adapter, which reads that same list. Tapping a row
 * fetches that portfolio's positions and, when the fetch returns "0", opens the details screen
 * with the row index. The add and edit menu items are shown or hidden through icon alpha, and item
 * handling ignores both when no token is present.
 */
package com.sollaro.android.crypto.portfolio;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTFragment;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.portfoliofetcher.PortfolioPositionDataFetcher;
import com.sollaro.android.crypto.datafetching.portfoliofetcher.PortfolioSummaryFetcher;
import com.sollaro.android.crypto.login.LoginActivity;
import com.sollaro.android.crypto.portfolio.portfoliodetails.PortfolioDetailsActivity;
import com.sollaro.android.crypto.util.AppConstants;

public class PortfolioFragment  extends TTFragment implements PortfolioPositionDataFetcher.IPortfolioPositionDataConsumer, PortfolioSummaryFetcher.IPortfolioSummaryConsumer{
    /**
     * Extra key under which the tapped row index is passed to PortfolioDetailsActivity.
     */
    private static String SELECTED_PORTFOLIO_KEY = "SELECTED_PORTFOLIO_KEY";
    private RecyclerView recyclerView;
    private RelativeLayout loggedInBox;
    private PortfolioSummaryRecyclerViewAdapter portfolioSummaryRecyclerViewAdapter;
    private Drawable addMenuIcon, editMenuIcon;
    /**
     * Index of the last tapped row, held until portfolioPositionResult starts the details screen.
     */
    private int selectedPortfolioPosition;

    public static PortfolioFragment newInstance() {
        PortfolioFragment fragment = new PortfolioFragment();
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        listActivity.setTitle(getString(R.string.portfolios_title));

        if(AppConstants.hasUserToken(getActivity())){
            // Fetches only when the shared list is empty, so coming back to this screen reuses the
            // summaries already loaded.
            if(DataConfiguration.getInstance().portfolioSummaryList.isEmpty()){
                PortfolioSummaryFetcher portfolioSummaryFetcher = new PortfolioSummaryFetcher(getActivity());
                portfolioSummaryFetcher.getPortfolioSummary(this);
            }
            // The icons stay null until onCreateOptionsMenu has run, so this step is skipped when
            // the menu is not built yet; onCreateOptionsMenu applies the same alpha itself.
            if(addMenuIcon != null && editMenuIcon != null){
                addMenuIcon.setAlpha(AppConstants.VISIBILITY_OF_100_PERCENT);
                editMenuIcon.setAlpha(AppConstants.VISIBILITY_OF_100_PERCENT);
            }
            loggedInBox.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            if(addMenuIcon != null && editMenuIcon != null){
                // Alpha 0 only hides the icons; the items can still be tapped, which is why
                // onOptionsItemSelected checks the token again.
                addMenuIcon.setAlpha(0);
                editMenuIcon.setAlpha(0);
            }
            loggedInBox.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.portfolio_fragment, container, false);
        recyclerView = view.findViewById(R.id.portfolioRecyclerView);
        loggedInBox = view.findViewById(R.id.loggedInBox);

        portfolioSummaryRecyclerViewAdapter = new PortfolioSummaryRecyclerViewAdapter(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(portfolioSummaryRecyclerViewAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A row that is not yet laid out or is being removed can report NO_POSITION, and
                // using it as a list index would throw.
                if(position == RecyclerView.NO_POSITION){
                    return;
                }
                selectedPortfolioPosition = position;
                PortfolioPositionDataFetcher portfolioPositionDataFetcher = new PortfolioPositionDataFetcher(getActivity(), DataConfiguration.getInstance().selectedPortfolioPage);
                // The id is read from the shared summary list at the tapped index; the outcome
                // comes back in portfolioPositionResult.
                portfolioPositionDataFetcher.getPortfolioPositionData(PortfolioFragment.this, DataConfiguration.getInstance().portfolioSummaryList.get(position).getId());
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));


        TextView signIn = view.findViewById(R.id.signInButton);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), LoginActivity.class));
            }
        });

        RelativeLayout signUp = view.findViewById(R.id.signup_button);
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                // Sign-up opens the same login screen as sign-in, with this extra added.
                intent.putExtra("CREATE_ACCOUNT__FRAGMENT", "CREATE_ACCOUNT__FRAGMENT");
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Turns raw touches on a RecyclerView into item click and long-click callbacks by feeding them
     * to a GestureDetector.
     */
    public static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
        private OnItemClickListener mListener;
        private GestureDetector mGestureDetector;

        public interface OnItemClickListener {
            void onItemClick(View view, int position);

            void onItemLongClick(View view, int position);
        }

        public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
            mListener = listener;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector's onTouchEvent report true for a finished
                    // tap, which is what fires onItemClick in onInterceptTouchEvent.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (childView != null && mListener != null) {
                        // Long presses are reported from the detector's own callback, not from
                        // onInterceptTouchEvent.
                        mListener.onItemLongClick(childView, recyclerView.getChildAdapterPosition(childView));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            // Every event goes to the detector, but a click fires only on the event it reports as
            // a completed single tap over a child row.
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, view.getChildAdapterPosition(childView));
            }
            // Always returns false so the RecyclerView keeps scrolling and child views keep their
            // touches; for the same reason RecyclerView never routes events to onTouchEvent below.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {
        }
    }

    @Override
    public void portfolioSummaryResult(String result) {
        if(result.equalsIgnoreCase("0")){
            portfolioSummaryRecyclerViewAdapter.notifyDataSetChanged();
        }
    }

    public void userLogout(boolean isLogout){
        if(isLogout){
            if(loggedInBox != null) {
                // Clearing the shared list also empties what this adapter and other screens read,
                // since they hold the same list; the null check skips all of this before the view
                // exists.
                DataConfiguration.getInstance().portfolioSummaryList.clear();
                loggedInBox.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                portfolioSummaryRecyclerViewAdapter.notifyDataSetChanged();
            }
        }
	}

    @Override
    public void portfolioPositionResult(String result) {
        if(result.equalsIgnoreCase("0")){
            Intent intent = new Intent(getActivity(), PortfolioDetailsActivity.class);
            // Passes the row index, not the portfolio id, to the details screen.
            intent.putExtra(SELECTED_PORTFOLIO_KEY, selectedPortfolioPosition);
            startActivity(intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.portfolio_summary_menu, menu);
        // Relies on the menu resource listing the add item first and the edit item second.
        addMenuIcon = menu.getItem(0).getIcon();
        editMenuIcon = menu.getItem(1).getIcon();
        if(AppConstants.hasUserToken(getActivity())){
            addMenuIcon.setAlpha(AppConstants.VISIBILITY_OF_100_PERCENT);
            editMenuIcon.setAlpha(AppConstants.VISIBILITY_OF_100_PERCENT);
        } else {
            addMenuIcon.setAlpha(0);
            editMenuIcon.setAlpha(0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes the tap without acting when no token is stored, matching the hidden icons.
        if(!AppConstants.hasUserToken(getActivity())){
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_add_portfolio:
                listActivity.replaceFragment(AddNewPortfolioFragment.newInstance(), false);
                break;
            case R.id.action_edit_portfolio:
                listActivity.replaceFragment(PortfolioEditSummaryFragment.newInstance(), false);
                break;
            default:
                break;
        }
        return true;
    }

}
