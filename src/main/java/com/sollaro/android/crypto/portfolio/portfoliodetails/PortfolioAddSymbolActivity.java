/*
 * Lets the user find a symbol and start a buy position for it. Typing schedules a delayed live
 * search whose results fill the upper list. Tapping a live result, or pressing the keyboard's
 * search action, runs a main search whose results replace the lower list. Tapping a main result
 * fetches symbol details and, on "0", opens PortfoliBuyPositionActivity. The fetchers report back
 * through the consumer callbacks this activity implements. The inFetchingMode flag, shared by the
 * click and editor handlers, lets one fetch run at a time, and whichever list last got results is
 * the one shown.
 */
package com.sollaro.android.crypto.portfolio.portfoliodetails;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.SymbolDetailsFetcher;
import com.sollaro.android.crypto.datafetching.livesearch.LiveSymbolSearchTermExecutor;
import com.sollaro.android.crypto.datafetching.livesearch.MainSearchFetcher;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.portfolio.portfoliosymboldetails.PortfoliBuyPositionActivity;
import com.sollaro.android.crypto.util.Util;

import java.util.ArrayList;

public class PortfolioAddSymbolActivity extends AppCompatActivity implements LiveSymbolSearchTermExecutor.ILiveSearchConsumer, SymbolDetailsFetcher.ISymbolDetailsConsumer, MainSearchFetcher.ISymbolsDetailConsumer {

    private RecyclerView recyclerViewLiveSearch, recyclerViewMainSearch;

    /**
     * Backing list handed to LiveSearchAdapter; the callbacks clear and refill it in place, so the
     * adapter keeps seeing the same list object.
     */
    private ArrayList<Symbol> liveSearchSymbolList= new ArrayList<>() ;
    private LiveSearchAdapter portfolioLiveSearchRecyclerViewAdapter;
    private EditText editTextSearch;
    private MainSearchAdapter mainSearchAdapter;

    private static String SELECTED_PORTFOLIO_KEY = "SELECTED_PORTFOLIO_KEY";
    /**
     * Page and record-count arguments passed as strings to every MainSearchFetcher.fetchSymbol
     * call in this class.
     */
    private static final String  PAGE_RECORDS = "1";
    private static final String NUMBER_RECORDS = "35";

    /**
     * Backing list handed to MainSearchAdapter, refilled in place by symbolDetailsResult for the
     * same reason as the live list.
     */
    private ArrayList<Symbol> mainSearchSymbolList= new ArrayList<>() ;


    private LiveSymbolSearchTermExecutor liveSymbolSearchTermExecutor;
    private Symbol selectedSymbol;

    /**
     * Shown only when a main search starts and hidden only in symbolDetailsResult; the details
     * fetch never shows it.
     */
    private ProgressBar progress;
    //this is set to true after asked to fetch the stock by symbol, so that clicking twice in the list doesn't ask twice for the same data
    private boolean inFetchingMode= false;


    //the search will not be triggered at every keyboard key press but will have a threshold (0.65s) to check if person is still writing
    ScheduledSearchThread scheduledSearchThread = null;


