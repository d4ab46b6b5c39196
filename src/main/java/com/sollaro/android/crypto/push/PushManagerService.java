/*
 * Keeps a single market-data push connection and a table of per-symbol subscription states, and
 * changes them in response to action requests. Bound clients call handle through the binder.
 * handle cancels any pending HandlerAsyncTask and runs a new one. That task applies a subscribe or
 * unsubscribe action directly, or, for START and for subscribe actions with no live client, checks
 * connectivity and push mode and retries start every ten seconds. Entries in pushSymbols go from
 * INIT to SUBSCRIPTION_REQUESTED in updatePushSymbols, then through the package-level callbacks to
 * SUBSCRIPTION_REQUEST_SENT and SUBSCRIBED, and back out through the UNSUBSCRIPTION states until
 * removed. The client, symbol table and last-used values are all static, so every instance and the
 * stop path share them.
 */
package com.sollaro.android.crypto.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.model.PushSymbol;
import com.sollaro.android.crypto.model.PushSymbol.PushSymbolState;
import com.sollaro.android.crypto.util.MainConnectionManager;
import com.sollaro.android.crypto.util.TTLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

public class PushManagerService extends IntentService {
    /**
     * The two masks decodeFIDsMask recognises; any other value also yields the standard FID list.
     */
    public static final int FIDs_MASK_STANDARD = 32736;
    public static final int FIDs_MASK_MARKET_DEPTH = 32767;
    /**
     * Remembered by start so that a later call passing null reuses the previous symbols, handler
     * or bar mode.
     */
    public static ArrayList<String> lastUsedSymbols;
    static Handler lastUsedHandler;
    static Hashtable<String, PushSymbol> pushSymbols = new Hashtable<>();
    static String TAG = PushManagerService.class.getSimpleName();
    /**
     * Consumer given to the most recent handle call that passed one; tasks started with a null
     * consumer fall back to it.
     */
    private static IPushServiceConsumer lastIPushServiceConsumer;
    private static boolean lastUsedBarMode;
    /**
     * Null until start creates it and again after stop; a non-null client makes start take the
     * reuse branch.
     */
    private static MarketDataClient marketDataClient;
    private final IBinder mBinder = new PushManagerServiceBinder();
    /**
     * Only the latest task is kept, so handle can cancel it before starting another.
     */
    private HandlerAsyncTask handlerAsyncTask;

