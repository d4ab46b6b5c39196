/*
 * Fetches a page of trending news off the UI thread and hands the parsed articles to a
 * TrendingNewsFragment. doInBackground picks one of two URL templates from string resources and
 * fills in their placeholders. It sends the URL through TrendingHttpDataServer with two request
 * headers and parses a 200 response with ResultsJSONParser.buildNewsList. onPostExecute then
 * routes the list to a callback chosen by page. The page field set at construction decides both
 * the offset in the URL and which fragment callback gets the result.
 */
package com.sollaro.android.crypto.trendingnews.datafetch;

import android.content.Context;
import android.net.Uri;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.customcomponents.TTAsyncTask;
import com.sollaro.android.crypto.model.TrendingArticle;
import com.sollaro.android.crypto.trendingnews.TrendingNewsFragment;
import com.sollaro.android.crypto.util.AppConstants;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BATMainSearch extends TTAsyncTask<Void, Void, ArrayList> {
    public static final int NEWS_ON_PAGE = 20;
    public static final String TOTAL_NEWS_COUNT = "100";

    private Context context;
    private TrendingNewsFragment trendingNewsFragment;
    private String query;
    private String source;
    private int page;

    /**
     * Used for the first load: page -1 adds no offset to the URL and sends the result to
     * newsDataFetched rather than moreNewsDataFetched.
     */
    public BATMainSearch(String query, String languageFilter, Context context, TrendingNewsFragment fragment) {
        this(query, languageFilter, context, -1, fragment);
    }

    public BATMainSearch(String query, String source, Context context, int page, TrendingNewsFragment fragment) {
        this.query = query;
        this.source = source;
        this.context = context;
        trendingNewsFragment = fragment;
        this.page = page;
    }

    @Override
    protected ArrayList doInBackground(Void... params) {
        Map header = new HashMap();
        header.put("X-BR-AID", "YOUR_APP_ID");
        header.put("X-BR-CID", AppConstants.getDeviceUID(context));

        String urlString;
        // An empty query lists the latest news with a fixed count of TOTAL_NEWS_COUNT; any other
        // query uses the search template, with the query URI-encoded so spaces and symbols survive
        // in the URL.
        if (query.isEmpty()) {
            urlString = context.getString(R.string.trending_leading_server_url) + context.getString(R.string.trending_news_by_count);
            query = query.replaceAll(" ", "+");
            urlString = urlString.replace("__NEWS_COUNT_HOLDER__", TOTAL_NEWS_COUNT).replace("__SRC_HOLDER__", source);
            if (page > -1) {
                // The offset counts articles, not pages: page 2 gives from=40, with NEWS_ON_PAGE
                // at 20.
                urlString += "&from=" + page * NEWS_ON_PAGE;
            }
        } else {
            urlString = context.getString(R.string.trending_leading_server_url) + context.getString(R.string.trending_search_action);
            query = Uri.encode(query);
            urlString = urlString.replace("__QUERY_HOLDER__", query).replace("__SRC_HOLDER__", source);
            if (page > -1) {
                urlString += "&from=" + page * NEWS_ON_PAGE;
            }
        }

        HttpResponse response = new TrendingHttpDataServer().connectAndGetHttpResponse(urlString, header);
        InputStream stream = response.getContent();

        ArrayList<TrendingArticle> result = null;
        // Result stays null on any non-200 status, including -1 when the connection failed, or
        // when no body stream came back; a parse failure also yields null.
        if (response.getStatus() == HttpURLConnection.HTTP_OK && stream != null) {
            result = ResultsJSONParser.buildNewsList(stream);
        }
        return result;
    }

    @Override
    protected void onPostExecute(ArrayList result) {
        // Null means nothing was loaded, so only the progress bar and the pull-to-refresh spinner
        // are stopped and no list callback runs.
        if (result != null) {
            if (page > -1) {
                trendingNewsFragment.moreNewsDataFetched(result);
            } else {
                trendingNewsFragment.newsDataFetched(result);
            }
        } else {
            trendingNewsFragment.showProgressbar(false);
            trendingNewsFragment.refreshLayout.setRefreshing(false);
        }
    }
}