    /**
     * Wires both lists with their tap handlers, then the search UI, where the title and search
     * icon swap places with the edit field.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_portfolio_add_symbol);

        // Created once and reused by every scheduled live search, with this activity as the
        // consumer of its results.
        liveSymbolSearchTermExecutor = new LiveSymbolSearchTermExecutor(this);
        TextView addTo =  findViewById(R.id.addTo);
        addTo.setText(R.string.add_to_portfolio);



        progress = findViewById(R.id.progress);

        recyclerViewLiveSearch = findViewById(R.id.recyclerViewLiveSearch);
        portfolioLiveSearchRecyclerViewAdapter = new LiveSearchAdapter(this,liveSearchSymbolList);
        recyclerViewLiveSearch.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewLiveSearch.setAdapter(portfolioLiveSearchRecyclerViewAdapter);
        recyclerViewLiveSearch.addOnItemTouchListener(new RecyclerItemClickListener(PortfolioAddSymbolActivity.this, recyclerViewLiveSearch, new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {

                // Set before the guard check, so a tap ignored during a pending fetch still
                // replaces the selected symbol.
                selectedSymbol = liveSearchSymbolList.get(position);

                    // Allows one main search at a time. The flag is cleared in
                    // symbolDetailsResult, whatever the result.
                    if(!inFetchingMode) {
                    inFetchingMode = true;
                    progress.setVisibility(View.VISIBLE);

                    // A fresh fetcher per search, with this activity as consumer; the tapped
                    // symbol's name, not its id, becomes the search term.
                    MainSearchFetcher mainSearchFetcher = new MainSearchFetcher(PortfolioAddSymbolActivity.this);

                    mainSearchFetcher.fetchSymbol(PortfolioAddSymbolActivity.this, selectedSymbol.getName(), NUMBER_RECORDS, PAGE_RECORDS);
                }


            }

            @Override public void onItemLongClick(View view, int position) {

            }
        }));

        recyclerViewMainSearch = findViewById(R.id.recyclerViewMainSearch);
        mainSearchAdapter = new MainSearchAdapter(this, mainSearchSymbolList);
        recyclerViewMainSearch.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewMainSearch.setAdapter(mainSearchAdapter);
        recyclerViewMainSearch.addOnItemTouchListener(new RecyclerItemClickListener(PortfolioAddSymbolActivity.this, recyclerViewMainSearch, new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {

                // Drops taps while any fetch is pending; detailsSymbolResult clears the flag, and
                // no progress bar is shown for this fetch.
                if (inFetchingMode) return;
                inFetchingMode = true;
                selectedSymbol = mainSearchSymbolList.get(position);
                SymbolDetailsFetcher symbolDetailsFetcher= new SymbolDetailsFetcher();
                // The tapped symbol's id is passed along with the shared buyPositionSymbols
                // collection from DataConfiguration; the result arrives in detailsSymbolResult.
                symbolDetailsFetcher.fetchSymbolsDetailsData(PortfolioAddSymbolActivity.this,PortfolioAddSymbolActivity.this, DataConfiguration.getInstance().buyPositionSymbols, selectedSymbol.id,false);



            }

            @Override public void onItemLongClick(View view, int position) {

            }
        }));

        ImageView backArrow =  findViewById(R.id.backArrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }

        });

        final ImageView searchImage =  findViewById(R.id.searchImage);
        editTextSearch = findViewById(R.id.editTextSearch);


        editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action starts a main search with the typed text. It is consumed
                // even when ignored because the field is empty or a fetch is pending; other
                // actions return false so default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(!editTextSearch.getText().toString().isEmpty() && !inFetchingMode) {
                        inFetchingMode = true;
                        progress.setVisibility(View.VISIBLE);
                        MainSearchFetcher mainSearchFetcher = new MainSearchFetcher(PortfolioAddSymbolActivity.this);
                        mainSearchFetcher.fetchSymbol(PortfolioAddSymbolActivity.this, editTextSearch.getText().toString(), NUMBER_RECORDS, PAGE_RECORDS);

                    }
                    return true;

                }
                return false;
            }
        });




        editTextSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each change disarms the runnable posted last instead of removing it from the
                // queue, then posts a new one. Example: keys at 0, 200 and 400 ms post runnables
                // due at 650, 850 and 1050 ms; only the last still has doSearch true and searches.
                if (scheduledSearchThread != null) scheduledSearchThread.doSearch = false;

                scheduledSearchThread = new ScheduledSearchThread();
                // A Handler built without a Looper binds to the current thread, here the UI thread
                // running the watcher, so the runnable reads the EditText there.
                Handler handler = new Handler();
                handler.postDelayed(scheduledSearchThread, 650);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the field collapses the search back to the title and icon and hides the
                // keyboard; the searchImage click handler reverses this.
                if(s.toString().isEmpty()) {
                    addTo.setVisibility(View.VISIBLE);
                    searchImage.setVisibility(View.VISIBLE);
                    editTextSearch.setVisibility(View.GONE);
                    Util.hideKeyboard(PortfolioAddSymbolActivity.this);
                }
            }


        });


        searchImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addTo.setVisibility(View.GONE);
                searchImage.setVisibility(View.GONE);
                editTextSearch.setVisibility(View.VISIBLE);
                Util.showKeyboard(editTextSearch, PortfolioAddSymbolActivity.this);
            }
        });

    }

    @Override
    public void detailsSymbolResult(String result) {
        // Cleared before the check, so any result, including a failed one, allows another tap on
        // the main list.
        inFetchingMode = false;
        if (result.equalsIgnoreCase("0")) {
            // Any result other than "0" leaves the user on this screen. The intent carries no
            // extras.
            Intent intent = new Intent(PortfolioAddSymbolActivity.this, PortfoliBuyPositionActivity.class);

            startActivity(intent);


        }
    }

    /**
     * On "0" the main results replace the list wholesale, and the live list is hidden. The fetch
     * guard and the progress bar are cleared for every result.
     */
    @Override
    public void symbolDetailsResult(String result, ArrayList<Symbol> symbolList) {

        if (result.equalsIgnoreCase("0")) {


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
    public void liveSearchResult(String result, ArrayList<Symbol> symbolList) {
        // Touches neither the fetch flag nor the progress bar, since live searches set neither; a
        // result other than "0" leaves both lists as they were.
        if (result.equalsIgnoreCase("0")){

            recyclerViewLiveSearch.setVisibility(View.VISIBLE);
            recyclerViewMainSearch.setVisibility(View.GONE);
            liveSearchSymbolList.clear();
            liveSearchSymbolList.addAll(symbolList);
            portfolioLiveSearchRecyclerViewAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Turns raw touches on a RecyclerView into tap and long-press callbacks that carry the adapter
     * position of the row under the finger.
     */
    public static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
        private OnItemClickListener mListener;

        public interface OnItemClickListener {
            public void onItemClick(View view, int position);

            public void onItemLongClick(View view, int position);
        }

        GestureDetector mGestureDetector;

        public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
            mListener = listener;
            // onSingleTapUp returning true makes the detector report true on a tap's up event,
            // which is when onInterceptTouchEvent fires the click.
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && mListener != null) {
                        mListener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            // Returns false even after a click, so the RecyclerView never intercepts and its rows
            // and scrolling still receive every event.
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                int position = view.getChildAdapterPosition(childView);
                // NO_POSITION covers a row still on screen but no longer bound to adapter data,
                // such as one being removed.
                if (position != RecyclerView.NO_POSITION) mListener.onItemClick(childView, position);
                return false;
            }
            return false;
        }

        @Override public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) { }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {

        }
    }

    /**
     * Runnable posted by the text watcher; doSearch is the cancel flag that the next text change
     * sets to false.
     */
    class ScheduledSearchThread implements Runnable
    {
        public boolean doSearch = true;

        public void run()
        {
            if(doSearch) {
                // Reads the field when the runnable runs, not when it was posted, so the search
                // uses the latest text.
                liveSymbolSearchTermExecutor.liveSearch(PortfolioAddSymbolActivity.this,editTextSearch.getText().toString());

            }
        }
    }
}
