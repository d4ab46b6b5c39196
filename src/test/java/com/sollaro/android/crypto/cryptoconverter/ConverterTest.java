/*
 * Drives the converter tab end to end, with each expected amount worked out in the test from the
 * coins' getPriceFloat values in DataConfiguration rather than fixed. openConverter starts the
 * app, waits for coin and pair data, and switches to the tab. type focuses a field, sets its text
 * and pumps the main looper so the other row is recomputed. text and number read shown values
 * back, number as a double for comparison within a small tolerance.
 */
package com.sollaro.android.crypto.cryptoconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.host.AppTest;
import com.sollaro.android.crypto.host.Host;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.model.Coin;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 17: the Converter tab, with its amounts computed from the coins' USD prices. */
public class ConverterTest extends AppTest {

    @Test
    public void convertsPicksAndSwapsCoins() {
        ListActivity list = openConverter();
        Coin first = DataConfiguration.getInstance().coins.get(0);
        Coin second = DataConfiguration.getInstance().coins.get(1);
        assertEquals(first.name, text(list, R.id.currencyLabel_First_Row));
        assertEquals(second.name, text(list, R.id.currencyLabel_Second_Row));
        // The two prices must differ, or a rate of exactly 1 would hide a swapped or unconverted
        // row; the zero delta fails on any equality.
        assertNotEquals(first.getPriceFloat(), second.getPriceFloat(), 0);
        assertTrue(text(list, R.id.valueForOne_First_Row).startsWith("1 " + first.name + " = "));
        // The label reads "1 <first> = <rate> <second>": splitting on " = " and removing the
        // second name leaves the rate, e.g. 20 for prices 60000 and 3000.
        assertEquals(first.getPriceFloat() / second.getPriceFloat(),
                number(text(list, R.id.valueForOne_First_Row).split(" = ")[1].replace(" " + second.name, "")), 1e-8);

        type(list, R.id.editText_First_Row, "2");
        // With those example prices, typing 2 in the first row must show 2 × 20 = 40 in the
        // second.
        assertEquals(2 * first.getPriceFloat() / second.getPriceFloat(), number(text(list, R.id.editText_Second_Row)), 1e-8);

        // swap: the typed amount stays in the first row and is converted the other way
        list.findViewById(R.id.replaceCurrency).performClick();
        assertEquals(second.name, text(list, R.id.currencyLabel_First_Row));
        assertEquals(first.name, text(list, R.id.currencyLabel_Second_Row));
        // The 2 stays in the first row, which now holds the former second coin, so the example
        // gives 2 × 3000 / 60000 = 0.1.
        assertEquals(2 * second.getPriceFloat() / first.getPriceFloat(), number(text(list, R.id.editText_Second_Row)), 1e-8);

        // pick the first coin from the searchable picker
        list.findViewById(R.id.currencyLabel_First_Row).performClick();
        // The first row's label opened this picker, so the pick replaces the first-row coin (the
        // former second) and the second row keeps the original first coin.
        AlertDialog picker = pickSolana();
        Coin solana = com.sollaro.android.crypto.util.Util.findCoinByName("Solana", DataConfiguration.getInstance().coins);
        assertFalse(picker.isShowing());
        assertEquals("Solana", text(list, R.id.currencyLabel_First_Row));
        assertEquals(2 * solana.getPriceFloat() / first.getPriceFloat(), number(text(list, R.id.editText_Second_Row)), 1e-8);

        // typing in the second row converts back into the first
        type(list, R.id.editText_Second_Row, "10");
        // The second row was typed into, so the first row is derived from it: 10 units of the
        // second-row coin, priced at the original first coin, divided by the picked coin's price.
        assertEquals(10 * first.getPriceFloat() / solana.getPriceFloat(), number(text(list, R.id.editText_First_Row)), 1e-8);

        // the pair is kept when the user leaves the converter
        list.findViewById(R.id.news_item).performClick();
        // The 500 ms pump gives the tab switch time to store the pair, which is read back from the
        // app's private preferences under FIRST_COIN_NAME.
        Host.pump(500);
        assertEquals("Solana", app().getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE)
                .getString("FIRST_COIN_NAME", ""));
        // Coming back must restore both labels from what was stored, not fall back to the first
        // two coins of the list.
        list.findViewById(R.id.converter_item).performClick();
        Host.pump(500);
        assertEquals("Solana", text(list, R.id.currencyLabel_First_Row));
        assertEquals(first.name, text(list, R.id.currencyLabel_Second_Row));
    }

    @Test
    public void readsTypedAmounts() {
        ListActivity list = openConverter();
        Coin first = DataConfiguration.getInstance().coins.get(0);
        Coin second = DataConfiguration.getInstance().coins.get(1);
        double rate = first.getPriceFloat() / second.getPriceFloat();

        // A lone "." counts as zero instead of leaving the other row unparsed or empty.
        type(list, R.id.editText_First_Row, ".");
        assertEquals(0, number(text(list, R.id.editText_Second_Row)), 0);
        type(list, R.id.editText_First_Row, ".5");
        assertEquals(0.5 * rate, number(text(list, R.id.editText_Second_Row)), 1e-8);
        // A grouping comma is accepted; the looser 1e-6 tolerance fits the larger converted
        // amount.
        type(list, R.id.editText_First_Row, "1,000");
        assertEquals(1000 * rate, number(text(list, R.id.editText_Second_Row)), 1e-6);
        // A negative amount clears the other row, and so does an empty field.
        type(list, R.id.editText_First_Row, "-1");
        assertEquals("", text(list, R.id.editText_Second_Row));
        type(list, R.id.editText_First_Row, "");
        assertEquals("", text(list, R.id.editText_Second_Row));
    }

    /** A picker closed without a pick leaves the next pick to the row that opened the next picker. */
    @Test
    public void aPickGoesToTheRowThatOpenedThePicker() {
        ListActivity list = openConverter();
        String first = text(list, R.id.currencyLabel_First_Row);
        list.findViewById(R.id.currencyLabel_First_Row).performClick();
        // Cancelling closes the picker without a pick; the row it was opened for must not carry
        // over to the next picker.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        list.findViewById(R.id.currencyLabel_Second_Row).performClick();
        pickSolana();
        assertEquals(first, text(list, R.id.currencyLabel_First_Row));
        assertEquals("Solana", text(list, R.id.currencyLabel_Second_Row));
    }

    /** Filters the shown picker for "sol" and taps its one row, Solana. */
    private static AlertDialog pickSolana() {
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) picker.findViewById(R.id.editText)).setText("sol");
        ListView rows = picker.findViewById(R.id.listView);
        Host.waitFor("the filtered coins", () -> rows.getAdapter().getCount() == 1, 15000);
        // getView builds a detached view for row 0; clicking that view rather than calling
        // performItemClick relies on the row's own click handling, and the 200 ms pump lets the
        // dialog close and the label update.
        android.view.View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Solana", ((TextView) row.findViewById(R.id.coinName)).getText().toString());
        row.performClick();
        Host.pump(200);
        return picker;
    }

    private static ListActivity openConverter() {
        ListActivity list = startApp();
        // Both data flags must be set before the tab is used; the converter counts as ready only
        // once its first label shows a name.
        Host.waitFor("coins and pairs loaded", () -> list.coinsSymbolsDataFetched && list.pairsDataFetched, 30000);
        list.findViewById(R.id.converter_item).performClick();
        Host.waitFor("the converter", () -> list.findViewById(R.id.currencyLabel_First_Row) != null
                && text(list, R.id.currencyLabel_First_Row).length() > 0, 5000);
        return list;
    }

    private static void type(ListActivity list, int id, String text) {
        EditText field = list.findViewById(id);
        // Focus is taken before the text changes, as typing would give it, since the direction of
        // conversion follows the row being typed into.
        field.requestFocus();
        field.setText(text);
        Host.pump(100);
    }

    private static String text(ListActivity list, int id) {
        return ((TextView) list.findViewById(id)).getText().toString();
    }

    private static double number(String shown) {
        // Grouping commas are stripped, so "1,000.5" parses as 1000.5; an empty string makes
        // parseDouble throw, which is why empty rows are checked through text instead.
        return Double.parseDouble(shown.replace(",", ""));
    }
}
