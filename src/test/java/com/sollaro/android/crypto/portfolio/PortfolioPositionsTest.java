/*
 * Exercises the portfolio screens from a portfolio's details through cash bookings, buying, a
 * position's details and selling, against portfolios seeded in StubServer.STATE. Each test seeds a
 * portfolio and opens it through the base class's portfolios and openPortfolio helpers. It then
 * acts by clicks, typed text and taps on RecyclerView rows. Results are checked on two sides: the
 * server's last booked event from lastBooking, and the app's
 * DataConfiguration.selectedPortfolioPage. Figures on screen go through number() so they can be
 * compared as doubles. Two tests relaunch under landscape qualifiers from the same intent to check
 * the full-screen charts.
 */
package com.sollaro.android.crypto.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sollaro.android.charting.chartengine.data.VisibleDataSet;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.ChartDataCache;
import com.sollaro.android.crypto.details.DetailsActivity;
import com.sollaro.android.crypto.host.Host;
import com.sollaro.android.crypto.model.portfoliomodel.PortfolioPage;
import com.sollaro.android.crypto.model.portfoliomodel.Position;
import com.sollaro.android.crypto.portfolio.portfoliodetails.DWICFActivity;
import com.sollaro.android.crypto.portfolio.portfoliodetails.PortfolioAddSymbolActivity;
import com.sollaro.android.crypto.portfolio.portfoliodetails.PortfolioDetailsActivity;
import com.sollaro.android.crypto.portfolio.portfoliosymboldetails.PortfoliBuyPositionActivity;
import com.sollaro.android.crypto.portfolio.portfoliosymboldetails.PortfolioSellPositionActivity;
import com.sollaro.android.crypto.portfolio.portfoliosymboldetails.PortfolioSymbolDetailsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import stubs.server.Store;
import stubs.server.StubServer;

/** Jobs 60 to 64: a portfolio's details, cash bookings, buying, a position's details and selling. */
public class PortfolioPositionsTest extends PortfolioAppTest {

    /** 10,000 USD, of which 6,200 bought 0.1 BTC on Alpenbit 20 days ago. */
    private static Store.Portfolio longTerm() {
        // Worked numbers: 0.1 BTC × 62,000 costs 6,200 of the 10,000 deposited, leaving 3,800
        // cash. The portfolio is created 30 days back and the buy 20 days back, so the buy falls
        // within its life.
        long now = System.currentTimeMillis();
        Store.Portfolio p = StubServer.STATE.addPortfolio(USER, "Long term", "USD", 10000, false, now - 30 * DAY);
        StubServer.STATE.buy(p, BTC_USD, 0.1, 62000, 0, now - 20 * DAY, "");
        return p;
    }

    private static PortfolioDetailsActivity openLongTerm() {
        // Row 0, since the seeded portfolio is the user's only one.
        PortfolioDetailsActivity details = openPortfolio(portfolios("Long term"), 0);
        // The holdings load after the screen opens, so the test waits for the pair's name.
        Host.waitFor("the holdings", () -> Host.texts(details).contains("BTC/USD"), 15000);
        return details;
    }

    private static PortfolioSymbolDetailsActivity openPosition(PortfolioDetailsActivity details) {
        // Taps the first holding, the only position in these portfolios.
        tap(details.findViewById(R.id.screens_portfolio_holding_list), 0);
        PortfolioSymbolDetailsActivity position = Host.follow(PortfolioSymbolDetailsActivity.class, 15000);
        // A short pump lets the position screen fill its values before callers read them.
        Host.pump(300);
        return position;
    }

    private static Store.Event lastBooking(Store.Portfolio p) {
        // The tests rely on each new booking being appended, so the last event is the newest. A
        // portfolio with no events would throw here.
        return p.events.get(p.events.size() - 1);
    }

    private static double number(TextView view) {
        // Strips grouping commas and the dollar sign, so "$ 11,500.00" becomes 11500.0. Any other
        // symbol left in the text makes parseDouble throw.
        return Double.parseDouble(view.getText().toString().replace(",", "").replace("$", "").trim());
    }

