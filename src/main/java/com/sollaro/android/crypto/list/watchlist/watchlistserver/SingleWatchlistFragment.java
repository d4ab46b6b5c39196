/*
 * Shows the symbols of one server-side watchlist in a list whose adapter switches between a line
 * layout and a details layout. The WatchlistSummary passed to the constructor supplies the title
 * and the id used to fetch symbols; without one, the fragment pops the back stack. Fetched symbols
 * replace DataConfiguration's selectedWatchlistSymbolDetailList, which getSymbolsList returns, and
 * then the current adapter is notified. The showDetails flag remembers the chosen layout, so
 * getData and updateSymbolsList pick the same adapter after building them. The toggle icon's alpha
 * mirrors the choice: 60 percent for lines, full for details.
 */
package com.sollaro.android.crypto.list.watchlist.watchlistserver;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.watchlistfetcher.WatchlistInfoFetcher;
import com.sollaro.android.crypto.list.AbstractListFragment;
import com.sollaro.android.crypto.list.adapters.LineListFragmentAdapter;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.model.WatchlistSummary;
import com.sollaro.android.crypto.util.AppConstants;

import java.util.ArrayList;

public class SingleWatchlistFragment extends AbstractListFragment implements
        WatchlistInfoFetcher.IWatchlistInfoConsumer {

    /**
     * Null when the fragment is built through the no-argument constructor; onActivityCreated then
     * pops the back stack instead of setting a title.
     */
    private WatchlistSummary watchlistSummary;
    private Drawable changeAdapterMenuIcon;
    /**
     * false selects the line adapter and true the details adapter; onOptionsItemSelected keeps it
     * in step with whichever adapter changeAdapter leaves in place.
     */
    private boolean showDetails = false;


    public SingleWatchlistFragment(){}
    public SingleWatchlistFragment(WatchlistSummary watchlistSummary){

        this.watchlistSummary = watchlistSummary;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(watchlistSummary == null){
            getActivity().getFragmentManager().popBackStack();
        }
        else {
            // Title and toolbar are set only on the branch where a summary exists, since the title
            // comes from it.
            listActivity.setTitle(watchlistSummary.getName());
            toolbarCustomization();

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        listActivity.getSupportActionBar().show();
    }

    @Override
    protected void getData(boolean fetchOnlyNewData) {

        // Builds the adapters first, then chooses the one matching showDetails, so a rebuild keeps
        // the layout the user picked.
        buildAdapters();

        if(showDetails){
            currentAdapter = detailsListFragmentAdapter;
        }
        else {
            currentAdapter = lineListFragmentAdapter;
        }

        listView.setAdapter(currentAdapter);
    }

    @Override
    protected void refreshData() {

        WatchlistInfoFetcher watchlistInfoFetcher = new WatchlistInfoFetcher(getActivity());
        // The symbols come back through watchlistInfoFetched, which stops the refresh indicator
        // and copies them into the shared list.
        watchlistInfoFetcher.getWachlistInfo(this, watchlistSummary.getId());

        // The details adapter is set on the list again only when the current adapter's simple
        // class name matches the details adapter's; the line adapter is left in place.
        if (currentAdapter.getClass().getSimpleName().equals(detailsListFragmentAdapter.getClass().getSimpleName())){

            currentAdapter = detailsListFragmentAdapter;
            listView.setAdapter(currentAdapter);
        }
    }

    @Override
    public void fetchMoreData() {

    }

    @Override
    public void watchlistInfoFetched(String resultCode, ArrayList<Symbol> list) {

        // Stops the refresh indicator for every result, including an empty one.
        refreshLayout.setRefreshing(false);
        // An empty result keeps the previous symbols.
        if(!list.isEmpty()){

            // Clearing and refilling keeps the same list object, which getSymbolsList hands out,
            // so notifyDataSetChanged is enough to show the new symbols.
            DataConfiguration.getInstance().selectedWatchlistSymbolDetailList.clear();
            DataConfiguration.getInstance().selectedWatchlistSymbolDetailList.addAll(list);

            currentAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected ArrayList<Symbol> getSymbolsList() {

        ArrayList<Symbol> list = new ArrayList<>();
        // Falls back to a new empty list when getInstance returns null.
        if (DataConfiguration.getInstance() != null)
            list = DataConfiguration.getInstance().selectedWatchlistSymbolDetailList;

        return list;
    }

    @Override
    public int getSymbolsListType() {
        return 1;
    }

    @Override
    protected void updateSymbolsList() {

        buildAdapters();

        if(showDetails){
            currentAdapter = detailsListFragmentAdapter;
        }
        else {
            currentAdapter = lineListFragmentAdapter;
        }

        listView.setAdapter(currentAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.watchlist_fragment, menu);

        // Keeps the icon at index 1 of the inflated menu as the adapter-toggle icon, so the toggle
        // handler can change its alpha later.
        changeAdapterMenuIcon = menu.getItem(1).getIcon();

        if (currentAdapter instanceof LineListFragmentAdapter) {
            changeAdapterMenuIcon.setAlpha(AppConstants.VISIBILITY_OF_60_PERCENT);
        } else {
            changeAdapterMenuIcon.setAlpha(AppConstants.VISIBILITY_OF_100_PERCENT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {

            case R.id.action_watchlist_edit:

                listActivity.replaceWatchlistEditSymbolFragment();

                break;

            case R.id.action_change_adapter:

                // changeAdapter swaps currentAdapter. The flag and the icon alpha are then read
                // back from the adapter now shown, so they follow the actual result.
                changeAdapter();

                if (currentAdapter instanceof LineListFragmentAdapter) {
                    showDetails = false;
                    changeAdapterMenuIcon.setAlpha(AppConstants.VISIBILITY_OF_60_PERCENT);
                } else {
                    showDetails = true;
                    changeAdapterMenuIcon.setAlpha(AppConstants.VISIBILITY_OF_100_PERCENT);
                }

            default:
                break;
        }

        // Returns true for every item, including unknown ones, marking them as handled.
        return true;
    }
}
