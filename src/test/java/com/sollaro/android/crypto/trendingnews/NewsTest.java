/*
 * Opens the News tab of ListActivity once coins and pairs have loaded, then checks the seven
 * served articles, pull-to-refresh, expanding similar articles, search and leaving it. Tapping a
 * row shows TrendingNewsDetailsDialog, found by the fragment tag "tag". Its WebView loads the
 * address rebuilt by articleUrl, and its up and down buttons step through the list and mark each
 * opened article as read. Sharing offers the apps that resolve a plain-text send intent, followed
 * by "Other", which starts a chooser. The tests change the shared
 * DataConfiguration.getInstance().trendingArticles and TrendingUtil.readTrendingNewsHashtable, so
 * a change made in one step carries into the later ones.
 */
package com.sollaro.android.crypto.trendingnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.host.AppTest;
import com.sollaro.android.crypto.host.Host;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.model.TrendingArticle;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Vector;

/** Jobs 18 to 21: the News tab, its search, an article in the details dialog, and sharing it. */
public class NewsTest extends AppTest {

    /**
     * Titles the served news must carry: the newest first, the second, and the only one that
     * matches the search "solana".
     */
    private static final String NEWEST = "Bitcoin holds above its weekly open";
    private static final String SECOND = "Ethereum fees fall to a yearly low";
    private static final String SOLANA = "Solana network processes record number of transactions";

    @Test
    public void listsRefreshesAndExpandsNews() {
        ListActivity list = openNews();
        ListView rows = list.findViewById(R.id.mainListView);
        // Exactly seven articles are served, and the refresh and the end of the search are checked
        // against this count.
        assertEquals(7, rows.getAdapter().getCount());
        assertEquals(NEWEST, title(rows.getAdapter(), 0));
        assertTrue(Host.texts(list).contains("Ledger Weekly"));

        // pull to refresh: the list is fetched again and the spinner stops
        ListAdapter before = rows.getAdapter();
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipe_container);
        // No real pull gesture happens, so the spinner is turned on by hand and onRefresh is
        // called directly. The next check proves the fetch turns the spinner off again.
        swipe.setRefreshing(true);
        list.getNewsFragment().onRefresh();
        Host.waitFor("the refreshed news", () -> rows.getAdapter() != before && rows.getAdapter().getCount() == 7, 10000);
        assertFalse(swipe.isRefreshing());

