package com.sollaro.android.crypto.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.details.DetailsActivity;
import com.sollaro.android.crypto.host.Host;

import org.junit.Test;

import java.util.List;

/** The Coins tab: the coins ranked by market cap; a coin opens the details of its most traded pair. */
public class CoinsListTest extends MarketScreens {

    @Test
    public void coinListRanksTheCoinsAndOpensTheMostTradedPair() {
        ListActivity list = startApp();
        Host.waitFor("the symbol groups", () -> list.coinsSymbolsDataFetched, 20000);
        String shown = Host.texts(list);
        assertTrue(shown, shown.matches("(?s).*Price \\(USD\\).*"));
        // price and 24 h change, then the name, for the first coins by market cap
        String coin = "[\\d.]+\n[-+]?[\\d.]+%\n";
        assertTrue(shown, shown.matches(
                "(?s).*" + coin + "Bitcoin\n" + coin + "Ethereum\n" + coin + "Solana\n" + coin + "XRP\n.*"));
        startedActivities();

        tapCoinRow(list, 1);

        List<Intent> started = startedActivities();
        assertEquals(1, started.size());
        assertEquals(DetailsActivity.class.getName(), started.get(0).getComponent().getClassName());
        // ETH/USD on Alpenbit trades the most ETH
        assertEquals("tts-122745639", app().getSharedPreferences(PREFS, 0).getString("CURRENT_DETAILS_SYMBOL_ID", ""));
        DetailsActivity details = Host.launch(DetailsActivity.class, started.get(0)).get();
        Host.waitFor("Ethereum's details", () -> Host.texts(details).contains("Ethereum\nAlpenbit\n"), 10000);
    }

    /** Until a coin's pairs are in (here: never, as the app restarts offline) a tap on its row does nothing. */
    @Test
    public void aCoinWithoutItsPairsCannotBeOpened() {
        ListActivity list = restartOffline();
        startedActivities();

        tapCoinRow(list, 1);

        assertEquals(0, startedActivities().size());
    }

    /** A tap in the middle of the coin row (0 = the first coin) of the coins table. */
    private static void tapCoinRow(ListActivity list, int row) {
        View table = ((ViewGroup) list.findViewById(R.id.scrollable_coins_table_container)).getChildAt(0);
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, list.getResources().getDisplayMetrics());
        float y = 40 * dp + (row + 0.5f) * 48 * dp;
        long down = SystemClock.uptimeMillis();
        table.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 60 * dp, y, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 60 * dp, y, 0));
        Host.pump(300);
    }
}
