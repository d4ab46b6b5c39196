/*
 * Lets the user search coins and add one to a given watchlist. Typing schedules a live search 650
 * ms after the last change, and its results fill the first list. Tapping a live result runs a
 * fuller search for 35 records, page 1, whose results replace it in a second list. Tapping one of
 * those sends an add request for the watchlist's id. On success the watchlist contents are fetched
 * again, copied into DataConfiguration's shared list, the overview is shown, and the summary is
 * reloaded. selectedSymbol, searchString and inFetchingMode link the tap handlers to the result
 * callbacks that arrive later.
 */
package com.sollaro.android.crypto.list.watchlist.watchlistserver;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTFragment;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.livesearch.LiveSymbolSearchTermExecutor;
import com.sollaro.android.crypto.datafetching.livesearch.MainSearchFetcher;
import com.sollaro.android.crypto.datafetching.watchlistfetcher.AddWatchlistSymbolExecutor;
import com.sollaro.android.crypto.datafetching.watchlistfetcher.WatchlistInfoFetcher;
import com.sollaro.android.crypto.datafetching.watchlistfetcher.WatchlistSummaryFetcher;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.model.WatchlistSummary;
import com.sollaro.android.crypto.portfolio.portfoliodetails.LiveSearchAdapter;
import com.sollaro.android.crypto.portfolio.portfoliodetails.MainSearchAdapter;
import com.sollaro.android.crypto.util.FontUtil;
import com.sollaro.android.crypto.util.Util;

import java.util.ArrayList;

