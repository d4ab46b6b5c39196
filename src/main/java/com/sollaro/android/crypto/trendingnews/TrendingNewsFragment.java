/*
 * Lists trending news articles with swipe-to-refresh and a search field. Loaded articles are kept
 * in the shared DataConfiguration trendingArticles list, which the details dialog also receives.
 * loadNews shows that list when it is non-empty, and otherwise fetchNews starts a BATMainSearch
 * task with the current searchString and this fragment. newsDataFetched replaces the shared list
 * with a result set and rebuilds the adapter in showNews, while moreNewsDataFetched appends to it.
 * Search mode swaps the action bar for a header holding the text field. Tapping an article goes
 * through showTrendingArticle, which marks the item read and opens TrendingNewsDetailsDialog.
 */
package com.sollaro.android.crypto.trendingnews;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTActivity;
import com.sollaro.android.crypto.TTFragment;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.model.TrendingArticle;
import com.sollaro.android.crypto.trendingnews.datafetch.BATMainSearch;
import com.sollaro.android.crypto.util.Util;

import java.util.ArrayList;

public class TrendingNewsFragment extends TTFragment implements SwipeRefreshLayout.OnRefreshListener {


    private MainListAdapter newsListAdapter;
    private TTActivity mActivity;
    private View mainView;
    public ListView mainListView;
    public SwipeRefreshLayout refreshLayout;
    public SearchView searchView;
    public MenuItem searchMenuItem;
    /**
     * Sent with every fetch; it is empty for unfiltered news.
     */
    public String searchString = "";
    public int pageCounter = 0;
    private RelativeLayout header;
    private EditText editTextSearch;

    public static TrendingNewsFragment newInstance() {
        TrendingNewsFragment f = new TrendingNewsFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listActivity.setTitle(getString(R.string.news));
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = (TTActivity) getActivity();
        mainView = inflater.inflate(R.layout.trending_fragment, container, false);
        header = mainView.findViewById(R.id.header);
        ImageView mBackArrowButtonImageView = mainView.findViewById(R.id.backArrow);
        // The shared list is cleared first, so loadNews fetches unfiltered news again instead of
        // redisplaying the search results.
        mBackArrowButtonImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Util.hideKeyboard(getActivity());
                listActivity.getSupportActionBar().show();
                header.setVisibility(View.GONE);
                searchString = "";
                DataConfiguration.getInstance().trendingArticles.clear();
                loadNews(getActivity());
            }
        });

        editTextSearch = mainView.findViewById(R.id.editTextSearch);
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Kept in step with every keystroke, so a swipe refresh made while the field holds
                // text fetches with that text.
                searchString = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Only the keyboard's search action starts a fetch and consumes the event. Other actions
        // return false so their default handling still runs.
        editTextSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchString = editTextSearch.getText().toString();
                searchNews(getActivity());
                return true;
            }
            return false;
        });
        findViews();
        // setListView sets its own divider height, which the next two lines then overwrite, so
        // their values are the ones that apply.
        TrendingUtil.setListView(mActivity, mainListView);


        mainListView.setDivider(mActivity.getResources().getDrawable(R.drawable.list_divider));
        mainListView.setDividerHeight(mActivity.getResources().getDimensionPixelOffset(R.dimen.view_divider_height));
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        loadNews(mActivity);

        return mainView;
    }

    @Override
    public void onPause() {
        super.onPause();
        Util.hideKeyboard(getActivity());
    }

    @Override
    public void onRefresh() {
        // Clearing first makes loadNews fetch rather than show the cached articles.
        DataConfiguration.getInstance().trendingArticles.clear();
        loadNews(getActivity());
    }

    private void findViews() {
        mainListView = (ListView) mainView.findViewById(R.id.mainListView);
        refreshLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(mActivity, R.color.swipe_to_refresh_background_color));
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light);
    }


    /**
     * positionInListView indexes the shared list, and similarNewsIndex -1 means the main article.
     * The item actually opened is marked read, and one second later the adapter is told its data
     * changed so the rows rebind against the updated read table.
     */
    public void showTrendingArticle(final int positionInListView, final int similarNewsIndex) {
        final TrendingArticle selectedTrendingArticle = DataConfiguration.getInstance().trendingArticles.get(positionInListView);
        TrendingArticle data = selectedTrendingArticle;

        if (similarNewsIndex > -1) {
            data = (TrendingArticle) selectedTrendingArticle.similarNewsVector.elementAt(similarNewsIndex);
        }

        TrendingUtil.readTrendingNewsHashtable.put(data.getKey(), "");
        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                newsListAdapter.notifyDataSetChanged();
            }
        };

        handler.postDelayed(r, 1000);

        // The dialog gets the shared list and both indexes as arguments, so its up and down
        // navigation covers the same articles as this list.
        TrendingNewsDetailsDialog.newInstance(DataConfiguration.getInstance().trendingArticles, positionInListView, similarNewsIndex).show(mActivity.getSupportFragmentManager(), "tag");
    }

    public void loadNews(Context context) {
        if (DataConfiguration.getInstance().trendingArticles.isEmpty()) {
            fetchNews(context);
        } else {
            showNews();
        }
    }

    public void searchNews(Context context) {
        fetchNews(context);
    }

    private void fetchNews(Context context) {
        // The task is given the query, the source name "news_page", the context and this fragment.
        BATMainSearch task = new BATMainSearch(searchString, "news_page", context, this);
        task.executeParallel(new Void[0]);
    }

    /**
     * Replaces the shared list's contents instead of appending, unlike moreNewsDataFetched.
     */
    public void newsDataFetched(ArrayList<TrendingArticle> data) {
        DataConfiguration.getInstance().trendingArticles.clear();
        DataConfiguration.getInstance().trendingArticles.addAll(data);

        showNews();
    }

    private void showNews() {
        // A new adapter is built and filled from the shared list on each call, so list positions
        // match the indexes showTrendingArticle uses.
        newsListAdapter = new MainListAdapter(mActivity, this, 0);
        mainListView.setAdapter(newsListAdapter);

        newsListAdapter.clear();
        newsListAdapter.addAll(DataConfiguration.getInstance().trendingArticles);

        newsListAdapter.notifyDataSetChanged();

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }

        refreshLayout.setRefreshing(false);
    }


    /**
     * Appends to both the shared list and the adapter, keeping adapter positions equal to
     * shared-list indexes.
     */
    public void moreNewsDataFetched(ArrayList<TrendingArticle> data) {
        DataConfiguration.getInstance().trendingArticles.addAll(data);
        newsListAdapter.addAll(data);
        newsListAdapter.notifyDataSetChanged();

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }

        refreshLayout.setRefreshing(false);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_menu_item, menu);
    }


    /**
     * The search item opens the search header, hides the action bar and brings up the keyboard.
     * Every item returns true, so none falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            header.setVisibility(View.VISIBLE);
            listActivity.getSupportActionBar().hide();
            editTextSearch.requestFocus();
            Util.showKeyboard(editTextSearch, getActivity());
            return true;
        }
        return true;
    }


    public void fetchMoreNews(Context context) {

    }

    public void showProgressbar(boolean show) {
    }


}