    @Test
    public void openPortfolioDetails() {
        Store.Portfolio p = longTerm();
        PortfolioDetailsActivity details = openLongTerm();
        String texts = Host.texts(details);
        // The screen's text starts with the portfolio's name on its own line.
        assertTrue(texts, texts.startsWith("Long term\n"));
        // Matching "\n0.1\n" requires the amount as a whole text of its own, not part of a longer
        // number.
        assertTrue("holding of 0.1 BTC: " + texts, texts.contains("BTC/USD\n") && texts.contains("\n0.1\n"));
        // 10,000 deposited, and 10,000 − 6,200 = 3,800 left in cash.
        assertEquals("10,000.00", ((TextView) details.findViewById(R.id.depositedAmountValue)).getText().toString());
        assertEquals("3,800.00", ((TextView) details.findViewById(R.id.cashAccountValue)).getText().toString());
        // the total is the cash plus the positions at today's price
        PortfolioPage page = DataConfiguration.getInstance().selectedPortfolioPage;
        double positions = number(details.findViewById(R.id.portfolioValue));
        // The 0.011 tolerance allows for both figures being rounded to cents on screen.
        assertEquals(3800 + positions, number(details.findViewById(R.id.totalValue)), 0.011);
        assertEquals(page.getPositionArrayList().get(0).getValueInPfCurrency(), positions, 0.05);

        // the performance chart draws the portfolio's worth over the last 3 months
        Host.waitFor("the performance history", () -> performanceHistory(p.id) != null, 15000);
        VisibleDataSet bars = VisibleDataSet.parse(performanceHistory(p.id));
        // The history must have more than 15 bars, and its last value must be within 2% of the
        // shown total.
        assertTrue(bars.size() > 15);
        assertEquals(3800 + positions, bars.getBarAtIndex(bars.size() - 1).getValue(3), (3800 + positions) * 0.02);

        // turned to landscape, the screen is made again and shows the performance chart full-screen
        RuntimeEnvironment.setQualifiers("+land");
        // Relaunching with the same intent under "+land" stands for the screen being recreated
        // after turning.
        PortfolioDetailsActivity turned = Host.launch(PortfolioDetailsActivity.class, details.getIntent()).get();
        Host.pump(500);
        DialogFragment chart = (DialogFragment) turned.getFragmentManager().findFragmentByTag("portfolioFullScreenFragmentTag ");
        assertTrue(chart.getDialog().isShowing());
        assertEquals("Long term", ((TextView) chart.getDialog().findViewById(R.id.textViewSymbolName)).getText().toString());
    }

    /** What the performance chart asked for: 3 months of daily values. */
    private static String performanceHistory(String portfolioId) {
        // The key must match the one the app built: "HISTORY+id+daily+days". Three months back
        // from mid-May to mid-February is 89 days. Rounding absorbs an hour's daylight-saving
        // shift, so 88.96 still gives 89. A different count finds nothing, and the waitFor times
        // out.
        Calendar start = Calendar.getInstance();
        long end = start.getTimeInMillis();
        start.add(Calendar.MONTH, -3);
        long days = Math.round((end - start.getTimeInMillis()) / (double) DAY);
        return ChartDataCache.getInstance().getFromCache("HISTORY+" + portfolioId + "+daily+" + days);
    }

    @Test
    public void bookCash() {
        // A fresh portfolio with only its 10,000 deposit, so each booking below is the newest
        // event.
        Store.Portfolio p = StubServer.STATE.addPortfolio(USER, "Savings", "USD", 10000, false,
                System.currentTimeMillis() - 5 * DAY);
        PortfolioDetailsActivity details = openPortfolio(portfolios("Savings"), 0);
        Host.pump(300);
        // The four arrays run in parallel by index: the button, the screen's title, the kind the
        // server books, and the amount typed.
        int[] buttons = {R.id.depositButton, R.id.withedrawalButton, R.id.incomeButton, R.id.costButton};
        int[] titles = {R.string.deposit, R.string.withdrawal, R.string.income, R.string.cost};
        String[] kinds = {"InPayment", "OutPayment", "Income", "Cost"};
        String[] amounts = {"1,500", "200", "75.5", "25"};
        for (int i = 0; i < buttons.length; i++) {
            details.findViewById(buttons[i]).performClick();
            DWICFActivity cash = Host.follow(DWICFActivity.class, 5000);
            assertEquals(app().getString(titles[i]), ((TextView) cash.findViewById(R.id.dwicfTypeTitle)).getText().toString());
            // On the first pass an empty amount is tried first; it must be refused with a toast
            // before the real amount goes in.
            if (i == 0) {
                cash.findViewById(R.id.dwicfButton).performClick();
                assertEquals(app().getString(R.string.amount_can_not_be_empty), ShadowToast.getTextOfLatestToast());
            } else if (i == 1) {
                // On the second pass the cash shown already includes the first deposit: 10,000 +
                // 1,500 = 11,500.
                assertEquals("the deposit is in the cash account", "$ 11,500.00",
                        ((TextView) cash.findViewById(R.id.cashAccountValue)).getText().toString());
            }
            ((EditText) cash.findViewById(R.id.amountEditText)).setText(amounts[i]);
            cash.findViewById(R.id.dwicfButton).performClick();
            waitFinished(cash);
            assertEquals(kinds[i], lastBooking(p).kind);
            // The grouped "1,500" is booked as 1500, so grouping in the typed amount is
            // understood.
            assertEquals(Double.parseDouble(amounts[i].replace(",", "")), lastBooking(p).amount, 0);
        }
        // 10,000 + 1,500 − 200 + 75.5 − 25 = 11,350.5 in the app's cash account.
        assertEquals(10000 + 1500 - 200 + 75.5 - 25, DataConfiguration.getInstance().selectedPortfolioPage.getCashAccount(), 0.001);
    }

