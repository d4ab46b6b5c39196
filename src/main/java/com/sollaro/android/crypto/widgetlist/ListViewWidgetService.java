/*
 * Shows the symbols of a chosen watchlist as rows of a home-screen list widget, each with price,
 * percent change and a colour for the sign of the change. When the widget asks for new data, the
 * factory starts a fetch and blocks its own thread on a monitor until a fetch callback signals it
 * or 60 seconds pass. There are three sources: symbols and data saved from an earlier run when
 * offline, the app's current watchlist when no widget watchlist is stored, and a server watchlist
 * lookup otherwise. Each finished fetch also sends DATA_FETCHED_ACTION to MyWidgetProvider so it
 * can hide its progress indicator.
 */
package com.sollaro.android.crypto.widgetlist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.datafetching.ICryptoPairsConsumer;
import com.sollaro.android.crypto.datafetching.SymbolParser;
import com.sollaro.android.crypto.datafetching.SymbolsListDataFetcher;
import com.sollaro.android.crypto.datafetching.watchlistfetcher.WatchlistInfoFetcher;
import com.sollaro.android.crypto.list.watchlist.WatchListSymbolsUtility;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.util.Util;

import java.util.ArrayList;

public class ListViewWidgetService extends RemoteViewsService {

    /**
     * Created on the first onGetViewFactory call and then returned for every later intent, so all
     * widget instances bound to this service share one factory and one symbol list.
     */
    public ListViewRemoteViewsFactory listViewRemoteViewsFactory;