public class WatchlistAddSymbolFragment extends TTFragment implements
        LiveSymbolSearchTermExecutor.ILiveSearchConsumer,
        AddWatchlistSymbolExecutor.IAddSymbolConsumer,
        WatchlistInfoFetcher.IWatchlistInfoConsumer,
        WatchlistSummaryFetcher.IWatchlistSummaryConsumer,
        MainSearchFetcher.ISymbolsDetailConsumer {

    /**
     * Passed to fetchSymbol as strings: the record count and the page.
     */
    private static final String NUMBER_RECORDS = "35";
    private static final String PAGE_RECORDS = "1";

    private LiveSearchAdapter portfolioLiveSearchRecyclerViewAdapter;
    private MainSearchAdapter mainSearchAdapter;
    private LiveSymbolSearchTermExecutor liveSymbolSearchTermExecutor;
    private RecyclerView recyclerViewLiveSearch;
    private RecyclerView recyclerViewMainSearch;
    /**
     * The list objects themselves are handed to the adapters, so results are copied in with
     * clear/addAll rather than by assigning a new list; otherwise notifyDataSetChanged would show
     * stale data.
     */
    private ArrayList<Symbol> liveSearchSymbolList = new ArrayList<>();
    private ArrayList<Symbol> mainSearchSymbolList = new ArrayList<>();
    /**
     * Set by a tap in either list; watchlistInfoFetched uses it for the toast, so it names the
     * last symbol tapped.
     */
    private Symbol selectedSymbol;
    private ProgressBar progress;
    private boolean inFetchingMode = false;
    private WatchlistSummary watchlistSummary;
    /**
     * Read when the scheduled search fires, not when it is scheduled, so the search always uses
     * the latest text.
     */
    private String searchString = "";
    /**
     * Holds only the most recently scheduled search, the one that may still run.
     */
    ScheduledSearchThread scheduledSearchThread = null;

    /**
     * Used when the system re-creates the fragment; ListActivity then puts the coin list in its
     * place.
     */
    public WatchlistAddSymbolFragment() {
    }

    /**
     * The summary's id is used both for the add request and for fetching the watchlist contents
     * afterwards.
     */
    public WatchlistAddSymbolFragment(WatchlistSummary watchlistSummary) {
        this.watchlistSummary = watchlistSummary;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A single executor, reused by every scheduled live search.
        this.liveSymbolSearchTermExecutor = new LiveSymbolSearchTermExecutor(this.getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        listActivity.getSupportActionBar().hide();
    }

    @Override
    public void onPause() {
        super.onPause();
        Util.hideKeyboard(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_add_symbol_fragment, container, false);
        progress = view.findViewById(R.id.progress);
        ImageView backImage = view.findViewById(R.id.backArrow);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listActivity.replaceWatchlistOverviewFragment();
            }
        });

        final TextView addToWatchlist = view.findViewById(R.id.addTo);
        FontUtil.setRegularFont(addToWatchlist, getActivity());
        final ImageView searchImage = view.findViewById(R.id.searchImage);
        final EditText editTextSearch = view.findViewById(R.id.editTextSearch);
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stored before scheduling, because the runnable reads the field and not a
                // captured copy.
                searchString = s.toString();
                // cancel the pending search so only the latest input is searched
                if (scheduledSearchThread != null) {
                    scheduledSearchThread.doSearch = false;
                }
                scheduledSearchThread = new ScheduledSearchThread();

                Handler handler = new Handler();
                // Each change posts a new runnable on the UI thread. Typing "b", "t", "c" within
                // 650 ms of each other cancels the first two, so only one liveSearch for "btc"
                // runs, 650 ms after the last key.
                handler.postDelayed(scheduledSearchThread, 650);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field collapses the search back to the label and icon.
                // onTextChanged has already scheduled a search for the empty text by then.
                if (s.toString().isEmpty()) {
                    addToWatchlist.setVisibility(View.VISIBLE);
                    searchImage.setVisibility(View.VISIBLE);
                    editTextSearch.setVisibility(View.GONE);
                    Util.hideKeyboard(getActivity(), editTextSearch);
                }
            }
        });

        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToWatchlist.setVisibility(View.GONE);
                searchImage.setVisibility(View.GONE);
                editTextSearch.setVisibility(View.VISIBLE);
                Util.showKeyboard(editTextSearch, getActivity());
            }
        });

        recyclerViewLiveSearch = view.findViewById(R.id.recyclerViewLiveSearch);
        portfolioLiveSearchRecyclerViewAdapter = new LiveSearchAdapter(getActivity(), liveSearchSymbolList);
        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewLiveSearch.setLayoutManager(mLayoutManager);
        recyclerViewLiveSearch.setAdapter(portfolioLiveSearchRecyclerViewAdapter);
        recyclerViewLiveSearch.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerViewLiveSearch, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // getChildAdapterPosition can report NO_POSITION for a child with no adapter
                // position; returning here avoids list.get(-1).
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                selectedSymbol = liveSearchSymbolList.get(position);
                // Allows only one main search at a time. The flag and the spinner are cleared when
                // the result arrives, whatever its status.
                if (!inFetchingMode) {
                    inFetchingMode = true;
                    progress.setVisibility(View.VISIBLE);
                    MainSearchFetcher mainSearchExecutor = new MainSearchFetcher(getActivity());
                    // The tapped live result's name becomes the query for the fuller search.
                    mainSearchExecutor.fetchSymbol(WatchlistAddSymbolFragment.this, selectedSymbol.getName(), NUMBER_RECORDS, PAGE_RECORDS);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        recyclerViewMainSearch = view.findViewById(R.id.recyclerViewMainSearch);
        mainSearchAdapter = new MainSearchAdapter(getActivity(), mainSearchSymbolList);
        recyclerViewMainSearch.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerViewMainSearch.setAdapter(mainSearchAdapter);
        recyclerViewMainSearch.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerViewMainSearch, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                selectedSymbol = mainSearchSymbolList.get(position);
                AddWatchlistSymbolExecutor addWatchlistSymbolExecutor = new AddWatchlistSymbolExecutor(getActivity());
                // The watchlist id comes from the summary passed to the constructor.
                addWatchlistSymbolExecutor.addSymbolInWatchlist(WatchlistAddSymbolFragment.this, watchlistSummary.getId(), selectedSymbol.id, false);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        return view;
    }

    @Override
    public void symbolDetailsResult(String status, ArrayList<Symbol> symbolList) {
        // On "0" the live list is hidden and the main list shows the new results. Any other status
        // leaves both lists as they were.
        if (status.equalsIgnoreCase("0")) {
            recyclerViewLiveSearch.setVisibility(View.GONE);
            recyclerViewMainSearch.setVisibility(View.VISIBLE);
            mainSearchSymbolList.clear();
            mainSearchSymbolList.addAll(symbolList);
            mainSearchAdapter.notifyDataSetChanged();
        }
        inFetchingMode = false;
        progress.setVisibility(View.GONE);
    }

    @Override
    public void liveSearchResult(String status, ArrayList<Symbol> symbolList) {
        // A successful live search brings the live list back to the front, so typing again leaves
        // the main results.
        if (status.equalsIgnoreCase("0")) {
            recyclerViewLiveSearch.setVisibility(View.VISIBLE);
            recyclerViewMainSearch.setVisibility(View.GONE);
            liveSearchSymbolList.clear();
            liveSearchSymbolList.addAll(symbolList);

            portfolioLiveSearchRecyclerViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void addSymbolResult(String status, boolean overWrite) {
        // On "0" the whole watchlist is fetched again by id, so the shared list can be refilled.
        if (status.equalsIgnoreCase("0")) {
            WatchlistInfoFetcher watchlistInforFetcher = new WatchlistInfoFetcher(getActivity());
            watchlistInforFetcher.getWachlistInfo(this, watchlistSummary.getId());
        }
    }

    @Override
    public void watchlistInfoFetched(String status, ArrayList<Symbol> watchlistDetailList) {
        // Success is judged by a non-empty list, not by status. An empty result copies nothing,
        // shows no toast and stays on this screen.
        if (!watchlistDetailList.isEmpty()) {
            DataConfiguration.getInstance().selectedWatchlistSymbolDetailList.clear();
            DataConfiguration.getInstance().selectedWatchlistSymbolDetailList.addAll(watchlistDetailList);
            Toast.makeText(getActivity(), selectedSymbol.getName() + getString(R.string.is_successfully_added), Toast.LENGTH_LONG).show();
            // The shared list is refilled before the overview is swapped in, and only then is the
            // summary reload started.
            listActivity.replaceWatchlistOverviewFragment();
            WatchlistSummaryFetcher watchlistSummaryFetcher = new WatchlistSummaryFetcher(getActivity());
            watchlistSummaryFetcher.getWatchlistSummary(this, this.getClass().getSimpleName());
        }
    }

    @Override
    public void watchlistSummaryFetched(String status) {

    }


    /**
     * A Runnable posted to a Handler rather than a thread; setting doSearch to false before it
     * fires turns its run into a no-op.
     */
    class ScheduledSearchThread implements Runnable {
        /**
         * Written in onTextChanged and read in run, both on the UI thread, since the Handler was
         * created there.
         */
        public boolean doSearch = true;

        @Override
        public void run() {
            if (doSearch) {
                liveSymbolSearchTermExecutor.liveSearch(WatchlistAddSymbolFragment.this, searchString);
            }
        }
    }

    /**
     * Turns touches on a RecyclerView into item click and long-click callbacks, using a
     * GestureDetector to tell a tap apart from a scroll.
     */
    public static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector mGestureDetector;
        private OnItemClickListener mListener;

        public interface OnItemClickListener {
            public void onItemClick(View view, int position);

            public void onItemLongClick(View view, int position);
        }

        public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
            mListener = listener;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector's onTouchEvent return true on the up event
                    // of a single tap, which is when onInterceptTouchEvent fires onItemClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The long-pressed child is found from the press coordinates; a press on empty
                    // space reports nothing.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && mListener != null) {
                        mListener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            // Because of the short-circuit, touches that are not over a child are never passed to
            // the detector.
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, view.getChildAdapterPosition(childView));
            }
            // Returning false never claims the gesture, so the RecyclerView keeps scrolling and
            // onTouchEvent below is never called.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