    @Test
    public void buyPosition() {
        Store.Portfolio p = StubServer.STATE.addPortfolio(USER, "Savings", "USD", 10000, false,
                System.currentTimeMillis() - 5 * DAY);
        PortfoliBuyPositionActivity buy = openBuyEthereum();
        assertEquals("ETH/USD", ((TextView) buy.findViewById(R.id.coinName)).getText().toString());
        // The pair picked in search is held in buyPositionSymbols, and its id is what the booking
        // must carry.
        String pairId = DataConfiguration.getInstance().buyPositionSymbols.get(0).id;
        EditText price = buy.findViewById(R.id.symbolPrice);
        // The price field is filled in advance with the last price, which the empty-field buy must
        // book.
        double last = Double.parseDouble(price.getText().toString().replace(",", ""));

        // A price of 0 is refused on the screen; the event count stays at 1, the seeded
        // portfolio's single event.
        price.setText("0");
        buy.findViewById(R.id.buyPositionButton).performClick();
        assertEquals(app().getString(R.string.price_can_not_be), ShadowToast.getTextOfLatestToast());
        assertEquals(1, p.events.size());

        // empty fields: one unit at the last price
        price.setText("");
        buy.findViewById(R.id.buyPositionButton).performClick();
        waitFinished(buy);
        Store.Event booked = lastBooking(p);
        assertEquals("buy", booked.kind);
        assertEquals(pairId, booked.pairId);
        // With the fields left empty, one share is booked at the last price.
        assertEquals(1, booked.shares, 0);
        assertEquals(last, booked.price, 0);
        List<Position> positions = DataConfiguration.getInstance().selectedPortfolioPage.getPositionArrayList();
        // After the buy, the app's page holds exactly one position, for the bought pair.
        assertEquals(1, positions.size());
        assertEquals(pairId, positions.get(0).getSymbol().id);
    }

    /** The buy screen for ETH/USD, reached from the Savings portfolio by live and main search. */
    private static PortfoliBuyPositionActivity openBuyEthereum() {
        // Two search stages: the first live suggestion is tapped, then the first main result,
        // which opens the buy screen.
        PortfolioDetailsActivity details = openPortfolio(portfolios("Savings"), 0);
        details.findViewById(R.id.addSymbolImage).performClick();
        PortfolioAddSymbolActivity search = Host.follow(PortfolioAddSymbolActivity.class, 5000);
        search.findViewById(R.id.searchImage).performClick();
        ((EditText) search.findViewById(R.id.editTextSearch)).setText("Ethereum");
        RecyclerView suggestions = search.findViewById(R.id.recyclerViewLiveSearch);
        // Suggestions arrive asynchronously after the text changes, so the test waits for rows
        // before tapping.
        Host.waitFor("suggestions", () -> suggestions.getChildCount() > 0, 10000);
        tap(suggestions, 0);
        RecyclerView results = search.findViewById(R.id.recyclerViewMainSearch);
        // The main results must be visible, not only filled, before a row can be tapped.
        Host.waitFor("search results", () -> results.isShown() && results.getChildCount() > 0, 10000);
        tap(results, 0);
        return Host.follow(PortfoliBuyPositionActivity.class, 10000);
    }

    /** A typed price is shown grouped once the field loses focus; the buy still books that price. */
    @Test
    public void buyAtAGroupedPrice() {
        Store.Portfolio p = StubServer.STATE.addPortfolio(USER, "Savings", "USD", 10000, false,
                System.currentTimeMillis() - 5 * DAY);
        PortfoliBuyPositionActivity buy = openBuyEthereum();
        EditText price = buy.findViewById(R.id.symbolPrice);
        // Typing while the price field has focus, then moving focus to shares, is what formats it
        // as "2,500.00".
        price.requestFocus();
        price.setText("2500");
        buy.findViewById(R.id.sharesAmount).requestFocus();
        assertEquals("2,500.00", price.getText().toString());
        buy.findViewById(R.id.buyPositionButton).performClick();
        waitFinished(buy);
        // Although the field shows "2,500.00", the booked price is 2500.
        assertEquals(2500, lastBooking(p).price, 0);
    }

