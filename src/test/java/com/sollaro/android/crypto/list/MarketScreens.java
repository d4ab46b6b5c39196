package com.sollaro.android.crypto.list;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.SplashScreenActivity;
import com.sollaro.android.crypto.details.DetailsActivity;
import com.sollaro.android.crypto.host.AppTest;
import com.sollaro.android.crypto.host.Host;
import com.sollaro.android.crypto.list.overview.OverviewListFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** The market screens as a user reaches them: the Pairs tab, a pair's details, the rows of a list. */
public abstract class MarketScreens extends AppTest {

    protected static final String PREFS = "com.sollaro.android.crypto";

    /**
     * Starts the app once online (it caches the coin list), then again in a new process with no network: the splash
     * shows the cached coins and the list screen can load nothing more.
     */
    protected static ListActivity restartOffline() {
        ListActivity online = startApp();
        Host.waitFor("all the data", () -> online.coinsSymbolsDataFetched && online.pairsDataFetched, 30000);
        Host.newProcessState();
        Host.launch(SplashScreenActivity.class, new Intent(app(), SplashScreenActivity.class));
        final Intent[] start = new Intent[1];
        Host.waitFor("the list screen's start", () -> {
            for (Intent i : startedActivities()) {
                if (i.getComponent() != null && ListActivity.class.getName().equals(i.getComponent().getClassName())) {
                    start[0] = i;
                }
            }
            return start[0] != null;
        }, 20000);
        ActivityController<ListActivity> offline = Robolectric.buildActivity(ListActivity.class, start[0]);
        ShadowConnectivityManager network = Shadows.shadowOf(
                (ConnectivityManager) offline.get().getSystemService(Context.CONNECTIVITY_SERVICE));
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                    NetworkInfo.State.DISCONNECTED));
        }
        ListActivity list = offline.setup().get();
        Host.waitFor("the cached coin list", () -> Host.texts(list).contains("Bitcoin"), 5000);
        return list;
    }

    /** Starts the app, waits until its data is in (the tab gate opens) and taps the Pairs tab. */
    protected static OverviewListFragment openPairs() {
        ListActivity list = startApp();
        Host.waitFor("the pairs and symbol groups", () -> list.coinsSymbolsDataFetched && list.pairsDataFetched, 30000);
        list.findViewById(R.id.pairs_item).performClick();
        Host.waitFor("the pairs list", () -> pairsFragment(list) != null && pairsFragment(list).isResumed()
                && Host.texts(list).contains("BTC/USD"), 10000);
        return pairsFragment(list);
    }

    protected static OverviewListFragment pairsFragment(ListActivity list) {
        return (OverviewListFragment) list.getSupportFragmentManager().findFragmentByTag("OverviewListFragment");
    }

    protected static ListView listView(OverviewListFragment pairs) {
        return pairs.getView().findViewById(R.id.listView);
    }

    /** The rows the list shows when scrolled through, each as its texts joined by a space. */
    protected static List<String> rows(ListView listView) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(texts(adapter.getView(i, null, listView)).trim());
        }
        return rows;
    }

    /** The position of the first row starting with the text. */
    protected static int rowOf(ListView listView, String start) {
        List<String> rows = rows(listView);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(start)) {
                return i;
            }
        }
        throw new AssertionError("no row " + start + " in " + rows);
    }

    /** Scrolls the list to the row and taps it. */
    protected static void tapRow(ListView listView, int position) {
        View row = shownRow(listView, position);
        listView.performItemClick(row, position, listView.getItemIdAtPosition(position));
    }

    /** Scrolls the list until the row is laid out and returns its view. */
    protected static View shownRow(ListView listView, int position) {
        listView.setSelection(position);
        Host.waitFor("row " + position + " on screen", () -> position >= listView.getFirstVisiblePosition()
                && position <= listView.getLastVisiblePosition(), 2000);
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    /** Taps the pair's row in the Pairs list and brings up the details screen the app starts. */
    protected static ActivityController<DetailsActivity> openDetails(OverviewListFragment pairs, String pairAndExchange) {
        ListView listView = listView(pairs);
        int position = rowOf(listView, pairAndExchange);
        startedActivities();
        tapRow(listView, position);
        List<Intent> started = startedActivities();
        if (started.size() != 1 || !DetailsActivity.class.getName().equals(started.get(0).getComponent().getClassName())) {
            throw new AssertionError("the details screen did not start: " + started);
        }
        ActivityController<DetailsActivity> details = Host.launch(DetailsActivity.class, started.get(0));
        Host.waitFor("the details of " + pairAndExchange, () -> !value(details.get(), R.id.open).isEmpty(), 20000);
        return details;
    }

    /** The activities the app started since the last call, oldest first. */
    protected static List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        for (Intent i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null;
             i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            started.add(0, i);
        }
        return started;
    }

    /** The value of one of the open/high/low rows of the details screen. */
    protected static String value(DetailsActivity details, int row) {
        View rowView = details.findViewById(row);
        return rowView == null ? "" : ((TextView) rowView.findViewById(R.id.dataValue)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The dialog shown last, if it still shows. */
    protected static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** All texts in the view tree, each followed by a space. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(' ');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
