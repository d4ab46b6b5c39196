/*
 * Drives the Pairs tab of the list screen the way a user would and checks what it shows, using the
 * helpers of MarketScreens to start the app, open the tab and read each adapter row as its texts
 * joined by spaces. The local helpers sort those rows: a one-word row is an exchange headline, and
 * any other row is reduced to "pair exchange". Each test changes the screen through a widget, a
 * menu item clicked via the Robolectric shadow, or a direct call, and then either polls with
 * Host.waitFor or runs the main looper for a fixed time with Host.pump, because results can arrive
 * later.
 */
package com.sollaro.android.crypto.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.host.Host;
import com.sollaro.android.crypto.list.adapters.AbstractListFragmentAdapter;
import com.sollaro.android.crypto.list.overview.OverviewListFragment;
import com.sollaro.android.crypto.model.Symbol;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Pairs tab: pairs per exchange, pull to refresh, search, the pick dialog and the two layouts. */
public class PairsListTest extends MarketScreens {

    @Test
    public void pairsTabListsTheShownPairsUnderTheirExchange() {
        OverviewListFragment pairs = openPairs();
        List<String> rows = rows(listView(pairs));

        // The exchanges appear in this order, and row 0 is the first headline rather than a pair.
        assertEquals(Arrays.asList("Alpenbit", "Harborex", "Meridian"), headlines(rows));
        assertEquals("Alpenbit", rows.get(0));
        // A compact pair row is the pair, the exchange, "Vol:" with one or more spaces and a
        // number, then the price and a signed percentage change.
        assertTrue(rows.get(1), rows.get(1).matches("BTC/USD Alpenbit Vol: +[\\d.]+ [\\d.]+ -?[\\d.]+%"));
        // pairs shown by default only: LTC/USD is listed by the data configuration as hidden
        assertFalse(rows.toString(), rows.toString().contains("LTC/USD"));
        // There are 14 rows; with the three headlines asserted above, that leaves 11 pair rows.
        assertEquals(14, rows.size());
        assertTrue(Host.texts(pairs.getActivity()).contains("Crypto Pairs"));
    }

    /**
     * Pairs, Watchlist, News and Converter stay shut until the symbol groups and the pairs are in (here: never, as the
     * app restarts offline).
     */
    @Test
    public void tabsIgnoreTapsBeforeTheDataIsIn() {
        // After the offline restart, neither the symbol groups nor the pairs ever arrive, so the
        // tab gate stays shut for the whole test.
        ListActivity list = restartOffline();

        for (int tab : new int[]{R.id.pairs_item, R.id.watchlist_item, R.id.news_item, R.id.converter_item}) {
            list.findViewById(tab).performClick();
            // Gives any fragment transaction a tapped tab might have queued the chance to run
            // before the fragments are looked up.
            Host.pump(300);
            assertNull(pairsFragment(list));
            assertNull(list.getSupportFragmentManager().findFragmentByTag("WatchListsFragment"));
            assertNull(list.getSupportFragmentManager().findFragmentByTag("TrendingNewsFragment"));
            assertNull(list.getSupportFragmentManager().findFragmentByTag("CryptoConverterFragment"));
            assertTrue(list.getSupportFragmentManager().findFragmentByTag("ScrollableCoinsListFragment").isVisible());
        }
    }

    @Test
    public void pullToRefreshFetchesThePairsAgain() throws InterruptedException {
        OverviewListFragment pairs = openPairs();
        SwipeRefreshLayout swipe = pairs.getView().findViewById(R.id.swipe_container);
        // Keeps the Symbol object itself, so the later check reads the quote time that this same
        // object holds after the refresh.
        Symbol btc = pairAt(pairs, "BTC/USD Alpenbit");
        String quoted = btc.quote.getTime();
        // Without the wait, a refresh inside the same second could give an equal time string and
        // make assertNotEquals fail.
        Thread.sleep(1100); // quote times are to the second

        pull(swipe, pairs);

        Host.waitFor("the spinner to stop", () -> !swipe.isRefreshing(), 20000);
        assertNotEquals("a fresh quote", quoted, btc.quote.getTime());
        // The refresh leaves the number of rows at 14.
        assertEquals(14, rows(listView(pairs)).size());
    }

