/*
 * Robolectric tests that play the home screen for the crypto list widget and check its provider,
 * its row factory and its settings activity. placeWidget installs a HomeScreen as the app's widget
 * manager service, so provider updates land on the placed widget's views and data-changed notices
 * are counted in listReloadNotices. reloadList then does what a real host does on such a notice:
 * it builds the factory once, runs onDataSetChanged on a worker thread and reads each row's texts.
 * Tests write the device watchlist into the app's preferences before they place the widget or
 * reload, and they call showRows only after a reloadList has created the factory. The widget
 * settings are checked through the "WidgetSharedPreferences" file and the broadcasts the app
 * sends.
 */
package com.sollaro.android.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.sollaro.android.crypto.details.DetailsActivity;
import com.sollaro.android.crypto.host.AppTest;
import com.sollaro.android.crypto.host.Host;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.widgetlist.ListViewWidgetService;
import com.sollaro.android.crypto.widgetlist.MyWidgetProvider;
import com.sollaro.android.crypto.widgetlist.WidgetActivitySettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.server.Store;
import stubs.server.StubServer;

/** The home-screen widget (jobs 48-52). */
public class WidgetTest extends AppTest {

    /**
     * Pair ids as the app and the stub server use them; deviceWatchlist writes them, and the
     * EXTRA_ITEM and preference checks compare against them.
     */
    private static final String BTC_USD_AB = "tts-75667213";
    private static final String ETH_USD_AB = "tts-122745639";
    private static final String XRP_USD_AB = "tts-122745652";
    private static final String SOL_USD_MD = "tts-141200339";

    /**
     * Set by placeWidget and null before it, so each shadowOf(widgets) call needs a placed widget
     * first.
     */
    private AppWidgetManager widgets;
    /**
     * Grows by one per widget id in each data-changed notice HomeScreen receives; JUnit builds a
     * new instance for each test, so every test starts at zero.
     */
    private int listReloadNotices;
    /**
     * Made by the first reloadList and reused by later reloads and by showRows, the way a host
     * keeps one factory for a shown list.
     */
    private RemoteViewsService.RemoteViewsFactory factory;

    /** Job 48: the widget lists the device watchlist's pairs with prices from the server; its parts open the app and the settings. */
    @Test
    public void widgetListsTheDeviceWatchlist() {
        startApp();
        deviceWatchlist(BTC_USD_AB, ETH_USD_AB);
        // Placing the widget runs the provider's first update, which sends the single notice that
        // the assertion below counts.
        int id = placeWidget();
        View widget = shadowOf(widgets).getViewFor(id);
        ListView list = widget.findViewById(R.id.list_view);
        assertTrue("row taps are wired", list.getTag() instanceof PendingIntent);
        assertEquals(R.id.empty_view, list.getEmptyView().getId());
        // The factory has not run yet; rows exist only after reloadList.
        assertEquals("the list is asked to load", 1, listReloadNotices);

        List<String> rows = reloadList();
        assertEquals(2, rows.size());
        // Row format is pair, market, last price, change, each joined by one space, e.g. "BTC/USD
        // X 64000.5 -1.2"; the change may start with a minus sign.
        assertTrue(rows.get(0), rows.get(0).matches("BTC/USD Alpenbit [0-9.,]+ -?[0-9.,]+"));
        assertTrue(rows.get(1), rows.get(1).startsWith("ETH/USD Alpenbit "));

        // tapAndGetStarted clears earlier starts, so each intent read here comes from that one
        // tap.
        assertEquals(SplashScreenActivity.class.getName(), tapAndGetStarted(widget.findViewById(R.id.containerWidget)).getComponent().getClassName());
        assertEquals(WidgetActivitySettings.class.getName(), tapAndGetStarted(widget.findViewById(R.id.widget_settingsIcon)).getComponent().getClassName());
    }

