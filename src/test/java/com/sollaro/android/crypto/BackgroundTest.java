/*
 * Robolectric tests that start the app with AppTest's startApp, then use Host's pump and waitFor
 * to check the device watchlist screen, the usage reports that reach the stub server, and the
 * saved data configuration. The watchlist tests open WatchListAddRemoveFragment on a started
 * ListActivity and click row stars. They then compare the "current_crypto_watchlist" preference
 * string, the latest toast, the recorded broadcasts and the usage actions. Usage checks poll
 * StubServer.STATE under its lock until a matching action shows up. The configuration tests read
 * or write files/data_conf, and call Host.newProcessState so DataConfiguration.getInstance parses
 * that file again.
 */
package com.sollaro.android.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.host.AppTest;
import com.sollaro.android.crypto.host.Host;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.list.watchlist.WatchListAddRemoveFragment;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.widgetlist.MyWidgetProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.Market;
import stubs.server.Store;
import stubs.server.StubServer;

/** The device watchlist, usage reporting and the configuration refresh (jobs 65-67). */
public class BackgroundTest extends AppTest {

    /**
     * The ids stored in the watchlist preference for the BTC/USD and ETH/USD rows. The stored
     * string puts a ';' before each id, so BTC/USD alone is ";" + BTC_USD_AB.
     */
    private static final String BTC_USD_AB = "tts-75667213";
    private static final String ETH_USD_AB = "tts-122745639";

    /** Job 65: the star of a pair adds it to the device watchlist and takes it off again, telling the app, the widget and the usage service. */
    @Test
    public void starTogglesThePairOnTheDeviceWatchlist() {
        // The star's alpha is its state: 0.3 means off the watchlist, 1 means on it.
        ListView rows = openDeviceWatchlist();
        View star = row(rows, "BTC/USD", "Alpenbit").findViewById(R.id.add_in_watchlist_icon);
        assertEquals(0.3f, star.getAlpha(), 0.001f);

        // The add sends two broadcasts: WATCHLIST_CHANGED to any receiver, and an explicit one
        // addressed to the widget provider.
        star.performClick();
        assertEquals(";" + BTC_USD_AB, deviceWatchlist());
        assertEquals(1f, star.getAlpha(), 0.001f);
        assertEquals("Crypto pair BTC/USD added to the watchlist", ShadowToast.getTextOfLatestToast());
        assertTrue(sent("com.sollaro.android.crypto.WATCHLIST_CHANGED", null));
        assertTrue(sent(MyWidgetProvider.ACTION_MANUAL_UPDATE, MyWidgetProvider.class.getName()));
        // The usage report reaches the stub server asynchronously, so it is polled for rather than
        // read at once.
        waitForUsage("watchlist_add", BTC_USD_AB);

        // Without this clear, the add's widget broadcast would still be recorded and would satisfy
        // the check after the removal.
        shadowOf(app()).clearBroadcastIntents();
        star.performClick();
        // Removing the only pair leaves an empty string, not null and not a lone ';'.
        assertEquals("", deviceWatchlist());
        assertEquals(0.3f, star.getAlpha(), 0.001f);
        assertEquals("Crypto pair BTC/USD removed from the watchlist", ShadowToast.getTextOfLatestToast());
        assertTrue(sent(MyWidgetProvider.ACTION_MANUAL_UPDATE, MyWidgetProvider.class.getName()));
        waitForUsage("watchlist_remove", BTC_USD_AB);
    }