    @Test
    public void pullOnAListFilteredToNothingOnlyStopsTheSpinner() {
        OverviewListFragment pairs = openPairs();
        Symbol btc = pairAt(pairs, "BTC/USD Alpenbit");
        String quoted = btc.quote.getTime();
        search(pairs, "zzzz");
        Host.waitFor("an empty list", () -> listView(pairs).getAdapter().getCount() == 0, 5000);
        SwipeRefreshLayout swipe = pairs.getView().findViewById(R.id.swipe_container);
        Host.pump(1500);

        pull(swipe, pairs);

        // The spinner is checked at once, right after the pull, so it must already have been
        // turned off while onRefresh ran.
        assertFalse(swipe.isRefreshing());
        Host.pump(2000);
        // Two seconds gave any fetch time to land; an unchanged quote time means none ran.
        assertEquals("no fetch", quoted, btc.quote.getTime());
    }

    @Test
    public void searchShowsTheMatchingPairs() {
        OverviewListFragment pairs = openPairs();
        ListActivity list = (ListActivity) pairs.getActivity();

        // Opening the search shows the fragment's search header and hides the action bar; the back
        // arrow below reverses both.
        Shadows.shadowOf(list).clickMenuItem(R.id.action_search_symbol);
        assertEquals(View.VISIBLE, pairs.header.getVisibility());
        assertFalse(list.getSupportActionBar().isShowing());
        search(pairs, "eth");

        // names() drops headlines, so the order checked here is that of the pair rows alone.
        Host.waitFor("the ETH pairs", () -> names(rows(listView(pairs))).equals(
                Arrays.asList("ETH/USD Alpenbit", "ETH/BTC Alpenbit", "ETH/EUR Harborex")), 5000);

        pairs.getView().findViewById(R.id.backArrow).performClick();
        assertEquals(View.GONE, pairs.header.getVisibility());
        assertTrue(list.getSupportActionBar().isShowing());
    }

    @Test
    public void searchIgnoresCaseDropsExchangeHeadlinesAndCanFindNothing() {
        OverviewListFragment pairs = openPairs();
        Shadows.shadowOf(pairs.getActivity()).clickMenuItem(R.id.action_search_symbol);

        // The query is upper case while the row texts are not, so a match shows the search ignores
        // case.
        search(pairs, "HARBOREX");
        Host.waitFor("the Harborex pairs without their headline", () -> names(rows(listView(pairs))).equals(
                Arrays.asList("BTC/USD Harborex", "ETH/EUR Harborex", "BCH/USD Harborex", "LINK/USD Harborex"))
                && headlines(rows(listView(pairs))).isEmpty(), 5000);

        search(pairs, "zzzz");
        Host.waitFor("an empty list", () -> listView(pairs).getAdapter().getCount() == 0, 5000);
    }

    @Test
    public void pickDialogHidesAnUncheckedPair() {
        OverviewListFragment pairs = openPairs();

        ListView dialogList = openPickDialog(pairs);
        // shownRow scrolls the dialog's list first, so that the row's view exists before its
        // checkbox is clicked.
        View row = shownRow(dialogList, rowOf(dialogList, "BTC/EUR Alpenbit"));
        row.findViewById(R.id.checkBox).performClick();
        okPickDialog();

        List<String> rows = names(rows(listView(pairs)));
        assertFalse(rows.toString(), rows.contains("BTC/EUR Alpenbit"));
        assertTrue(rows.toString(), rows.contains("BTC/USD Alpenbit"));
    }

    /**
     * An exchange with no shown pair loses its headline; "select all" on a headline shows every pair of the exchange;
     * the dialog's search lists pairs only.
     */
    @Test
    public void pickDialogWorksPerExchange() {
        OverviewListFragment pairs = openPairs();

        ListView dialogList = openPickDialog(pairs);
        for (String pair : new String[]{"DOGE/USD Meridian", "SOL/USD Meridian"}) {
            shownRow(dialogList, rowOf(dialogList, pair)).findViewById(R.id.checkBox).performClick();
        }
        // Unchecking these pairs removes Meridian's headline, leaving only two headlines.
        okPickDialog();
        assertEquals(Arrays.asList("Alpenbit", "Harborex"), headlines(rows(listView(pairs))));

        dialogList = openPickDialog(pairs);
        shownRow(dialogList, rowOf(dialogList, "Meridian")).findViewById(R.id.selectAllTextView).performClick();
        okPickDialog();
        List<String> rows = rows(listView(pairs));
        assertEquals(Arrays.asList("Alpenbit", "Harborex", "Meridian"), headlines(rows));
        // Meridian is the last headline, so the rows after it are its pairs; for example, with 17
        // rows and Meridian at index 10, this gives 17 - 10 - 1 = 6.
        assertEquals(rows.toString(), 6, rows.size() - rows.indexOf("Meridian") - 1);
        assertTrue(rows.toString(), names(rows).containsAll(
                Arrays.asList("XLM/USD Meridian", "BTC/USD Meridian", "SOL/EUR Meridian")));

        final ListView searched = openPickDialog(pairs);
        ((EditText) shownDialog().findViewById(R.id.editText)).setText("meridian");
        // A headline row "Meridian" does not end with " Meridian", so allEndWith fails if any
        // headline is listed; the size check keeps an empty list from passing.
        Host.waitFor("the Meridian pairs alone", () -> rows(searched).size() == 6
                && allEndWith(rows(searched), " Meridian"), 5000);
    }

