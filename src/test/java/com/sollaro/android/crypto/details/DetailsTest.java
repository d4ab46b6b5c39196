/*
 * Checks the details screen of a trading pair: its quote, the chart's ranges and styles, switching
 * exchange, the market depth tab, the landscape full-screen chart and sharing it as an image.
 * MarketScreens supplies openPairs and openDetails, which bring up the details of a named pair and
 * return its ActivityController, so tests can re-create the activity after changing orientation
 * qualifiers. Chart values are parsed to numbers and checked against ranges wide enough for the
 * served price history. Shared preferences under PREFS show which symbol and chart style the
 * screen stored. range and fullScreenChart wait on the main looper for the asynchronous chart
 * loads before anything is read.
 */
package com.sollaro.android.crypto.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.host.Host;
import com.sollaro.android.crypto.list.MarketScreens;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** A pair's details: chart with its ranges and styles, other exchanges, market depth, full-screen chart, sharing. */
public class DetailsTest extends MarketScreens {

    @Test
    public void pairDetailsShowTheQuoteAndTheChartsOpenHighLow() {
        // get() takes the activity out of the controller; tests that re-create it keep the
        // controller instead.
        DetailsActivity details = openDetails(openPairs(), "BTC/USD Alpenbit").get();

        String shown = Host.texts(details);
        // Host.texts joins the shown texts one per line, so this requires the coin name to be
        // followed at once by the exchange name in view order.
        assertTrue(shown, shown.contains("Bitcoin\nAlpenbit\n"));
        assertEquals("USD", text(details.getWindow().getDecorView(), R.id.currencyLastCurrency));
        assertTrue(shown, shown.contains("Market cap (USD)"));
        // Opening a pair stores its symbol id, which the exchange tests later compare against.
        assertEquals("tts-75667213", app().getSharedPreferences(PREFS, 0).getString("CURRENT_DETAILS_SYMBOL_ID", ""));
        // the chart loaded the 3 months of history and the screen shows their open, high and low
        assertEquals("3m", text(details.findViewById(R.id.open), R.id.period));
        double open = number(value(details, R.id.open));
        double high = number(value(details, R.id.high));
        double low = number(value(details, R.id.low));
        // The order low ≤ open ≤ high must hold, and the 30000 to 150000 bounds reject values
        // parsed from the wrong field or scaled wrongly, e.g. a low of 52000 with open 61000 and
        // high 73000 passes.
        assertTrue(open + " " + high + " " + low, low > 30000 && low <= open && open <= high && high < 150000);
    }

    /** Each range button asks the chart for its own span of history (12 hours, 1 week, all = 10 years). */
    @Test
    public void eachRangeLoadsItsOwnHistory() {
        DetailsActivity details = openDetails(openPairs(), "BTC/USD Alpenbit").get();
        // The last price anchors the 12-hour check below.
        double last = number(text(details.getWindow().getDecorView(), R.id.currencyLast));

        // The calls run in order, and each waits for its own label, so no range reads values left
        // over from the one before.
        double open12h = range(details, R.id.twelveHours, "12H");
        double open1w = range(details, R.id.oneWeek, "1W");
        double openAll = range(details, R.id.allYears, "All");

        // Twelve hours of history open close to the current price: with a last of 68000, the open
        // must lie within 3400 of it.
        assertTrue(open12h + " vs " + last, Math.abs(open12h - last) < last * 0.05);
        // a week ago Bitcoin stood near 66,500 and ten years ago near 430 in the market data
        assertTrue(String.valueOf(open1w), open1w > 55000 && open1w < 80000);
        // The full span reaches back far enough that its first open lies below 2000.
        assertTrue(String.valueOf(openAll), openAll < 2000);
    }

    @Test
    public void tapOnTheChartCyclesItsStyleAndKeepsIt() {
        DetailsActivity details = openDetails(openPairs(), "BTC/USD Alpenbit").get();
        View chart = details.findViewById(R.id.chart);

        // Each click advances the style one step and stores it under savedChartStyle; the three
        // clicks must give these values in this order.
        String[] expected = {"bar", "mountain", "candle"};
        for (String style : expected) {
            chart.performClick();
            assertEquals(style, app().getSharedPreferences(PREFS, 0).getString("savedChartStyle", ""));
        }
    }

    @Test
    public void tapOnTheExchangeSwitchesThePairToAnotherExchange() {
        DetailsActivity details = openDetails(openPairs(), "BTC/USD Alpenbit").get();

        details.findViewById(R.id.exchangeName).performClick();
        // shownDialog comes from MarketScreens; the exchange name opens a dialog listing the
        // pair's other exchanges.
        Dialog dialog = shownDialog();
        assertNotNull("the exchange dialog", dialog);
        ListView exchanges = dialog.findViewById(R.id.dialogList);
        tapRow(exchanges, rowOf(exchanges, "Harborex"));
        // The 500 ms pump lets the dialog close and the pager reload for the chosen exchange.
        Host.pump(500);

        assertTrue(!dialog.isShowing());
        // The stored symbol id changes to the other exchange's pair, and the exchange label inside
        // the pager follows it.
        assertEquals("tts-97086088", app().getSharedPreferences(PREFS, 0).getString("CURRENT_DETAILS_SYMBOL_ID", ""));
        assertEquals("Harborex", text(details.findViewById(R.id.containerViewPager), R.id.exchangeName));
    }