    /** Job 65's rules: pairs already kept show a lit star, removing one keeps the others, and the search narrows the list. */
    @Test
    public void deviceWatchlistKeepsOthersAndSearchNarrows() {
        // Seeds two kept pairs in the same ';'-prefixed format the star writes, so the lit star
        // must come from the stored state.
        app().getSharedPreferences("com.sollaro.android.crypto", 0).edit()
                .putString("current_crypto_watchlist", ";" + BTC_USD_AB + ";" + ETH_USD_AB).commit();
        ListView rows = openDeviceWatchlist();
        assertEquals(1f, row(rows, "BTC/USD", "Alpenbit").findViewById(R.id.add_in_watchlist_icon).getAlpha(), 0.001f);
        assertEquals(0.3f, row(rows, "BTC/EUR", "Alpenbit").findViewById(R.id.add_in_watchlist_icon).getAlpha(), 0.001f);

        row(rows, "BTC/USD", "Alpenbit").findViewById(R.id.add_in_watchlist_icon).performClick();
        // Only BTC/USD's entry goes; ETH/USD keeps its leading ';'.
        assertEquals(";" + ETH_USD_AB, deviceWatchlist());

        // The search field is not inside the ListView, so it is looked up from the list's parent
        // layout.
        EditText search = ((View) rows.getParent()).findViewById(R.id.screens_watchlist_add_remove_search);
        search.setText("eth");
        // Filtering finishes asynchronously, so the test waits until the adapter holds fewer than
        // 10 entries before reading it.
        Host.waitFor("the search", () -> rows.getAdapter().getCount() < 10, 5000);
        List<String> shown = new ArrayList<>();
        // Names come from the adapter, not the visible children, so entries laid out off screen
        // count too.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            shown.add(shownName(rows, i));
        }
        assertEquals("[ETH/USD, ETH/BTC, ETH/EUR]", shown.toString());
    }

    /** Job 66: each screen reports its view to the usage service with the session's token; the analytics calls run without failing. */
    @Test
    public void screensReportTheirUse() {
        // Counts AsyncTasks that have been submitted but have not yet returned. The overriding
        // executor adds one on submit, then runs the task on the real thread pool and subtracts
        // one after run returns.
        AtomicInteger tasks = new AtomicInteger();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                task.run();
                tasks.decrementAndGet();
            });
        });
        // Taken before startApp, so the reported start time must fall between this moment and the
        // check.
        long before = System.currentTimeMillis();
        startApp();
        // The list screen's view action carries the request token and a start time in epoch
        // milliseconds as a string.
        Store.UsageAction view = waitForUsage("view", "ListActivity");
        assertEquals(AppConstants.getRequestToken(app()), view.token);
        long start = Long.parseLong(view.start);
        assertTrue(start >= before && start <= System.currentTimeMillis());

        // the screens' analytics events run as background tasks; a failing one would end the app (and this test)
        Host.waitFor("the analytics tasks", () -> tasks.get() == 0, 60000);
    }

    /** Job 67: ten seconds after a start the configuration is fetched into files/data_conf for the next start. */
    @Test
    public void configurationIsFetchedForTheNextStart() {
        startApp();
        // The length check passes once any byte is written; the whole content is then compared
        // with the stub market's XML.
        File saved = new File(app().getFilesDir(), "data_conf");
        Host.waitFor("files/data_conf", () -> saved.length() > 0, 60000);
        assertEquals(Market.get().configurationXml(), read(saved));
    }

    /** Job 67's rule: the next start reads the saved configuration; one with fewer than two pairs is ignored for the built-in one. */
    @Test
    public void nextStartReadsTheSavedConfigurationUnlessEmpty() throws Exception {
        File saved = new File(app().getFilesDir(), "data_conf");
        // One exchange id and one group of two currencies, the second marked shown="0".
        Files.write(saved.toPath(), ("<DataConfiguration><CryptoExchanges ids=\"31\"/><CryptoPairs><group name=\"Meridian\">"
                + "<Currency decorativeName=\"SOLUSD.MD\" shown=\"1\"/><Currency decorativeName=\"DOGEUSD.MD\" shown=\"0\"/>"
                + "</group></CryptoPairs></DataConfiguration>").getBytes(StandardCharsets.UTF_8));
        // With the preferences cleared, a false read back for DOGEUSD.MD can only come from the
        // file's shown="0".
        app().getSharedPreferences("com.sollaro.android.crypto", 0).edit().clear().commit(); // as on a new install
        // Drops the process-wide state so the next getInstance parses the file instead of
        // returning a cached instance.
        Host.newProcessState();
        DataConfiguration fromFile = DataConfiguration.getInstance(app());
        // Three entries for two currencies, with SOLUSD.MD at index 1, so one entry that is not a
        // currency comes first.
        assertEquals(3, fromFile.pairsSymbols.size());
        assertEquals("SOLUSD.MD", fromFile.pairsSymbols.get(1).decorativeName);
        // Exchange ids come from the ids attribute; "12" is not listed there, so it is not an
        // exchange.
        assertTrue(fromFile.isCryptoExchange("31"));
        assertFalse(fromFile.isCryptoExchange("12"));
        assertFalse(app().getSharedPreferences("com.sollaro.android.crypto", 0).getBoolean("DOGEUSD.MD", true));

        // A file with no pairs falls short of the two-pair minimum, so getInstance uses the
        // built-in configuration instead.
        Files.write(saved.toPath(), "<DataConfiguration><CryptoPairs/></DataConfiguration>".getBytes(StandardCharsets.UTF_8));
        Host.newProcessState();
        assertEquals("the built-in configuration: 3 exchanges, 18 pairs", 21, DataConfiguration.getInstance(app()).pairsSymbols.size());
    }

    // ----------------------------------------------------------------

    /** The device watchlist screen has no way in from the app; it is shown the way ListActivity shows its screens. */
    private static ListView openDeviceWatchlist() {
        // Waiting on pairsDataFetched ensures the screen's rows have data before the fragment is
        // shown.
        ListActivity list = startApp();
        Host.waitFor("the pairs", () -> list.pairsDataFetched, 20000);
        // pump lets the fragment transaction run before the fragment is looked up by its tag.
        list.replaceFragment(WatchListAddRemoveFragment.newInstance(), true);
        Host.pump(300);
        WatchListAddRemoveFragment screen = (WatchListAddRemoveFragment) list.getSupportFragmentManager().findFragmentByTag("WatchListAddRemoveFragment");
        assertTrue(screen.isVisible());
        return screen.getView().findViewById(R.id.screens_watchlist_add_remove_list);
    }

    /**
     * Searches only the ListView's current children, meaning rows laid out on screen; a pair
     * outside them fails with AssertionError. Children without a currencyName view are skipped.
     */
    private static View row(ListView rows, String name, String exchange) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView currency = row.findViewById(R.id.currencyName);
            TextView market = row.findViewById(R.id.exchangeName);
            if (currency != null && currency.getText().toString().equals(name) && market.getText().toString().equals(exchange)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + " " + exchange + " shown");
    }

    private static String shownName(ListView rows, int position) {
        // A null convertView makes the adapter build a fresh row for any position, including one
        // off screen.
        View row = rows.getAdapter().getView(position, null, rows);
        TextView currency = row.findViewById(R.id.currencyName);
        // Entries without a currencyName view appear as "(headline)" in the list of names.
        return currency == null ? "(headline)" : currency.getText().toString();
    }

    /**
     * Null when the preference was never written, which differs from the empty string left after
     * the last pair is removed.
     */
    private static String deviceWatchlist() {
        return app().getSharedPreferences("com.sollaro.android.crypto", 0).getString("current_crypto_watchlist", null);
    }

    /**
     * Scans every broadcast recorded since the last clear. A null receiver accepts any target;
     * otherwise the intent's explicit component class must match.
     */
    private static boolean sent(String action, String receiver) {
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())
                    && (receiver == null || (intent.getComponent() != null && receiver.equals(intent.getComponent().getClassName())))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each poll keeps the last matching action it sees. The lock on StubServer.STATE guards the
     * list while the server side may be adding to it. Fails after 10 s.
     */
    private static Store.UsageAction waitForUsage(String type, String value) {
        Store.UsageAction[] found = new Store.UsageAction[1];
        Host.waitFor("the usage action " + type + " " + value, () -> {
            synchronized (StubServer.STATE) {
                for (Store.UsageAction a : StubServer.STATE.usageActions) {
                    if (type.equals(a.type) && value.equals(a.value)) {
                        found[0] = a;
                    }
                }
            }
            return found[0] != null;
        }, 10000);
        assertNotNull(found[0]);
        return found[0];
    }

    /**
     * Wraps I/O errors in AssertionError so callers need no throws clause.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