    @Test
    public void changeLayoutSwitchesBetweenCompactAndDetailedRows() {
        OverviewListFragment pairs = openPairs();
        ListView listView = listView(pairs);
        String compact = rows(listView).get(rowOf(listView, "BTC/USD Alpenbit"));
        assertFalse(compact, compact.contains("Harborex"));

        Shadows.shadowOf(pairs.getActivity()).clickMenuItem(R.id.action_change_adapter);
        // The detailed row is found by the pair alone, since it also names the pair's other
        // exchanges.
        String detailed = rows(listView).get(rowOf(listView, "BTC/USD"));
        assertTrue("the same pair on the other exchanges: " + detailed,
                detailed.contains("Harborex") && detailed.contains("Meridian"));

        Shadows.shadowOf(pairs.getActivity()).clickMenuItem(R.id.action_change_adapter);
        // Switching the layout twice brings back the exact compact text.
        assertEquals(compact, rows(listView).get(rowOf(listView, "BTC/USD Alpenbit")));
    }

    @Test
    public void exchangeHeadlinesCannotBeTapped() {
        OverviewListFragment pairs = openPairs();
        int headline = rowOf(listView(pairs), "Harborex");
        // Drains the intents started earlier, so the count below covers only the tap on the
        // headline.
        startedActivities();
        tapRow(listView(pairs), headline);
        Host.pump(300);
        assertEquals(0, startedActivities().size());
    }

    // ------------------------------------------------------------------------------------------

    /** What the refresh layout does when the user pulls the list down: it shows the spinner and calls its listener. */
    private static void pull(SwipeRefreshLayout swipe, OverviewListFragment listener) {
        // Both calls run synchronously on the test thread; no touch gesture is sent.
        swipe.setRefreshing(true);
        listener.onRefresh();
    }

    private static void search(OverviewListFragment pairs, String text) {
        pairs.editTextSearch.setText(text);
    }

    /** The pair behind a row of the list. */
    private static Symbol pairAt(OverviewListFragment pairs, String pairAndExchange) {
        ListView listView = listView(pairs);
        AbstractListFragmentAdapter adapter = (AbstractListFragmentAdapter) listView.getAdapter();
        // The row position from rowOf is also used as the index into the filtered symbol list,
        // headline rows included, so both must line up position for position.
        return adapter.getFilteredSymbolList().get(rowOf(listView, pairAndExchange));
    }

    private static ListView openPickDialog(OverviewListFragment pairs) {
        Shadows.shadowOf(pairs.getActivity()).clickMenuItem(R.id.action_pick_symbol);
        // Lets the menu action show its dialog before shownDialog looks for it.
        Host.pump(200);
        Dialog dialog = shownDialog();
        assertTrue("the pick dialog shows", dialog != null);
        // The dialog has its own list with the same id as the fragment's list, found here inside
        // the dialog.
        return dialog.findViewById(R.id.listView);
    }

    private static void okPickDialog() {
        Dialog dialog = shownDialog();
        dialog.findViewById(R.id.OK_Text).performClick();
        // Runs the looper so the click's work finishes before checking that the dialog has closed.
        Host.pump(200);
        assertFalse(dialog.isShowing());
    }

    /** Exchange headline rows are the rows of one word. */
    private static List<String> headlines(List<String> rows) {
        List<String> headlines = new ArrayList<>();
        for (String row : rows) {
            // Rows come trimmed from rows(), so a headline such as "Alpenbit" contains no space.
            if (!row.contains(" ")) {
                headlines.add(row);
            }
        }
        return headlines;
    }

    /** Pair rows as "pair exchange". */
    private static List<String> names(List<String> rows) {
        List<String> names = new ArrayList<>();
        for (String row : rows) {
            String[] words = row.split(" ");
            if (words.length > 1) {
                // Only the first two words are kept, so "BTC/USD Alpenbit Vol: 1.2 …" becomes
                // "BTC/USD Alpenbit"; one-word headline rows are skipped.
                names.add(words[0] + " " + words[1]);
            }
        }
        return names;
    }

    private static boolean allEndWith(List<String> rows, String end) {
        for (String row : rows) {
            if (!row.endsWith(end)) {
                return false;
            }
        }
        // An empty list returns true.
        return true;
    }
}
