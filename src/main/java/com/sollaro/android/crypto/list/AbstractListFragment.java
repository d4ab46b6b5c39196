/*
 * Base for symbol list screens hosted by ListActivity: subclasses supply the symbol list and the
 * fetching, while this class builds the view, the search and click handling, and two adapters over
 * the same list. The line and details adapters are registered in the static
 * ListActivity.listenersVector so they receive data events, and are removed again when the
 * fragment is destroyed. currentAdapter, toggled by changeAdapter, is the one the ListView shows
 * and the search filters. onResume calls getData(true), and dataFetched calls getData(false) while
 * more data is reported.
 */
package com.sollaro.android.crypto.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTFragment;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.ICryptoPairsConsumer;
import com.sollaro.android.crypto.list.adapters.AbstractListFragmentAdapter;
import com.sollaro.android.crypto.list.adapters.DetailsListFragmentAdapter;
import com.sollaro.android.crypto.list.adapters.LineListFragmentAdapter;
import com.sollaro.android.crypto.list.overview.OverviewListFragment;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.model.SymbolsArrayUtil;
import com.sollaro.android.crypto.util.Util;

import java.util.ArrayList;

public abstract class AbstractListFragment extends TTFragment implements ICryptoPairsConsumer, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Values returned by getSymbolsListType; onCreateView builds a layout only for OVERVIEW_LIST
     * and WATCH_LIST.
     */
    public static final int OVERVIEW_LIST = 0;
    public static final int WATCH_LIST = 1;
    public static final int COINS_LIST = 2;
    protected ListView listView;
    public boolean moreDataFetchingInProgress = false;
    /**
     * Set to lineListFragmentAdapter or detailsListFragmentAdapter; it is the adapter set on
     * listView and the one that searches filter.
     */
    protected AbstractListFragmentAdapter currentAdapter;
    public LineListFragmentAdapter lineListFragmentAdapter;
    public DetailsListFragmentAdapter detailsListFragmentAdapter;
    protected SwipeRefreshLayout refreshLayout;
    /**
     * Set only for OVERVIEW_LIST layouts and null otherwise, which is why the click handler checks
     * it.
     */
    public RelativeLayout header;
    public EditText editTextSearch;
    protected FloatingActionButton floatingActionButton;

    public abstract int getSymbolsListType();

    public AbstractListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The adapters must exist before currentAdapter is set, and they are built from
        // getSymbolsList, so a subclass's list must be available by onCreate.
        buildAdapters();
        currentAdapter = lineListFragmentAdapter;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host activity is cast to ListActivity, so this fragment can only run inside one.
        if (((ListActivity) this.getActivity()).bottomNavigationView != null)
            ((ListActivity) this.getActivity()).bottomNavigationView.setVisibility(View.VISIBLE);

        listActivity.getSupportActionBar().show();
        // Every resume reloads the data with pullToRefresh set.
        getData(true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The static listener vector outlives this fragment, so its adapters are removed here to
        // stop them receiving events after destruction.
        ListActivity.listenersVector.remove(lineListFragmentAdapter);
        ListActivity.listenersVector.remove(detailsListFragmentAdapter);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View layout;

        // The watch list gets a floating button that opens the add-symbol screen. The overview
        // list gets a search header whose back arrow hides it and restores the action bar.
        if (getSymbolsListType() == WATCH_LIST) {
            layout = inflater.inflate(R.layout.watchlist, container, false);

            floatingActionButton = (FloatingActionButton) layout.findViewById(R.id.floatActionButton);
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listActivity.replaceWatchlistAddSymbolFragment();

                }
            });

        } else if (getSymbolsListType() == OVERVIEW_LIST) {

            layout = inflater.inflate(R.layout.list_fragment, container, false);

            header = layout.findViewById(R.id.header);

            ImageView backArrow = layout.findViewById(R.id.backArrow);
            backArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.hideKeyboard(getActivity());
                    listActivity.getSupportActionBar().show();
                    header.setVisibility(View.GONE);

                }
            });

            editTextSearch = layout.findViewById(R.id.editTextSearch);
            editTextSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    String searchString = charSequence.toString();
                    // Each change refilters the current adapter with the full text of the field.
                    currentAdapter.getFilter().filter(searchString);

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        } else {
            layout = null;
        }

        refreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);

        listView = (ListView) layout.findViewById(R.id.listView);


        if (getSymbolsListType() == WATCH_LIST) {

            final LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Only the watch list gets a footer row, which the ListView counts as one extra item
            // position after the symbols.
            View footerView = mInflater.inflate(R.layout.foother_view, null, false);
            listView.addFooterView(footerView);
            listView.setOverscrollFooter(new ColorDrawable(Color.TRANSPARENT));

        }

        listView.setSelector(getActivity().getDrawable(R.drawable.list_selector));

        listView.setAdapter(currentAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentAdapterView, View clickedView, int position, long id) {
                // A position at or past the end of the filtered list is the footer row, e.g. with
                // 5 symbols the footer is position 5, so that click is ignored.
                if (position >= currentAdapter.getFilteredSymbolList().size())
                    return;
                Symbol selectedSymbol = currentAdapter.getFilteredSymbolList().get(position);
                listActivity.getSupportActionBar().show();
                if(header != null)
                    header.setVisibility(View.GONE);

                //here we throw out cryptoExchanges
                if (!selectedSymbol.isCryptoExchange)
                    symbolSelected(selectedSymbol.id);
            }
        });

        listView.setDivider(ContextCompat.getDrawable(getActivity(), R.drawable.list_divider));
        int dividerHeight1 = getActivity().getResources().getDimensionPixelOffset(R.dimen.list_view_divider_height);
        listView.setDividerHeight(dividerHeight1);

        return layout;
    }


    protected abstract ArrayList<Symbol> getSymbolsList();

    protected abstract void refreshData();

    protected abstract void updateSymbolsList();

    protected abstract void getData(boolean pullToRefresh);

    public abstract void fetchMoreData();

    protected void buildAdapters() {
        // This fragment's own earlier pair is replaced, not kept beside the new one.
        ListActivity.listenersVector.remove(lineListFragmentAdapter);
        ListActivity.listenersVector.remove(detailsListFragmentAdapter);
        lineListFragmentAdapter = new LineListFragmentAdapter(getActivity(), this, getSymbolsList());
        detailsListFragmentAdapter = new DetailsListFragmentAdapter(getActivity(), this, getSymbolsList());

        // Only when this fragment is an OverviewListFragment, every adapter in the vector that
        // belongs to any OverviewListFragment is removed. The new pair is added only after the
        // scan, so it survives. Removal shifts later elements down, hence the index reset:
        // [A(overview), B(other), C(overview)] removes A, rescans, keeps B and removes C.
        for (int i = 0; i < ListActivity.listenersVector.size(); i++) {
            Object listener = ListActivity.listenersVector.elementAt(i);
            if (listener instanceof AbstractListFragmentAdapter) {
                if (AbstractListFragment.this instanceof OverviewListFragment) {
                    if (((AbstractListFragmentAdapter) listener).listFragment instanceof OverviewListFragment) { //this is to remove double adapters
                        ListActivity.listenersVector.remove(listener);
                        // restart the scan from the first element
                        i = -1;
                    }
                }
            }
        }

        ListActivity.listenersVector.add(lineListFragmentAdapter);
        ListActivity.listenersVector.add(detailsListFragmentAdapter);

    }

    /**
     * On the watch list the symbol is looked up in the common symbols list. An unknown ID starts
     * the stock markets app with an empty ID, a symbol on a crypto exchange opens details here,
     * and any other symbol starts the stock markets app with its ID. Other list types open
     * details.
     */
    public void symbolSelected(String symbolID) {
        Symbol crtSymbolFromTheOtherList = null;

        if (getSymbolsListType() == WATCH_LIST) {
            crtSymbolFromTheOtherList = SymbolsArrayUtil.whetherSymbolExists(symbolID, DataConfiguration.getInstance().commonSymbolsList);
            if (crtSymbolFromTheOtherList == null) {
                ((ListActivity) this.getActivity()).startStockMarketsApp("");

            } else if (DataConfiguration.getInstance().isCryptoExchange(crtSymbolFromTheOtherList.stockExchangeID)) {
                ((ListActivity) this.getActivity()).showDetails(symbolID);

            } else
                ((ListActivity) this.getActivity()).startStockMarketsApp(symbolID);

        } else {
            ((ListActivity) this.getActivity()).showDetails(symbolID);
        }

    }

    /**
     * Switches between the line and details adapters and rebinds the ListView to the new one.
     */
    public void changeAdapter() {
        if (currentAdapter instanceof LineListFragmentAdapter)
            currentAdapter = detailsListFragmentAdapter;
        else
            currentAdapter = lineListFragmentAdapter;

        listView.setAdapter(currentAdapter);
    }


    @Override
    public void dataFetched(boolean moreDataAvailable) {
        // Only the current adapter is notified; when more data is available, getData(false) runs,
        // so fetches repeat until one reports no more data.
        refreshLayout.setRefreshing(false);
        currentAdapter.notifyDataSetChanged();
        if (moreDataAvailable)
            getData(false);

    }

    @Override
    public void onRefresh() {
        updateSymbolsList();
        // updateSymbolsList runs first so the emptiness check sees the current list; with no
        // symbols nothing is refreshed, and the spinner is stopped here.
        if (currentAdapter.getFilteredSymbolList().size() != 0) {
            refreshData();

        } else
            refreshLayout.setRefreshing(false);
    }
}
