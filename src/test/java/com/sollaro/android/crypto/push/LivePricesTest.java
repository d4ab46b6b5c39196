package com.sollaro.android.crypto.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.details.DetailsActivity;
import com.sollaro.android.crypto.host.Host;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.list.MarketScreens;
import com.sollaro.android.crypto.list.overview.OverviewListFragment;

import org.junit.Test;

/** Live prices: the screens bind PushManagerService, which subscribes their pairs at the push stand-in. */
public class LivePricesTest extends MarketScreens {

    @Test
    public void pairsListShowsPushedPrices() {
        OverviewListFragment pairs = openPairs();
        ListView listView = listView(pairs);
        View drawnRow = shownRow(listView, 1);
        String drawn = texts(drawnRow);
        double drawnLast = Double.parseDouble(text(drawnRow, R.id.lastValue));
        assertTrue(drawn, drawn.startsWith("BTC/USD Alpenbit "));

        // the first update comes once the app's background queue lets the push service connect
        Host.waitFor("a pushed update of BTC/USD", () -> !texts(btcRow(listView)).equals(drawn), 150000);
        double last = Double.parseDouble(text(btcRow(listView), R.id.lastValue));
        assertTrue(drawn + " -> " + texts(btcRow(listView)), Math.abs(last - drawnLast) < 100);
    }

    /** The BTC/USD Alpenbit row (the second) as it shows now. */
    private static View btcRow(ListView listView) {
        return listView.getChildAt(1 - listView.getFirstVisiblePosition());
    }

    /** The details screen subscribes its one pair, with the fields of the market depth. */
    @Test
    public void detailsShowPushedQuoteAndDepthOfTheirPair() {
        ListActivity list = startApp();
        Host.waitFor("the pairs", () -> list.pairsDataFetched, 30000);
        startedActivities();
        list.showDetails("tts-123667374"); // as a tapped row opens its pair
        DetailsActivity details = Host.launch(DetailsActivity.class, startedActivities().get(0)).get();
        Host.waitFor("the details of BTC/EUR", () -> !value(details, R.id.open).isEmpty(), 20000);
        View pages = details.findViewById(R.id.containerViewPager);
        String change = text(pages, R.id.currency_changePercent);
        String bidTime = text(pages, R.id.bidTime);

        Host.waitFor("a pushed quote of BTC/EUR", () -> !text(pages, R.id.currency_changePercent).equals(change), 150000);
        assertTrue(text(pages, R.id.currency_changePercent).endsWith("%"));
        Host.waitFor("a pushed bid time of the market depth", () -> !text(pages, R.id.bidTime).equals(bidTime), 5000);
        assertEquals("tts-123667374", app().getSharedPreferences(PREFS, 0).getString("CURRENT_DETAILS_SYMBOL_ID", ""));
    }
}