    @Test
    public void aPairOnOneExchangeOnlyOffersNoOtherExchange() {
        DetailsActivity details = openDetails(openPairs(), "XRP/USD Alpenbit").get();
        // The dialog shown before the tap, possibly none, is kept so the check below proves that
        // the tap added no new one.
        Dialog before = shownDialog();

        details.findViewById(R.id.exchangeName).performClick();
        Host.pump(200);

        assertSame(before, shownDialog());
        // The symbol id stays that of the single-exchange pair.
        assertEquals("tts-122745652", app().getSharedPreferences(PREFS, 0).getString("CURRENT_DETAILS_SYMBOL_ID", ""));
    }

    @Test
    public void secondTabShowsTheMarketDepth() {
        DetailsActivity details = openDetails(openPairs(), "BTC/USD Alpenbit").get();

        details.findViewById(R.id.secondTabName).performClick();
        Host.pump(300);

        ViewPager pager = details.findViewById(R.id.containerViewPager);
        // The second tab's name moves the pager to page 1.
        assertEquals(1, pager.getCurrentItem());
        // A ViewPager's child order need not match page order, so the depth page is found as the
        // child holding the order-book list.
        View depth = pager.getChildAt(0).findViewById(R.id.list) != null ? pager.getChildAt(0) : pager.getChildAt(1);
        ListView book = depth.findViewById(R.id.list);
        assertEquals("the 10 levels of the book", 10, book.getAdapter().getCount());
        // trim drops leading and trailing whitespace before the level is split into its four
        // values.
        String level = texts(book.getAdapter().getView(0, null, book)).trim();
        // bid size, bid, ask, ask size: the best bid lies below the best ask
        String[] values = level.split(" ");
        assertEquals(level, 4, values.length);
        // values[1] is the best bid and values[2] the best ask; the bid must be below the ask and
        // in a plausible price range.
        assertTrue(level, number(values[1]) < number(values[2]) && number(values[1]) > 30000);
    }

    @Test
    public void landscapeShowsTheFullScreenChartAndPortraitRemovesIt() {
        ActivityController<DetailsActivity> details = openDetails(openPairs(), "BTC/USD Alpenbit");

        RuntimeEnvironment.setQualifiers("+land");
        // recreate applies the landscape qualifier, and the re-created activity adds the
        // full-screen chart as a dialog fragment.
        details.recreate();
        Dialog chart = fullScreenChart(details);
        // The open/high/low line of the last bar appears only after the chart's data has arrived,
        // for up to 20 s.
        Host.waitFor("the OHLC of the last bar", () -> texts(chart.getWindow().getDecorView()).contains("O: "), 20000);
        String shown = texts(chart.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Bitcoin (Alpenbit)") && shown.contains("Last: "));
        chart.onBackPressed();
        // onBackPressed on the chart's dialog leaves it showing, so back alone can't leave the
        // full-screen chart.
        assertTrue("back is swallowed", chart.isShowing());

        RuntimeEnvironment.setQualifiers("+port");
        details.recreate();
        Host.pump(300);
        // In portrait the re-created activity must not keep the tagged fragment.
        assertNull(details.get().getFragmentManager().findFragmentByTag("fullScreenChartFragmentTag"));
    }

    @Test
    public void shareButtonOffersTheChartAsAnImage() {
        ActivityController<DetailsActivity> details = openDetails(openPairs(), "BTC/USD Alpenbit");
        RuntimeEnvironment.setQualifiers("+land");
        // Sharing happens from the full-screen chart, so the test needs landscape and the chart's
        // data first.
        details.recreate();
        Dialog chart = fullScreenChart(details);
        Host.waitFor("the chart's data", () -> texts(chart.getWindow().getDecorView()).contains("O: "), 20000);

        chart.findViewById(R.id.imageButtonShare).performClick();

        // Robolectric records the started activity on the application, which is where the chooser
        // intent is found.
        Intent chooser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("a share chooser", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI must point at a non-empty file, proving that the chart image was written
        // out before sharing.
        assertTrue(String.valueOf(image), new java.io.File(image.getPath()).length() > 0);
    }

    // ------------------------------------------------------------------------------------------

    private static Dialog fullScreenChart(ActivityController<DetailsActivity> details) {
        // The 300 ms pump gives the re-created activity time to add its fragment before the
        // lookup.
        Host.pump(300);
        DialogFragment fragment = (DialogFragment) details.get().getFragmentManager()
                .findFragmentByTag("fullScreenChartFragmentTag");
        assertNotNull("the full-screen chart", fragment);
        assertTrue(fragment.getDialog().isShowing());
        return fragment.getDialog();
    }

    /** Taps a range button and waits for the open/high/low of that range; returns the open. */
    private static double range(DetailsActivity details, int button, String label) {
        details.findViewById(button).performClick();
        // The open's period label changing to the range's label shows that the new history has
        // been loaded.
        Host.waitFor("the " + label + " history", () -> label.equals(text(details.findViewById(R.id.open), R.id.period)), 20000);
        // Waiting for the low's label too means open is read only once the value row shows the new
        // range.
        Host.waitFor("the " + label + " values", () -> label.equals(text(details.findViewById(R.id.low), R.id.period)), 20000);
        return number(value(details, R.id.open));
    }

    private static double number(String shown) {
        // Grouping commas are stripped, so "66,512.3" parses as 66512.3.
        return Double.parseDouble(shown.replace(",", ""));
    }
}