    /** In a EUR portfolio a USD pair's currency gain is the change of the rate since the buy: none at fixed rates. */
    @Test
    public void seeTheCurrencyGainOfAPositionInAnotherCurrency() {
        long now = System.currentTimeMillis();
        // A EUR portfolio holding a USD pair, so the position has a currency gain to show.
        Store.Portfolio p = StubServer.STATE.addPortfolio(USER, "Euro", "EUR", 10000, false, now - 30 * DAY);
        StubServer.STATE.buy(p, BTC_USD, 0.1, 62000, 0, now - 20 * DAY, "");
        PortfolioDetailsActivity details = openPortfolio(portfolios("Euro"), 0);
        Host.waitFor("the holdings", () -> Host.texts(details).contains("BTC/USD"), 15000);
        String shown = ((TextView) openPosition(details).findViewById(R.id.currencyGainsLossValue)).getText().toString();
        // Accepts "(0.00%)" or "(-0.00%)" followed by anything, since a tiny negative change also
        // rounds to zero.
        assertTrue(shown, shown.matches("\\(-?0\\.00%\\).*"));
    }

    @Test
    public void seePositionDetails() {
        longTerm();
        PortfolioSymbolDetailsActivity details = openPosition(openLongTerm());
        String texts = Host.texts(details);
        assertTrue(texts, texts.contains("BTC/USD\n") && texts.contains("Alpenbit\n"));
        Position position = DataConfiguration.getInstance().selectedPortfolioPage.getPositionArrayList().get(0);
        // Cost was 6,200, so the gain shown is today's value minus 6,200, within a cent's
        // rounding.
        assertEquals("the gain since the purchase", position.getValueInPfCurrency() - 6200,
                number(details.findViewById(R.id.profitLosslValue)), 0.011);

        // Tapping the header opens the pair's own details screen and stores the pair's id under
        // CURRENT_DETAILS_SYMBOL_ID.
        details.findViewById(R.id.headerValue).performClick();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(BTC_USD, app().getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE)
                .getString("CURRENT_DETAILS_SYMBOL_ID", ""));

        // turned to landscape, the screen is made again and shows the full-screen chart
        RuntimeEnvironment.setQualifiers("+land");
        // Same recreation under "+land" as for the portfolio screen, now for the position's chart.
        PortfolioSymbolDetailsActivity turned = Host.launch(PortfolioSymbolDetailsActivity.class, details.getIntent()).get();
        Host.pump(500);
        DialogFragment chart = (DialogFragment) turned.getFragmentManager().findFragmentByTag("portfolioPositionFullScreenChartFragmentTag");
        assertNotNull(chart);
        assertTrue(chart.getDialog().isShowing());
        // The full-screen chart's title joins the pair and, in parentheses, where it was bought.
        assertEquals("BTC/USD (Alpenbit)", ((TextView) chart.getDialog().findViewById(R.id.textViewSymbolName)).getText().toString());
    }

    @Test
    public void sellPosition() {
        Store.Portfolio p = longTerm();
        PortfolioSymbolDetailsActivity details = openPosition(openLongTerm());
        details.findViewById(R.id.sellPosition).performClick();
        PortfolioSellPositionActivity sell = Host.follow(PortfolioSellPositionActivity.class, 5000);
        EditText shares = sell.findViewById(R.id.sharesAmount);
        // 5 is more than the 0.1 held, so the field shows its error as soon as the text changes.
        shares.setText("5");
        assertEquals("Incorrect number", String.valueOf(shares.getError()));
        // the sell is not sent and the screen stays
        sell.findViewById(R.id.sellPosition).performClick();
        // Two seconds give any request time to land; the last event must still be the original
        // buy.
        Host.pump(2000);
        assertFalse(sell.isFinishing());
        assertEquals("buy", lastBooking(p).kind);

        // Sells 0.04 of 0.1 at 70,000, leaving 0.06.
        shares.setText("0.04");
        ((EditText) sell.findViewById(R.id.symbolPrice)).setText("70000");
        sell.findViewById(R.id.sellPosition).performClick();
        waitFinished(sell);
        Store.Event booked = lastBooking(p);
        assertEquals("sell", booked.kind);
        assertEquals(0.04, booked.shares, 0);
        assertEquals(70000, booked.price, 0);
        // 1e-9 allows for floating-point subtraction: 0.1 − 0.04 evaluates to
        // 0.060000000000000005.
        assertEquals(0.06, DataConfiguration.getInstance().selectedPortfolioPage.getPositionArrayList().get(0).getShares(), 1e-9);
    }
}