        // an article with a topic and similar articles (as ResultsJSONParser.buildTopicsList gives them; the news
        // list itself never carries topics): "show more" opens the similar articles, "show less" closes them
        ArrayList<TrendingArticle> articles = DataConfiguration.getInstance().trendingArticles;
        // The first article becomes a topic with two similar articles, those at indices 3 and 4.
        TrendingArticle topic = articles.get(0);
        topic.topicId = "t1";
        topic.similarCount = "2";
        topic.similarNewsVector = new Vector<>();
        topic.similarNewsVector.add(articles.get(3));
        topic.similarNewsVector.add(articles.get(4));
        // Switching to the converter tab and back draws the news rows again, so they are bound
        // from the changed article.
        list.findViewById(R.id.converter_item).performClick();
        Host.pump(300);
        list.findViewById(R.id.news_item).performClick();
        Host.waitFor("the news rows", () -> list.findViewById(R.id.mainListView) != null
                && ((ListView) list.findViewById(R.id.mainListView)).getChildCount() > 0, 5000);
        View row = ((ListView) list.findViewById(R.id.mainListView)).getChildAt(0);
        TextView more = row.findViewById(R.id.show_more_less);
        assertEquals("Show more", more.getText().toString());
        // Similar rows start hidden, and the link offers "Show more".
        assertEquals(View.GONE, row.findViewById(R.id.similar_0).getVisibility());
        more.performClick();
        assertEquals("Show less", more.getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.similar_0).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.similar_1).getVisibility());
        // similar_1 shows the second similar article, the one at index 4.
        assertEquals(articles.get(4).title,
                ((TextView) row.findViewById(R.id.similar_1).findViewById(R.id.title)).getText().toString());
        // A second click collapses the row and hides the similar rows again.
        more.performClick();
        assertEquals("Show more", more.getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.similar_1).getVisibility());
    }

    @Test
    public void searchesNews() {
        ListActivity list = openNews();
        shadowOf(list).clickMenuItem(R.id.action_search);
        // The search menu item shows the header that holds the search field.
        assertEquals(View.VISIBLE, list.findViewById(R.id.header).getVisibility());
        ListView rows = list.findViewById(R.id.mainListView);

        search(list, "solana");
        Host.waitFor("the search result", () -> rows.getAdapter().getCount() == 1, 10000);
        assertEquals(SOLANA, title(rows.getAdapter(), 0));

        // nothing found: an empty list, and the spinner is not left running
        search(list, "zzzzqx");
        // This query must match no article; the check after it ensures the spinner stops even on
        // an empty result.
        Host.waitFor("the empty search result", () -> rows.getAdapter().getCount() == 0, 10000);
        assertFalse(((SwipeRefreshLayout) list.findViewById(R.id.swipe_container)).isRefreshing());

        // the back arrow leaves the search and shows all news again
        list.findViewById(R.id.backArrow).performClick();
        // Back from the search must restore all seven articles and hide the header.
        Host.waitFor("all news", () -> rows.getAdapter().getCount() == 7, 10000);
        assertEquals(View.GONE, list.findViewById(R.id.header).getVisibility());
    }

    @Test
    public void opensArticleAndStepsThroughNews() throws Exception {
        ListActivity list = openNews();
        ListView rows = list.findViewById(R.id.mainListView);
        // Indices 0, 1 and 6 are the first, second and last of the seven articles.
        TrendingArticle first = DataConfiguration.getInstance().trendingArticles.get(0);
        TrendingArticle second = DataConfiguration.getInstance().trendingArticles.get(1);
        TrendingArticle last = DataConfiguration.getInstance().trendingArticles.get(6);
        // Clearing the read table means only the articles opened in this test count as read.
        TrendingUtil.readTrendingNewsHashtable.clear();

        rows.getChildAt(0).findViewById(R.id.main_part).performClick();
        TrendingNewsDetailsDialog dialog = details(list);
        View page = dialog.getView();
        WebView web = page.findViewById(R.id.web_view);
        // The order values "01", "11" and "61" are compared as given; their first digit matches
        // the article's position.
        assertEquals(articleUrl(list, first, "01"), shadowOf(web).getLastLoadedUrl());
        // The page is loaded with a Basic Authorization header.
        assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization").startsWith("Basic "));
        // On the first article the up button cannot be clicked.
        assertFalse(page.findViewById(R.id.tt_buttonUp).isClickable());

        // down and up step through the list
        page.findViewById(R.id.tt_buttonDown).performClick();
        assertEquals(articleUrl(list, second, "11"), shadowOf(web).getLastLoadedUrl());
        assertTrue(page.findViewById(R.id.tt_buttonUp).isClickable());
        page.findViewById(R.id.tt_buttonUp).performClick();
        assertEquals(articleUrl(list, first, "01"), shadowOf(web).getLastLoadedUrl());
        // Six steps down from index 0 reach index 6, the last article.
        for (int i = 0; i < 6; i++) {
            page.findViewById(R.id.tt_buttonDown).performClick();
        }
        assertEquals(articleUrl(list, last, "61"), shadowOf(web).getLastLoadedUrl());
        // On the last article the down button cannot be clicked.
        assertFalse(page.findViewById(R.id.tt_buttonDown).isClickable());

        // the headline closes the dialog; the opened articles are shown as read in the list
        page.findViewById(R.id.headlineText).performClick();
        // Gives the dismissal 1500 ms before checking that the dialog is no longer added.
        Host.pump(1500);
        assertFalse(dialog.isAdded());
        TextView title = rows.getChildAt(0).findViewById(R.id.title);
        // The first row's title now uses the read_news_gray color.
        assertEquals(ContextCompat.getColor(list, R.color.read_news_gray), title.getCurrentTextColor());
        // Articles reached only by stepping through the dialog are marked read as well.
        assertTrue(TrendingUtil.readTrendingNewsHashtable.containsKey(second.getKey()));
        assertTrue(TrendingUtil.readTrendingNewsHashtable.containsKey(last.getKey()));
    }

    @Test
    public void sharesArticle() {
        // Registers an activity for a plain-text ACTION_SEND in Robolectric's package manager, so
        // the share list finds one installed network.
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.composer.ComposerActivity";
        shadowOf(app().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        ListActivity list = openNews();
        TrendingArticle first = DataConfiguration.getInstance().trendingArticles.get(0);
        ((ListView) list.findViewById(R.id.mainListView)).getChildAt(0).findViewById(R.id.main_part).performClick();
        View page = details(list).getView();

        // the installed networks, then "Other"
        page.findViewById(R.id.share).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = choice.getListView().getAdapter();
        // One network plus "Other" gives two items.
        assertEquals(2, items.getCount());
        assertEquals("Twitter", items.getItem(0));
        assertEquals("Other", items.getItem(1));
        // Picking the network sends ACTION_SEND aimed at its package, with text that starts with
        // the title and ends with the article's location.
        shadowOf(choice).clickOnItem(0);
        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.twitter.android", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(first.title));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(first.location));

        page.findViewById(R.id.share).performClick();
        // "Other" is the second item, and it wraps a plain send in a chooser.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent plain = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, plain.getAction());
        assertEquals("text/plain", plain.getType());
        // The chooser's inner intent carries only the location, without the title.
        assertEquals(first.location, plain.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static ListActivity openNews() {
        ListActivity list = startApp();
        // Waits up to 30000 ms for both load flags before tapping the News tab.
        Host.waitFor("coins and pairs loaded", () -> list.coinsSymbolsDataFetched && list.pairsDataFetched, 30000);
        list.findViewById(R.id.news_item).performClick();
        // Requires the second title and more than one drawn row, so callers can use row 0 and the
        // article list at once.
        Host.waitFor("the news", () -> Host.texts(list).contains(SECOND)
                && ((ListView) list.findViewById(R.id.mainListView)).getChildCount() > 1, 15000);
        return list;
    }

    private static void search(ListActivity list, String query) {
        EditText field = list.findViewById(R.id.editTextSearch);
        field.setText(query);
        // Imitates the keyboard's search key, which submits the query.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static TrendingNewsDetailsDialog details(ListActivity list) {
        // Both the fragment and its view must exist before the caller reads buttons from it.
        Host.waitFor("the article dialog", () -> list.getSupportFragmentManager().findFragmentByTag("tag") != null
                && list.getSupportFragmentManager().findFragmentByTag("tag").getView() != null, 5000);
        return (TrendingNewsDetailsDialog) list.getSupportFragmentManager().findFragmentByTag("tag");
    }

    private static String title(ListAdapter adapter, int position) {
        // The adapter items are TrendingArticle objects.
        return ((TrendingArticle) adapter.getItem(position)).title;
    }

    /** The stand-in's article page address as the news service expects it (trending_external_links). */
    private static String articleUrl(ListActivity list, TrendingArticle article, String order) throws Exception {
        // The article's location is URL-encoded as UTF-8, and the address ends with the device UID
        // from AppConstants.
        return list.getString(R.string.trending_leading_server_url) + "article?src=news_page&order=" + order
                + "&id=" + article.id + "&url=" + URLEncoder.encode(article.location, "UTF-8") + "&aid=TT-NAPP1&cid="
                + com.sollaro.android.crypto.util.AppConstants.getDeviceUID(list);
    }
}