    /** Job 49: the refresh icon turns into a spinner, the list reloads, and the icon comes back. */
    @Test
    public void refreshByHandReloadsTheList() {
        startApp();
        deviceWatchlist(BTC_USD_AB);
        int id = placeWidget();
        reloadList();
        View widget = shadowOf(widgets).getViewFor(id);

        widget.findViewById(R.id.updateImage).performClick();
        Host.pump(100);
        // While the reload is pending, the spinner shows in place of the refresh icon.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.updateProgres).getVisibility());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.updateImage).getVisibility());
        // One notice from placing the widget plus one from the refresh click.
        assertEquals("the list is asked to reload", 2, listReloadNotices);

        // The watchlist changes after the notice and before the factory runs, so the XRP row
        // proves the factory reads the preferences on each reload.
        deviceWatchlist(BTC_USD_AB, XRP_USD_AB);
        List<String> rows = reloadList();
        assertEquals(2, rows.size());
        assertTrue(rows.get(1), rows.get(1).startsWith("XRP/USD Alpenbit "));
        // The icon is back only after reloadList, whose final pump lets the provider's post-reload
        // update apply.
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.updateProgres).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.updateImage).getVisibility());
    }

    /** Job 50: a row tap starts the app with that pair, which opens its details once the pairs are loaded. */
    @Test
    public void rowTapOpensThePairsDetails() {
        startApp();
        deviceWatchlist(BTC_USD_AB, ETH_USD_AB);
        int id = placeWidget();
        reloadList();
        ListView list = shadowOf(widgets).getViewFor(id).findViewById(R.id.list_view);
        // Without an adapter and a layout the list has no child views, and getChildAt(1) would be
        // null.
        showRows(list);

        // Position 1 is the second row, ETH, so the started intent must carry ETH's id as
        // EXTRA_ITEM.
        Intent tap = startedBy(() -> list.performItemClick(list.getChildAt(1), 1, 1));
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(ETH_USD_AB, tap.getStringExtra(MyWidgetProvider.EXTRA_ITEM));

        // The tap's intent is used to start the app, as a launcher would deliver it.
        ListActivity app = startApp(tap);
        DetailsActivity details = Host.follow(DetailsActivity.class, 20000);
        // The app records the pair it opens under this key in its own preferences file.
        assertEquals(ETH_USD_AB, app().getSharedPreferences("com.sollaro.android.crypto", 0).getString("CURRENT_DETAILS_SYMBOL_ID", ""));
        Host.waitFor("the pair's details", () -> Host.texts(details).contains("Ethereum"), 20000);

        app.onBackPressed();
        assertTrue("started from the widget, Back closes the app's task", app.isFinishing());
    }

    /** Job 51: signed in, the settings pick a server watchlist, and the widget then lists it. */
    @Test
    public void settingsPickTheWatchlistShown() {
        signIn();
        StubServer.STATE.addWatchlist(USER, "Majors", BTC_USD_AB);
        // Kept because it is the second list, which the dialog shows as the second radio button.
        Store.Watchlist picked = StubServer.STATE.addWatchlist(USER, "Alts", SOL_USD_MD, XRP_USD_AB);
        startApp();
        int id = placeWidget();
        View widget = shadowOf(widgets).getViewFor(id);
        // The settings activity is launched with the same intent the settings icon started.
        WidgetActivitySettings settings = Host.launch(WidgetActivitySettings.class,
                tapAndGetStarted(widget.findViewById(R.id.widget_settingsIcon))).get();

        settings.findViewById(R.id.watchlistBox).performClick();
        // The watchlists come from the server, so the dialog is awaited instead of read at once.
        AlertDialog dialog = waitForDialog();
        RadioGroup choices = dialog.findViewById(R.id.radioGroup);
        assertEquals("Alts", ((RadioButton) choices.getChildAt(1)).getText().toString());
        choices.check(choices.getChildAt(1).getId());
        dialog.findViewById(R.id.ok).performClick();
        Host.pump(100);
        assertFalse(dialog.isShowing());

        assertEquals(picked.id, widgetPrefs().getString("USER_WIDGET_WATCHLIST_ID", ""));
        // Both the server id and the radio position of the choice are saved.
        assertEquals(1, widgetPrefs().getInt(WidgetActivitySettings.SELECTED_WATCHLIST_POSITION, -1));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.updateProgres).getVisibility());
        // Picking a list starts a reload: a spinner and a second notice after the one from placing
        // the widget.
        assertEquals(2, listReloadNotices);
        List<String> rows = reloadList();
        assertEquals(2, rows.size());
        // SOL comes first, so rows follow the picked server list, not the device watchlist.
        assertTrue(rows.get(0), rows.get(0).startsWith("SOL/USD Meridian "));
        assertTrue(rows.get(1), rows.get(1).startsWith("XRP/USD Alpenbit "));
    }

    /** Job 51's rules: logged out the pick is refused; OK without a choice among several lists keeps the old one; a single list is taken on OK. */
    @Test
    public void watchlistPickRules() {
        startApp();
        WidgetActivitySettings settings = Host.launch(WidgetActivitySettings.class, new Intent(app(), WidgetActivitySettings.class)).get();
        settings.findViewById(R.id.watchlistBox).performClick();
        Host.pump(200);
        // Signed out, a toast is shown and no dialog opens.
        assertEquals(app().getString(R.string.you_must_logged_in), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        signIn();
        StubServer.STATE.addWatchlist(USER, "Majors", BTC_USD_AB);
        StubServer.STATE.addWatchlist(USER, "Alts", SOL_USD_MD);
        settings.findViewById(R.id.watchlistBox).performClick();
        AlertDialog several = waitForDialog();
        // OK with no button checked among two lists.
        several.findViewById(R.id.ok).performClick();
        assertFalse(several.isShowing());
        // No id is saved, so the widget keeps what it showed before.
        assertFalse(widgetPrefs().contains("USER_WIDGET_WATCHLIST_ID"));

        Host.newProcessState();
        // Drops the second list, so only one remains.
        StubServer.STATE.watchlistsOf(USER).remove(1);
        WidgetActivitySettings again = Host.launch(WidgetActivitySettings.class, new Intent(app(), WidgetActivitySettings.class)).get();
        again.findViewById(R.id.watchlistBox).performClick();
        // OK with nothing checked still takes the only list.
        waitForDialog().findViewById(R.id.ok).performClick();
        assertEquals(StubServer.STATE.watchlistsOf(USER).get(0).id, widgetPrefs().getString("USER_WIDGET_WATCHLIST_ID", ""));
    }

    /** Job 52: the interval is saved in widget updates of 30 minutes (2 h = 4), and the widget then reloads on every 4th update only. */
    @Test
    public void updateIntervalCountsHalfHours() {
        startApp();
        WidgetActivitySettings settings = Host.launch(WidgetActivitySettings.class, new Intent(app(), WidgetActivitySettings.class)).get();
        settings.findViewById(R.id.updatesIntervalBox).performClick();
        // Unlike the watchlist dialog, this one needs no server answer and can be read right away.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) dialog.findViewById(R.id.radio2hours)).setChecked(true);
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
        // Stored as a string count of 30-minute updates: 2 h is 120 / 30 = 4.
        assertEquals("4", widgetPrefs().getString("WIDGET_UPDATE_INTERVAL", ""));
        // The interval also goes out as a broadcast with the same count as an int extra.
        Intent told = lastBroadcast("WIDGET_UPDATE_INTERVAL_ACTION");
        assertEquals(4, told.getIntExtra("WIDGET_UPDATE_INTERVAL_KEY", 0));

        deviceWatchlist(BTC_USD_AB);
        int id = placeWidget();
        // A new widget reloads at once whatever the interval is.
        assertEquals("a new widget loads at once", 1, listReloadNotices);
        // With an interval of 4, updates 1, 2 and 3 leave the count at 1.
        for (int update = 1; update <= 3; update++) {
            systemUpdates(id);
            assertEquals("update " + update + " of 4 is skipped", 1, listReloadNotices);
        }
        // The 4th update reaches the interval and reloads, so the count becomes 2.
        systemUpdates(id);
        assertEquals("the 4th update reloads", 2, listReloadNotices);
    }

    /** Job 52's rules: the saved choice is shown checked when the dialog opens again, and Cancel keeps it. */
    @Test
    public void intervalDialogShowsTheSavedChoiceAndCancelKeepsIt() {
        startApp();
        WidgetActivitySettings settings = Host.launch(WidgetActivitySettings.class, new Intent(app(), WidgetActivitySettings.class)).get();
        settings.findViewById(R.id.updatesIntervalBox).performClick();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // With nothing saved, the dialog checks 30 minutes.
        assertTrue("30 minutes without a saved choice", ((RadioButton) first.findViewById(R.id.radio30minutes)).isChecked());
        ((RadioButton) first.findViewById(R.id.radioEveryDay)).setChecked(true);
        first.findViewById(R.id.ok).performClick();
        // Every day is 24 h / 30 min = 48 updates.
        assertEquals("48", widgetPrefs().getString("WIDGET_UPDATE_INTERVAL", ""));

        settings.findViewById(R.id.updatesIntervalBox).performClick();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((RadioButton) second.findViewById(R.id.radioEveryDay)).isChecked());
        ((RadioButton) second.findViewById(R.id.radio1hour)).setChecked(true);
        // Cancel after checking 1 hour must leave the saved 48.
        second.findViewById(R.id.cancel).performClick();
        assertFalse(second.isShowing());
        assertEquals("48", widgetPrefs().getString("WIDGET_UPDATE_INTERVAL", ""));
    }

    /** Job 48's offline path: without a network the widget shows the pairs and prices it last fetched, at once. */
    @Test
    public void offlineWidgetShowsTheLastFetchedList() {
        startApp();
        deviceWatchlist(BTC_USD_AB, ETH_USD_AB);
        placeWidget();
        List<String> online = reloadList();

        // The device watchlist changes once the network is down, so rows equal to the online ones
        // show they come from the last fetch, not from the preferences.
        deviceWatchlist(XRP_USD_AB);
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // The shadow reports the mobile network as disconnected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        long start = System.currentTimeMillis();
        assertEquals(online, reloadList());
        // Far below the 70-second wait reloadList allows, so the offline path does not wait on the
        // server.
        assertTrue("no wait for a server", System.currentTimeMillis() - start < 5000);
    }

    // ---------------------------------------------------------------- the home screen's side

    private static SharedPreferences widgetPrefs() {
        // The preferences file the widget settings write and the tests read back.
        return app().getSharedPreferences("WidgetSharedPreferences", Context.MODE_PRIVATE);
    }

    /** The device watchlist as the app keeps it (ids after ';'). */
    private static void deviceWatchlist(String... ids) {
        // Each id gets a leading ';' and there is no trailing one: ("a", "b") gives ";a;b", and no
        // ids give "".
        StringBuilder s = new StringBuilder();
        for (String id : ids) {
            s.append(';').append(id);
        }
        // commit writes synchronously, so the provider and factory read the new list on their next
        // run.
        app().getSharedPreferences("com.sollaro.android.crypto", 0).edit().putString("current_crypto_watchlist", s.toString()).commit();
    }

    /**
     * Puts the widget on the home screen. The home screen's widget manager is played as the system's acts on a
     * shown widget: an update for the provider updates each of its widgets, and a notice that the list's data
     * changed is counted (reloadList then does what the home screen does on it).
     */
    private int placeWidget() {
        // A fresh manager for each placement, installed as the system service the provider looks
        // up.
        widgets = new HomeScreen();
        shadowOf(app()).setSystemService(Context.APPWIDGET_SERVICE, widgets);
        // The shadow creates the widget from the provider and layout and returns its id, which the
        // tests use to find its views.
        return shadowOf(widgets).createWidget(MyWidgetProvider.class, R.layout.widget_crypto);
    }

    /**
     * A widget manager that routes every update to the shadow's per-id views and counts list
     * notices instead of forwarding them.
     */
    private final class HomeScreen extends AppWidgetManager {

        HomeScreen() {
            super(app(), null);
        }

        @Override
        public void updateAppWidget(ComponentName provider, RemoteViews views) {
            // A provider-wide update is applied to each of the provider's widget ids.
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Override
        public void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
            // Partial updates are applied as plain updates of the same ids.
            updateAppWidget(appWidgetIds, views);
        }

        @Override
        public void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
            // One count per id, so a notice for two widgets adds 2.
            listReloadNotices += appWidgetIds.length;
        }

        @Override
        public void notifyAppWidgetViewDataChanged(int appWidgetId, int viewId) {
            listReloadNotices++;
        }
    }

    /** The system's periodic widget update. */
    private static void systemUpdates(int id) {
        // The explicit component sends the update only to the widget provider, for the one placed
        // id.
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app(), MyWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        Host.pump(100);
    }

    /** What the home screen does on a data-changed notice: the app's factory reloads (off the main thread), then its rows are read. */
    private List<String> reloadList() {
        // The service and factory are built once; later calls only reload.
        if (factory == null) {
            ListViewWidgetService service = Robolectric.setupService(ListViewWidgetService.class);
            factory = service.onGetViewFactory(new Intent(app(), ListViewWidgetService.class));
            factory.onCreate();
        }
        // The wait below polls until this thread ends, for up to 70 seconds.
        Thread reload = new Thread(factory::onDataSetChanged);
        reload.start();
        Host.waitFor("the widget's list", () -> !reload.isAlive(), 70000);
        // Lets work the provider posts after the reload, such as restoring the refresh icon, run
        // before the caller checks.
        Host.pump(100);
        List<String> rows = new ArrayList<>();
        // A parent just for inflating rows; it is never shown.
        ListView parent = new ListView(app());
        for (int i = 0; i < factory.getCount(); i++) {
            View row = factory.getViewAt(i).apply(app(), parent);
            rows.add(text(row, R.id.currencyName) + " " + text(row, R.id.marketNameFirstRow) + " "
                    + text(row, R.id.lastFirstRow) + " " + text(row, R.id.changePercentFirstRow));
        }
        return rows;
    }

    /** The home screen shows the factory's rows in the widget's list. */
    private void showRows(ListView list) {
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // Counts and ids come from the factory, so the list matches what reloadList read.
                return factory.getCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return factory.getItemId(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD); // as RemoteViewsService hands rows out
                return row.apply(app(), parent);
            }
        });
        // An exact 800 x 1200 measure and layout make the list create its child views for the item
        // click.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
    }

    private static Intent tapAndGetStarted(View view) {
        return startedBy(view::performClick);
    }

    private static Intent startedBy(Runnable tap) {
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue.
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // only what the tap starts counts
        }
        tap.run();
        Host.pump(100);
        // The first activity the tap started, or null if it started none.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static AlertDialog waitForDialog() {
        // Showing is checked as well, so an earlier, dismissed dialog does not count.
        Host.waitFor("the watchlist dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Intent lastBroadcast(String action) {
        // Keeps the last match, so a later broadcast of the same action wins; null when none was
        // sent.
        Intent found = null;
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                found = sent;
            }
        }
        return found;
    }

    private static String text(View row, int id) {
        // A missing view or one that is not a TextView fails the test with an exception.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