    public PushManagerService() {
        super(PushManagerService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent.hasExtra("type")) {
                // The extra holds a PushActionType ordinal, so reordering the enum changes what
                // stored values mean.
                int type = intent.getIntExtra("type", PushActionType.START.ordinal());

                // Intents start only these three actions, and always with a null consumer, so the
                // task uses the last remembered consumer.
                if (PushActionType.values()[type] == PushActionType.UNSUBSCRIBE_ALL || PushActionType.values()[type] == PushActionType.DISCONNECT || PushActionType.values()[type] == PushActionType.START) {
                    handle(PushActionType.values()[type], null);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * A fresh task is built on every call because an AsyncTask can run only once; the result is
     * always 0, and outcomes show only inside the task.
     */
    public synchronized int handle(PushActionType type, IPushServiceConsumer consumer) {
        if (type != null)
            type.name();
        if (consumer != null)
            consumer.getClass().getSimpleName();

        if (handlerAsyncTask != null) {
            handlerAsyncTask.cancel(true);
        }

        handlerAsyncTask = new HandlerAsyncTask();

        handlerAsyncTask.pushActionType = type;
        handlerAsyncTask.consumer = consumer;

        handlerAsyncTask.execute();

        return 0;
    }

    /**
     * Returns false when no auth token can be obtained or when creating or starting the client
     * throws; the latter also clears the started flag.
     */
    private static synchronized boolean start(Context context, Handler handler, ArrayList<String> symbols, Boolean barMode, Integer fidsMask) {
        String pushServer = context.getString(R.string.push_server);
        int pushServerPort = Integer.valueOf(context.getString(R.string.push_server_port));
        String pushServerUri = context.getString(R.string.push_server_uri);
        String fids = context.getString(R.string.push_fids);

        if (connSettings == null) {
            connSettings = new ConnectionSettings(pushServer, pushServerPort, pushServerUri);
        }

        // Get the authentication token
        if (PushSettings.pushAuthToken.equalsIgnoreCase("")) {
            PushSettings.retrievePushAuthenticationToken(context);

            // A token still empty after fetching fails the call, so the task loop waits ten
            // seconds and tries again.
            if (PushSettings.pushAuthToken.equalsIgnoreCase("")) {
                return false;
            }
        }

        if (handler != null) {
            lastUsedHandler = handler;
        }

        if (symbols != null) {
            lastUsedSymbols = symbols;
        }

        if (barMode != null) {
            lastUsedBarMode = barMode;
        }

        if (fidsMask != null) {
            // fids starts as the push_fids resource; a mask replaces it, e.g.
            // FIDs_MASK_MARKET_DEPTH selects push_fids_market_depth.
            fids = decodeFIDsMask(context, fidsMask);
        }

        // Records the symbols with the passed bar mode and mask; when symbols was null, the
        // previous list is recorded again.
        initSubscribe(lastUsedSymbols, barMode, fidsMask);

        try {
            if (marketDataClient == null) {
                marketDataClient = new MarketDataClient(context, connSettings, lastUsedHandler, fids);
                marketDataClient.start();
            } else {
                // A reused client gets the new handler and FID list and restarts only if
                // disconnected, and then pending INIT entries are sent; the new-client branch
                // starts the client without sending them.
                marketDataClient.setPushMessageHandler(lastUsedHandler);
                marketDataClient.setPushFidsList(fids);
                if (!marketDataClient.isConnected()) {
                    marketDataClient.start();
                }
                updatePushSymbols();

            }

        } catch (Exception e) {
            e.printStackTrace();
            PushSettings.setPushStarted(false);
            return false;
        }

        return true;
    }

    /**
     * MARKET_DEPTH maps to the market-depth FID resource, and every other value, including
     * FIDs_MASK_STANDARD, maps to push_fids.
     */
    private static String decodeFIDsMask(Context context, int fids) {
        switch (fids) {
            case FIDs_MASK_MARKET_DEPTH:
                return context.getString(R.string.push_fids_market_depth);
            case FIDs_MASK_STANDARD:
                return context.getString(R.string.push_fids);
            default:
                return context.getString(R.string.push_fids);
        }
    }

    /**
     * Clears the started flag, drops the client so the next start builds a new one, and sends
     * message -1 to the last handler. It then empties the token so the next start fetches a new
     * one, and forgets every symbol state.
     */
    public synchronized static void stop() {

        PushSettings.setPushStarted(false);

        try {
            if (marketDataClient != null) {
                marketDataClient.forceStop();
                marketDataClient = null;
            }

            if (lastUsedHandler != null)
                lastUsedHandler.sendEmptyMessage(-1);

        } catch (Exception e) {
            TTLog.e("Exception", "PushManagerService  stop " + e.toString());

        }
        PushSettings.pushAuthToken = "";

        pushSymbols.clear();
    }

    /**
     * Plain subscribes always use bar mode off.
     */
    private synchronized static void subscribe(ArrayList<String> symbols) {
        subscribe(symbols, false);
    }

    /**
     * Puts entries stuck in SUBSCRIPTION_REQUESTED back to INIT so updatePushSymbols sends them
     * again; e.g. ABC in SUBSCRIPTION_REQUESTED becomes INIT, then is requested and sent once
     * more.
     */
    static synchronized void resubscribePushSymbols() {
        Collection<PushSymbol> psSymbols = pushSymbols.values();
        for (PushSymbol pushSymbol : psSymbols) {
            switch (pushSymbol.getState()) {
                case SUBSCRIPTION_REQUESTED:
                    pushSymbol.setState(PushSymbolState.INIT);
                    break;
                default:
                    break;
            }
        }

        updatePushSymbols();
    }

    /**
     * Sends the pending work in the table: INIT entries are marked SUBSCRIPTION_REQUESTED and
     * subscribed, and UNSUBSCRIPTION_REQUESTED entries are unsubscribed with their state left for
     * symbolUnsubscriptionRequested to advance.
     */
    private synchronized static void updatePushSymbols() {
        Vector<String> subscriptionList = new Vector<>();
        Vector<String> unsubscriptionList = new Vector<>();
        Collection<PushSymbol> pss = pushSymbols.values();
        for (PushSymbol pushSymbol : pss) {
            switch (pushSymbol.getState()) {
                case INIT:
                    pushSymbol.setState(PushSymbolState.SUBSCRIPTION_REQUESTED);
                    if (!subscriptionList.contains(pushSymbol.getSymbolId()))
                        subscriptionList.add(pushSymbol.getSymbolId());
                    break;
                case UNSUBSCRIPTION_REQUESTED:
                    if (!unsubscriptionList.contains(pushSymbol.getSymbolId()))
                        unsubscriptionList.add(pushSymbol.getSymbolId());
                    break;
                default:
                    break;
            }
        }

        try {

            // Unsubscriptions go out before subscriptions in the same batch.
            if (unsubscriptionList.size() > 0) {
                marketDataClient.unsubscribe(getUnsubscriptionArray(unsubscriptionList));
            }

            if (subscriptionList.size() > 0) {
                marketDataClient.subscribe(getSubscriptionArray(subscriptionList));
            }


        } catch (Exception e) {
            TTLog.e("Exception", "PushManagerService  updatePushSymbols " + e.toString());

        }

    }

    /**
     * Merges a symbol list into the table, so an entry returns to INIT only when its settings
     * change or its earlier unsubscribe already went out.
     */
    private synchronized static void initSubscribe(ArrayList<String> symbols, boolean barMode, Integer fidsMask) {

        if (symbols == null)
            return;

        if (symbols.size() == 0)
            return;

        for (String symbolId : symbols) {
            if (symbolId.length() == 0)
                continue;
            // Ids starting with "FU" are never tracked or subscribed.
            if (symbolId.startsWith("FU"))
                continue;
            // Existing entries are adjusted according to their current state; unknown ids get a
            // new PushSymbol with the given settings.
            if (pushSymbols.containsKey(symbolId)) {
                PushSymbol pushSymbol = pushSymbols.get(symbolId);
                switch (pushSymbol.getState()) {
                    case INIT:
                        if (pushSymbol.isBarMode() != barMode)
                            pushSymbol.setBarMode(barMode);
                        if (pushSymbol.getFidsMask() != fidsMask) {
                            pushSymbol.setFidsMask(fidsMask);
                        }
                        break;
                    // Already requested, sent or subscribed entries are reset to INIT only when
                    // bar mode or mask differs, so unchanged symbols are not resubscribed.
                    case SUBSCRIPTION_REQUESTED:
                        if (pushSymbol.isBarMode() != barMode || pushSymbol.getFidsMask() != fidsMask) {
                            pushSymbol.setBarMode(barMode);
                            pushSymbol.setFidsMask(fidsMask);
                            pushSymbol.setState(PushSymbolState.INIT);
                        }
                        break;
                    case SUBSCRIPTION_REQUEST_SENT:
                        if (pushSymbol.isBarMode() != barMode || pushSymbol.getFidsMask() != fidsMask) {
                            pushSymbol.setBarMode(barMode);
                            pushSymbol.setFidsMask(fidsMask);
                            pushSymbol.setState(PushSymbolState.INIT);
                        }
                        break;
                    case SUBSCRIBED:
                        if (pushSymbol.isBarMode() != barMode || pushSymbol.getFidsMask() != fidsMask) {
                            pushSymbol.setBarMode(barMode);
                            pushSymbol.setFidsMask(fidsMask);
                            pushSymbol.setState(PushSymbolState.INIT);
                        }
                        break;
                    // An unsubscribe that has not been sent yet is cancelled by marking the entry
                    // SUBSCRIBED again when settings match.
                    case UNSUBSCRIPTION_REQUESTED:
                        if (pushSymbol.isBarMode() != barMode || pushSymbol.getFidsMask() != fidsMask) {
                            pushSymbol.setBarMode(barMode);
                            pushSymbol.setFidsMask(fidsMask);
                            pushSymbol.setState(PushSymbolState.INIT);
                        } else {
                            pushSymbol.setState(PushSymbolState.SUBSCRIBED);
                        }
                        break;
                    // The unsubscribe is already out, so the entry always returns to INIT to be
                    // subscribed anew.
                    case UNSUBSCRIPTION_REQUEST_SENT:
                        if (pushSymbol.isBarMode() != barMode)
                            pushSymbol.setBarMode(barMode);
                        if (pushSymbol.getFidsMask() != fidsMask) {
                            pushSymbol.setFidsMask(fidsMask);
                        }
                        pushSymbol.setState(PushSymbolState.INIT);
                        break;
                }
            } else {
                pushSymbols.put(symbolId, new PushSymbol(symbolId, barMode, fidsMask));
            }
        }
    }

    private synchronized static void subscribe(ArrayList<String> symbols, boolean barMode) {

        if (symbols == null)
            return;

        if (symbols.size() == 0)
            return;


        // This path always records FIDs_MASK_STANDARD, whatever mask the consumer reports.
        initSubscribe(symbols, barMode, FIDs_MASK_STANDARD);


        updatePushSymbols();

    }

    /**
     * Built once, on the first start, from resource values and reused after that; stop does not
     * reset it.
     */
    private static ConnectionSettings connSettings = null;

    /**
     * Marks every entry UNSUBSCRIPTION_REQUEST_SENT whatever its state, so
     * unsubscribeAllSuccessful later removes them all; the client call happens only when a client
     * exists.
     */
    private synchronized static void unsubscribeAll() {
        Collection<PushSymbol> psSymbols = pushSymbols.values();
        for (PushSymbol pushSymbol : psSymbols) {
            if (pushSymbol.getState() != PushSymbolState.UNSUBSCRIPTION_REQUEST_SENT) {
                pushSymbol.setState(PushSymbolState.UNSUBSCRIPTION_REQUEST_SENT);
            }
        }
        if (marketDataClient != null)
            marketDataClient.unsubscribeAll();

    }

    /**
     * Unknown ids are ignored, and updatePushSymbols runs only if at least one known id was
     * marked.
     */
    private synchronized static void unsubscribe(ArrayList<String> symbols) {
        if (symbols == null)
            return;

        boolean hasUnsubscription = false;
        for (String symbol : symbols) {
            if (pushSymbols.containsKey(symbol)) {
                pushSymbols.get(symbol).setState(PushSymbolState.UNSUBSCRIPTION_REQUESTED);
                hasUnsubscription = true;
            }
        }

        if (hasUnsubscription)
            updatePushSymbols();
    }

    /**
     * Does nothing without a client; the table is emptied before disconnecting, and
     * marketDataClient stays set, so a later start takes the reuse branch.
     */
    private synchronized static void disconnect() {
        if (marketDataClient != null)
            try {
                clearSymbolsHash();
                marketDataClient.disconnect();
            } catch (Exception e) {
                TTLog.e("Exception", "PushManagerService  disconnect " + e.toString());
            }
    }

    /**
     * Builds topic paths; for example, id "ABC" becomes "/sollaro/symbols/ABC/".
     */
    private static Object[] getSubscriptionArray(Vector<String> subscription) {
        Object[] result = new Object[subscription.size()];
        int i = 0;
        for (String item : subscription) {
            result[i] = "/sollaro/symbols/" + item + "/";
            i++;
        }
        return result;
    }

    /**
     * Uses the same path format as getSubscriptionArray.
     */
    private static Object[] getUnsubscriptionArray(Vector<String> unsubscription) {
        Object[] result = new Object[unsubscription.size()];
        int i = 0;
        for (String item : unsubscription) {
            result[i] = "/sollaro/symbols/" + item + "/";
            i++;
        }
        return result;
    }

    /**
     * Null, empty or unknown ids are ignored; known ones advance to UNSUBSCRIPTION_REQUEST_SENT.
     */
    static void symbolUnsubscriptionRequested(String symbolId) {
        if (symbolId == null || symbolId.length() == 0)
            return;
        if (pushSymbols.containsKey(symbolId))
            pushSymbols.get(symbolId).setState(PushSymbolState.UNSUBSCRIPTION_REQUEST_SENT);

    }

    /**
     * Removes only entries still in UNSUBSCRIPTION_REQUEST_SENT; an entry that initSubscribe put
     * back to INIT in the meantime is kept.
     */
    static synchronized void symbolUnsubscribed(String symbolId) {
        if (symbolId == null || symbolId.length() == 0)
            return;

        if (pushSymbols.containsKey(symbolId)) {
            if (pushSymbols.get(symbolId).getState() == PushSymbolState.UNSUBSCRIPTION_REQUEST_SENT) {
                pushSymbols.remove(symbolId);
            }
        }
    }

    /**
     * Removes the entry whatever its state.
     */
    static void removeSymbol(String symbolID) {
        pushSymbols.remove(symbolID);

    }

    static void symbolSubscribed(String symbolId) {
        if (symbolId == null || symbolId.length() == 0)
            return;
        if (pushSymbols.containsKey(symbolId)) {
            pushSymbols.get(symbolId).setState(PushSymbolState.SUBSCRIBED);
        }

    }

    /**
     * Advances a known entry to SUBSCRIPTION_REQUEST_SENT and returns its bar mode; unknown, null
     * or empty ids return false.
     */
    static boolean symbolSubscriptionRequested(String symbolId) {
        if (symbolId == null || symbolId.length() == 0)
            return false;
        if (pushSymbols.containsKey(symbolId)) {
            PushSymbol pushSymbol = pushSymbols.get(symbolId);
            pushSymbol.setState(PushSymbolState.SUBSCRIPTION_REQUEST_SENT);
            return pushSymbol.isBarMode();
        } else {
            return false;
        }
    }

    /**
     * An id missing from the table counts as changed (true), while null or empty ids give false.
     */
    static boolean symbolsFidsChanged(String symbolId) {
        if (symbolId == null || symbolId.length() == 0)
            return false;

        if (!pushSymbols.containsKey(symbolId))
            return true;

        return pushSymbols.get(symbolId).isFidsChanged();
    }

    /**
     * Clears the changed flag so symbolsFidsChanged reports false until it is set again.
     */
    static void symbolsFidsChangeRequested(String symbolId) {
        if (symbolId == null || symbolId.length() == 0)
            return;
        if (pushSymbols.containsKey(symbolId)) {
            PushSymbol pushSymbol = pushSymbols.get(symbolId);
            pushSymbol.setFidsChanged(false);
        }
    }

    /**
     * Unknown, null or empty ids get the standard list; a tracked id with FIDs_MASK_MARKET_DEPTH
     * gets the market-depth list.
     */
    static String getSymbolsFids(Context context, String symbolId) {
        if (symbolId == null || symbolId.length() == 0)
            return decodeFIDsMask(context, FIDs_MASK_STANDARD);
        if (pushSymbols.containsKey(symbolId))
            return decodeFIDsMask(context, pushSymbols.get(symbolId).getFidsMask());
        else
            return decodeFIDsMask(context, FIDs_MASK_STANDARD);
    }

    /**
     * Ids are collected first and removed afterwards, because removing from a Hashtable while
     * iterating its values view throws ConcurrentModificationException.
     */
    static synchronized void unsubscribeAllSuccessful() {
        Vector<String> toRemove = new Vector<>();

        Collection<PushSymbol> pss = pushSymbols.values();
        for (PushSymbol pushSymbol : pss) {
            if (pushSymbol.getState() == PushSymbolState.UNSUBSCRIPTION_REQUEST_SENT) {
                toRemove.add(pushSymbol.getSymbolId());
            }
        }
        for (String s : toRemove) {
            pushSymbols.remove(s);
        }
    }

    static void clearSymbolsHash() {
        pushSymbols.clear();

    }

    /**
     * Lets bound clients reach this instance in order to call handle.
     */
    public class PushManagerServiceBinder extends Binder {
        public PushManagerService getService() {
            return PushManagerService.this;
        }
    }

    public enum PushActionType {START, SUBSCRIBE, UNSUBSCRIBE, UNSUBSCRIBE_ALL, UNSUBSCRIBE_ALL_AND_SUBSCRIBE, DISCONNECT}

    /**
     * handle sets both fields before execute; a null action means START.
     */
    private class HandlerAsyncTask extends AsyncTask<Void, Void, Integer> {
        protected IPushServiceConsumer consumer;
        protected PushActionType pushActionType;

        @Override
        protected Integer doInBackground(Void... voids) {
            if (pushActionType == null)
                pushActionType = PushActionType.START;
            // A supplied consumer becomes the remembered one; a missing one is replaced by it.
            if (consumer == null)
                consumer = lastIPushServiceConsumer;
            else
                lastIPushServiceConsumer = consumer;

            // A subscribe request with no client yet is turned into START, so the connection is
            // made first.
            if (marketDataClient == null && (pushActionType == PushActionType.SUBSCRIBE || pushActionType == PushActionType.UNSUBSCRIBE_ALL_AND_SUBSCRIBE)) {
                pushActionType = PushActionType.START;
            }

            if (marketDataClient != null)
                if (consumer != null)
                    marketDataClient.setPushMessageHandler(consumer.getHandler());

            try {
                switch (pushActionType) {
                    case DISCONNECT:
                        unsubscribeAll();
                        disconnect();
                        return 0;
                    case UNSUBSCRIBE_ALL:
                        unsubscribeAll();
                        return 0;
                    case UNSUBSCRIBE_ALL_AND_SUBSCRIBE:
                        // Runs when push is disabled or already started; when push is enabled but
                        // not started, break leaves the switch and falls through to the start path
                        // below.
                        if (!PushSettings.pushEnabled() || PushSettings.pushStarted()) {
                            unsubscribeAll();
                            subscribe(consumer.getSubscriptionList());
                        } else {
                            break;
                        }
                        return 0;
                    case UNSUBSCRIBE:
                        unsubscribe(consumer.getSubscriptionList());
                        return 0;
                    case SUBSCRIBE:
                        if (!PushSettings.pushEnabled() || PushSettings.pushStarted()) {
                            subscribe(consumer.getSubscriptionList());
                        } else {
                            break;
                        }
                        return 0;
                }

            } catch (Exception e) {
                TTLog.e("Exception", this.getClass().getName() + " doInBackground 1 " + e.toString());
                return -1;
            }


            // Result codes: -1 offline or failed, -2 push mode DISABLE, -3 WiFi-only mode without
            // WiFi.
            if (!MainConnectionManager.isOnline(getApplicationContext()))
                return -1;

            if (PushSettings.getCurrentPushMode(getApplicationContext()) == PushSettings.PushMode.DISABLE)
                return -2;

            // Connection type 1 is WiFi
            if (PushSettings.getCurrentPushMode(getApplicationContext()) == PushSettings.PushMode.ONLYWIFI && MainConnectionManager.getConnectionType(getApplicationContext()) != 1) {
                return -3;
            }

            // Wait for a running stop to release the semaphore
            if (PushStoppingService.isStopping) {
                synchronized (PushSettings.pushSemaphore) {

                }
            }

            // Ends when start succeeds, when push reports started, or when a stop is running and
            // this task was cancelled.
            while (true) {
                if (PushStoppingService.isStopping && isCancelled())
                    break;
                try {
                    Handler handler = null;
                    ArrayList<String> symbols = null;
                    boolean barMode = false;
                    // Without a consumer, the mask stays standard and the last-used values are
                    // reused.
                    int fidMask = FIDs_MASK_STANDARD;

                    if (consumer == null) {
                        handler = lastUsedHandler;
                        symbols = lastUsedSymbols;
                        barMode = lastUsedBarMode;
                    } else {
                        handler = consumer.getHandler();
                        symbols = consumer.getSubscriptionList();
                        // A consumer with an empty list ends the task with -1 and no connection.
                        if (symbols.size() == 0)
                            return -1;
                        barMode = consumer.getBarMode();
                        fidMask = consumer.getFidMask();
                    }


                    // cancel(true) from handle interrupts the sleep, and the resulting
                    // InterruptedException ends the task with -1.
                    if (start(getApplicationContext(), handler, symbols, barMode, fidMask)) {
                        break;
                    } else {
                        //try again after 10s
                        Thread.sleep(10000);
                    }

                } catch (Exception e) {
                    TTLog.e("Exception", this.getClass().getName() + "  doInBackground 2 " + e.toString());
                    return -1;
                }
                if (PushSettings.pushStarted())
                    break;

            }

            return 0;
        }
    }
}