    @Override
    public void onCreate() {

    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        if (listViewRemoteViewsFactory == null) {
            listViewRemoteViewsFactory = new ListViewRemoteViewsFactory(this.getApplicationContext(), intent);
        }
        return listViewRemoteViewsFactory;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Gets its callbacks from two sides: the widget framework (onDataSetChanged, getCount,
     * getViewAt) and the fetchers, which call back through ICryptoPairsConsumer.dataFetched or
     * IWatchlistInfoConsumer.watchlistInfoFetched.
     */
    class ListViewRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory, ICryptoPairsConsumer,
            WatchlistInfoFetcher.IWatchlistInfoConsumer {

        /**
         * Read by getCount and getViewAt, and replaced by the fetch paths; getCount, getViewAt and
         * the swap in watchlistInfoFetched all lock this factory instance, so a row read never
         * sees a half-replaced list.
         */
        private ArrayList<Symbol> symbolArrayList = new ArrayList<>();
        /**
         * Set before a WatchlistInfoFetcher request and cleared in both branches of
         * watchlistInfoFetched, so at most one watchlist request is outstanding at a time.
         */
        private boolean inProgress = false;

        /**
         * Both arguments are ignored; all context access goes through the enclosing service's
         * getApplicationContext().
         */
        public ListViewRemoteViewsFactory(Context applicationContext, Intent intent) {

        }

        @Override
        public void onCreate() {

        }

        /**
         * Runs synchronously, so the widget only reads rows after this returns, either with fresh
         * data or after the 60 second timeout in waitForData.
         */
        @Override
        public void onDataSetChanged() {
            // The flag is cleared before the fetch starts, so a signal left over from an earlier
            // fetch cannot release the wait below early; a callback that fires before waitForData
            // is reached sets it again and the wait is skipped.
            synchronized (myMonitorObject) {
                myMonitorObject.signaled = false;
            }
            getDataFromServer();
            waitForData();
        }

        /**
         * Picks the data source; every path that finishes ends in dataFetched or
         * watchlistInfoFetched, and those call notifyDataFetched to release waitForData.
         */
        public void getDataFromServer() {

            SharedPreferences sharedPreferences = getApplicationContext()
                    .getSharedPreferences("WidgetSharedPreferences", Context.MODE_PRIVATE);

            // An empty string means the user has not picked a watchlist in WidgetActivitySettings,
            // which writes this key.
            String watchlistId = sharedPreferences.getString("USER_WIDGET_WATCHLIST_ID", "");

            if (!Util.isConnected(getApplicationContext())) {
                symbolArrayList = WatchListSymbolsUtility.getCurrentWidgetWatchlistSymbolsArray(getApplicationContext(), false);
                String widgetData = Util.getWidgetData(getApplicationContext());
                // Offline with stored data, the saved symbol list is filled from that data and
                // dataFetched is called at once on this thread. Offline with no stored data,
                // control falls through to the network paths below.
                if (!widgetData.isEmpty()) {
                    fillFetchedWidgetData();
                    dataFetched(true);
                    return;
                }
            }

            // With no widget watchlist, the app's current watchlist is filled from stored data
            // first, so rows have values before SymbolsListDataFetcher reports back through
            // dataFetched.
            if (watchlistId.isEmpty()) {
                symbolArrayList = WatchListSymbolsUtility.getCurrentWatchlistSymbolsArray(getApplicationContext(), false);
                fillFetchedWidgetData();
                new SymbolsListDataFetcher().fetchData(this, getApplicationContext(),
                        symbolArrayList, false, true, false, "ListViewWidgetService.getDataFromServer");
            } else {
                // If a request is already running, none is started and onDataSetChanged waits for
                // that earlier request's callback or the timeout.
                if (!inProgress) {
                    inProgress = true;
                    new WatchlistInfoFetcher(getApplicationContext()).getWachlistInfo(this, watchlistId);
                }
            }
        }

        @Override
        public synchronized int getCount() {
            return symbolArrayList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public synchronized RemoteViews getViewAt(int position) {

            RemoteViews rv;

            rv = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_item);

            String currencyId = symbolArrayList.get(position).getName();

            rv.setTextViewText(R.id.currencyName, symbolArrayList.get(position).getName());
            rv.setTextViewText(R.id.marketNameFirstRow, symbolArrayList.get(position).stockExchangeName);
            rv.setTextViewText(R.id.changePercentFirstRow, symbolArrayList.get(position).quote.getChangePercent());
            rv.setTextViewText(R.id.lastFirstRow, symbolArrayList.get(position).quote.getLast());
            // Price and percent change are both green for a positive change, red for a negative
            // one, and white when the quote is neither.
            if (symbolArrayList.get(position).quote.isChangePositive() ){

                rv.setTextColor(R.id.lastFirstRow, getApplicationContext().getResources().getColor(R.color.text_change_green));
                rv.setTextColor(R.id.changePercentFirstRow, getApplicationContext().getResources().getColor(R.color.text_change_green));

            }else if (symbolArrayList.get(position).quote.isChangeNegative()){

                rv.setTextColor(R.id.lastFirstRow, getApplicationContext().getResources().getColor(R.color.text_change_red));
                rv.setTextColor(R.id.changePercentFirstRow, getApplicationContext().getResources().getColor(R.color.text_change_red));

            }else {
                rv.setTextColor(R.id.lastFirstRow, getApplicationContext().getResources().getColor(R.color.text_white));
                rv.setTextColor(R.id.changePercentFirstRow, getApplicationContext().getResources().getColor(R.color.text_white));
            }

            // The symbol id under EXTRA_ITEM and the name under "symbol_position" are merged into
            // the list's pending intent template set in MyWidgetProvider.onUpdate, so a row tap
            // opens SplashScreenActivity with these extras.
            Bundle extras = new Bundle();
            extras.putString(MyWidgetProvider.EXTRA_ITEM, symbolArrayList.get(position).id);

            Intent fillInIntent = new Intent();
            fillInIntent.putExtra("symbol_position", currencyId);
            fillInIntent.putExtras(extras);
            rv.setOnClickFillInIntent(R.id.widgetFirstRow, fillInIntent);

            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Every row uses the single widget_item layout.
            return 1;
        }

        @Override
        public void onDestroy() {
            symbolArrayList.clear();
        }

        @Override
        public void watchlistInfoFetched(String result, ArrayList<Symbol> symbols) {
            if (result.equalsIgnoreCase("0")) {
                inProgress = false;
                synchronized (this) {
                    symbolArrayList.clear();
                    symbolArrayList.addAll(symbols);
                }
                notifyDataFetched();
                notifyProvider();
                WatchListSymbolsUtility.saveWidgetWatchlistSymbolsArray(symbolArrayList, getApplicationContext());
            } else {
                inProgress = false;
                notifyDataFetched();
                notifyProvider();
            }
        }

        @Override
        public void dataFetched(boolean success) {
            notifyDataFetched();
            notifyProvider();
            WatchListSymbolsUtility.saveWidgetWatchlistSymbolsArray(symbolArrayList, getApplicationContext());
        }

        private void notifyProvider() {
            // MyWidgetProvider handles DATA_FETCHED_ACTION by hiding the progress indicator and
            // showing the update button again.
            Intent i = new Intent(getApplicationContext(), MyWidgetProvider.class);
            i.setAction(MyWidgetProvider.DATA_FETCHED_ACTION);
            getApplicationContext().sendBroadcast(i);
        }

        /**
         * Fills the local list with the stored widget data
         */
        private void fillFetchedWidgetData() {
            // Hands the stored widget data string and the current list to SymbolParser, so the
            // symbols already in the list get their data from the last saved fetch.
            String widgetData = Util.getWidgetData(getApplicationContext());
            new SymbolParser().parseSymbols(widgetData, symbolArrayList, false, null);
        }

        /**
         * To avoid concurrency
         */
        final MonitorObject myMonitorObject = new MonitorObject();

        /**
         * The signaled flag records a notify that happens before anyone waits, which a bare
         * wait/notify pair would lose.
         */
        class MonitorObject {
            boolean signaled = false;
        }

        /**
         * To avoid concurrency
         */
        public void waitForData() {
            synchronized (myMonitorObject) {
                // Waits only when no signal is pending; a pending signal means the data already
                // arrived.
                if (!myMonitorObject.signaled) {
                    try {
                        // Gives up after 60000 ms; an interrupt is ignored and ends the wait the
                        // same way.
                        myMonitorObject.wait(60000);
                    } catch (InterruptedException e) {
                    }
                }
                // Consumes the signal so the next onDataSetChanged starts from a cleared flag.
                myMonitorObject.signaled = false;
            }
        }

        /**
         * To avoid concurrency
         */
        public void notifyDataFetched() {
            // Sets the flag before notify, so a thread that reaches waitForData later still sees
            // the signal.
            synchronized (myMonitorObject) {
                myMonitorObject.signaled = true;
                myMonitorObject.notify();
            }
        }
    }

}
