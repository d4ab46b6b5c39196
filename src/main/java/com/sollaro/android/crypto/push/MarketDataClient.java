/*
 * Receives market data over a CometD Bayeux connection carried by a Jetty HTTP client and hands
 * each data push to an Android Handler as a Bundle. start() builds the thread pool, HTTP client
 * and Bayeux client on first use and starts them. DataListener converts delivered data maps, while
 * MessageObserver follows meta traffic to keep the connected flag and PushManagerService's symbol
 * bookkeeping in step, and adds the handshake and subscribe ext maps. stop() asks the service to
 * unsubscribe everything and then blocks on a shared monitor that the observer notifies as meta
 * messages pass, so it depends on meta traffic arriving.
 */
package com.sollaro.android.crypto.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.sollaro.android.crypto.util.MainConnectionManager;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.Vector;

import org.cometd.Client;
import org.cometd.Extension;
import org.cometd.MessageListener;
import org.mortbay.jetty.client.Address;
import org.mortbay.jetty.client.HttpClient;
import org.mortbay.thread.QueuedThreadPool;

@SuppressWarnings("rawtypes")
public class MarketDataClient {

    String TAG = MarketDataClient.class.getSimpleName();

    /**
     * Used both as the key looked for in incoming push maps and as the boolean key written into
     * the outgoing Bundle.
     */
    public static String SYMBOL_SNAPSHOT = "symbolSnapshot";

    private Object[] subscriptionArray;

    /**
     * When a push map's "code" entry equals this value, checkPushTerminatedRTData resets real-time
     * data through MainConnectionManager.
     */
    public static long CLIENT_WAS_REMOVED_FROM_SERVER = 111;

    /**
     * Sent as SymbolFIDs only when a handshake is built in sendMeta, so a new value from
     * setPushFidsList takes effect at the next handshake.
     */
    private String FIDsList;

    /**
     * Receives one Message per data push; when null, pushes are still converted and then dropped.
     */
    private Handler pushMessageHandler;

    /**
     * This field, httpClient and bayeuxClient are built only on the first start() and reused
     * afterwards, so proxy, host, port and URI are read from connSettings only once.
     */
    private QueuedThreadPool threadPool;

    private HttpClient httpClient;

    private TTBayeuxClient bayeuxClient;

    /**
     * Created together with bayeuxClient and cancelled only by forceStop.
     */
    private Timer timer;

    public static String CODE_KEY = "code";

    private final Context mActivity;

    /**
     * stop() waits on this object; sendMeta notifies it on every outgoing meta message, and
     * rcvMeta notifies it on incoming meta messages whose handling ends without an exception.
     */
    private final Object monitor = new Object();

    static int uid;
    /**
     * Each instance takes the next value of the static counter, so ids start at 0 in each process.
     */
    int id;

    private final ConnectionSettings connSettings;

    /**
     * Only stores its arguments; nothing connects until start() is called.
     */
    public MarketDataClient(final Context mActivity, final ConnectionSettings connSettings,
            final Handler pushMessageHandler, final String FIDsList) {
        this.id = uid++;
        this.connSettings = connSettings;
        setPushMessageHandler(pushMessageHandler);
        this.FIDsList = FIDsList;
        this.mActivity = mActivity;
    }

    public boolean isConnected() {
        // False before the first start(); the flag is set on a successful handshake or first data
        // delivery and cleared on disconnect, stop or a successful /meta/disconnect reply.
        return bayeuxClient != null && bayeuxClient.connected;
    }

    /**
     * Safe to call again, as checkAdvice does for a re-handshake: existing objects are reused and
     * only their start methods run again.
     */
    public void start() throws Exception {
        if (threadPool == null) {
            threadPool = new QueuedThreadPool();
            threadPool.setDaemon(true);
            threadPool.setName(this.getClass().getSimpleName());
            threadPool.setMaxStopTimeMs(1000);
        }
        threadPool.start();
        if (httpClient == null) {
            httpClient = new HttpClient();
            httpClient.setConnectorType(0);
            httpClient.setMaxConnectionsPerAddress(4);
            httpClient.setThreadPool(threadPool);
            httpClient.setUseDirectBuffers(true);
            httpClient.setRequestBufferSize(10000);
            // 6 * 60 * 1000 = 360000 ms, a six-minute request timeout.
            httpClient.setTimeout(6 * 60 * 1000);
            // A proxy is set only for a non-null, non-empty host; otherwise connections are
            // direct.
            if (connSettings.getProxyHost() != null && !connSettings.getProxyHost().isEmpty()) {
                httpClient.setProxy(new org.mortbay.jetty.client.Address(connSettings.getProxyHost(), connSettings
                        .getProxyPort()));
            }
        }
        httpClient.start();
        if (bayeuxClient == null) {
            timer = new Timer();
            bayeuxClient = new TTBayeuxClient(httpClient, new org.mortbay.jetty.client.Address(connSettings.getHost(),
                    connSettings.getPort()), connSettings.getUri(), timer);
            bayeuxClient.addListener(new DataListener());
            bayeuxClient.setBackoffMaxRetries(20);
            bayeuxClient.setReconnectingTreshold(10);
            bayeuxClient.addExtension(new MessageObserver());
            bayeuxClient.setPreferStreaming(connSettings.isPreferStreaming());
        }
        bayeuxClient.start();
    }

    /**
     * Does nothing unless connected. The instance lock stays held through both waits, which have
     * no timeout, so the synchronized methods, including onMessageReceived for incoming data,
     * block until stop returns.
     */
    public synchronized void stop() throws Exception {

        if (isConnected()) {
            try {
                final Intent getPushSymbolsIntent = new Intent(mActivity, PushManagerService.class);
                getPushSymbolsIntent.putExtra("type",
                        PushManagerService.PushActionType.UNSUBSCRIBE_ALL.ordinal());
                mActivity.startService(getPushSymbolsIntent);
            } catch (final Exception e) {
                // A failure to reach the service is only logged and shutdown carries on.
                TTLog.e("Exception", "MarketDataClient  stop 1 " + e.toString());
            }
            synchronized (monitor) {
                try {
                    // Returns once the observer sees the next meta message, such as the
                    // unsubscribe traffic the service triggers.
                    monitor.wait();
                } catch (final Exception e) {
                    TTLog.e("Exception", "MarketDataClient  stop 2 " + e.toString());
                }
            }
            // Waits again for the meta traffic this stop produces before the connection and its
            // resources are released.
            bayeuxClient.stopClient();
            synchronized (monitor) {
                try {
                    monitor.wait();
                } catch (final Exception e) {
                    TTLog.e("Exception", "MarketDataClient  stop 3 " + e.toString());
                }
            }
            bayeuxClient.setDisconnected();
            httpClient.stop();
            threadPool.stop();
        }
    }

    /**
     * Unlike stop(), it neither waits for the server nor stops the HTTP client and thread pool.
     */
    public synchronized void disconnect() throws Exception {
        if (!isConnected()) {
            return;
        }
        bayeuxClient.disconnect();
        // Cleared at once, so isConnected() is false even before the server answers the
        // disconnect.
        bayeuxClient.setDisconnected();
    }

    /**
     * Message arrived
     */
    private synchronized void onMessageReceived(final Client fromClient, final Map<String, Object> push) {
        // Depth arrays become a Vector of maps, other non-null values are stored as strings, and
        // null values are dropped; for example {"last": 1.5, "marketDepthBid": [m1, m2]} yields
        // "last" = "1.5" and a two-map Vector under "marketDepthBid".
        final Bundle msgData = new Bundle();
        Set<Map.Entry<String, Object>> entrySet = push.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            if (entry.getKey().equals("marketDepthAsk")
                    || entry.getKey().equals("marketDepthBid")) {
                // Assumes the depth value is an Object[] of maps; any other type throws out of
                // deliver().
                Object[] value = (Object[]) entry.getValue();
                final Vector<Map> depth = new Vector<Map>();
                final String key = entry.getKey();
                for (Object data : value) {
                    depth.add((Map) data);
                }
                msgData.putSerializable(key, depth);
            } else {
                if (entry.getValue() != null) {
                    msgData.putString(entry.getKey(), entry.getValue().toString());
                }
            }
        }

        // The boolean is put after the copy, so it replaces any string already stored under the
        // snapshot key.
        final boolean isSnapshot = isSnapshot(push);
        // Called only for its side effect; the result is ignored.
        checkPushTerminatedRTData(push);
        msgData.putBoolean(SYMBOL_SNAPSHOT, isSnapshot);
        final Message pushMsg = new Message();
        pushMsg.setData(msgData);
        if (pushMessageHandler != null) {
            pushMessageHandler.sendMessage(pushMsg);
        }
    }

    /**
     * If snapshot is in the push data map
     */
    private boolean isSnapshot(final Map<String, Object> data) {
        // Returns true whenever the key is present, even if its value is null or false.
        Set<Map.Entry<String, Object>> entrySet = data.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            if (entry.getKey().equals(SYMBOL_SNAPSHOT)) {
                // external symbol snapshot!
                return true;
            }
        }
        return false;
    }

    /**
     * A non-Long "code" value, such as an Integer, throws a ClassCastException that is logged, and
     * the method returns false.
     */
    private boolean checkPushTerminatedRTData(final Map<String, Object> data) {
        boolean value = false;
        try {
            Set<Map.Entry<String, Object>> entrySet = data.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                String key = entry.getKey();
                Object objectValue = entry.getValue();
                if (key.equals(CODE_KEY)) {
                    long codeValue = ((Long) objectValue).longValue();
                    if (codeValue == CLIENT_WAS_REMOVED_FROM_SERVER) {
                        MainConnectionManager.setRealTimeData(0);
                        return true;
                    }
                }
            }
            return value;
        } catch (final Exception e) {
            TTLog.e("Exception", this.getClass().getSimpleName() + " isPushTerminatedRTData " + e.toString());
            return value;
        }
    }

    // subscribe function
    public synchronized boolean subscribe(final Object[] subscription) {
        // Stored before the connection check, so it is kept even when false is returned.
        subscriptionArray = subscription;
        if (!isConnected()) {
            return false;
        }
        // Batching sends the subscription as one request, and sendMeta then sees all its channels
        // in one message.
        bayeuxClient.startBatch();
        bayeuxClient.subscribe(subscription);
        bayeuxClient.endBatch();
        return true;
    }

    // unsubscribe function
    public synchronized boolean unsubscribe(final Object[] unsubscription) throws Exception {
        // Returns false and sends nothing when not connected.
        if (!isConnected()) {
            return false;
        }
        bayeuxClient.startBatch();
        bayeuxClient.unsubscribe(unsubscription);
        bayeuxClient
                .endBatch();
        return true;
    }

    public synchronized void unsubscribeAll() {
        // Quietly does nothing while disconnected.
        if (!isConnected()) {
            return;
        }
        bayeuxClient.startBatch();
        bayeuxClient.unsubscribeAll();
        bayeuxClient
                .endBatch();
    }

    /**
     * Skips the connection check and both waits; it throws a NullPointerException if start() has
     * never run, since all four fields are still null.
     */
    public synchronized void forceStop() throws Exception {
        bayeuxClient.stopClient();
        bayeuxClient.setDisconnected();
        timer.cancel();
        httpClient.stop();
        threadPool.stop();
    }

    /**
     * Handles every delivered message: service padding and heartbeats are dropped, disconnects set
     * a flag, and map data goes to onMessageReceived.
     */
    private class DataListener implements MessageListener {

        /**
         * Never reset, so after a disconnect this listener no longer marks the client connected.
         */
        private boolean receivedDisconnect = false;

        @SuppressWarnings("unchecked")
        public void deliver(final Client from, final Client to, final org.cometd.Message m) {
            if (m.getChannel().equals(IChannels.PADDING)) {
                return;
            }
            if (m.getChannel().equals(IChannels.HEARTBEAT)) {
                return;
            }
            // A meta disconnect hides the push icon and is not forwarded.
            if (m.getChannel().equals("/meta/disconnect")) {
                receivedDisconnect = true;
                PushSettings.showPushIcon = false;
                return;
            }
            // Unlike /meta/disconnect, this falls through, so its data map is still forwarded.
            if (m.getChannel().equals(IChannels.DISCONNECT)) {
                receivedDisconnect = true;
            }
            // The first data message while not flagged connected marks the client connected and
            // wakes any thread waiting on this listener, not on monitor.
            if (!isConnected() && !receivedDisconnect) {
                bayeuxClient.setConnected();
                PushSettings.setPushStarted(true);
                synchronized (DataListener.this) {
                    DataListener.this.notify();
                }
            }
            final Object data = m.getData();
            // instanceof is already false for null, so non-map data and null are both ignored.
            if (data != null && data instanceof Map) {
                onMessageReceived(from, (Map<String, Object>) data);
            }
        }
    }


    /*
     * CHANNEL OBSERVER
     */
    private class MessageObserver implements Extension {

        /**
         * Non-meta messages pass through unchanged; only meta traffic is observed.
         */
        public org.cometd.Message rcv(Client from, org.cometd.Message message) {
            return message;
        }

        /**
         * all meta messages
         */
        public org.cometd.Message rcvMeta(Client from, org.cometd.Message message) {
            try {
                // Checked on every incoming meta message, so a kill request takes effect on the
                // next one.
                if (PushSettings.pushKillRequested) {
                    PushSettings.stopPush(MarketDataClient.this.mActivity);
                }
                if (message.getChannel().equals("/meta/handshake")) {
                    final Boolean b = (Boolean) message.get("successful");
                    if (b != null && b.booleanValue()) {
                        bayeuxClient.setConnected();
                    }
                } else if (message.getChannel().equals("/meta/connect")) {
                    Boolean b = (Boolean) message.get("successful");
                    // With no tracked symbols a successful connect changes nothing here, so the
                    // push icon and started flag stay as they were.
                    if (b != null && b.booleanValue() && PushManagerService.pushSymbols.size() > 0) {
                        PushManagerService.resubscribePushSymbols();
                        if (PushManagerService.lastUsedHandler != null) {
                            PushManagerService.lastUsedHandler.sendEmptyMessage(-2);
                        }
                        PushSettings.showPushIcon = true;
                        PushSettings.setPushStarted(true);
                    }
                } else if (message.getChannel().equals("/meta/subscribe")) {
                    // Each channel's symbol id is marked subscribed on success and removed from
                    // tracking on failure; a channel with fewer than four path parts throws, and
                    // the exception skips the notify below.
                    Object[] data = (Object[]) message.get("subscription");
                    if (data != null) {
                        for (Object item : data) {
                            {
                                String subscr = (String) item;
                                final String symbolId = getSymbolIdFromSubscriptionChannel(subscr);
                                Boolean b = (Boolean) message.get("successful");
                                if (b != null && b.booleanValue()) {
                                    PushManagerService.symbolSubscribed(symbolId);
                                } else {
                                    PushManagerService.removeSymbol(symbolId);
                                }
                            }

                        }

                    }
                } else if (message.getChannel().equals("/meta/unsubscribe")) {
                    if (message.get("subscription") != null) {
                        Object[] data = (Object[]) message.get("subscription");
                        // A first entry of "all" means unsubscribeAll was acknowledged; otherwise
                        // every channel is marked unsubscribed whatever its successful flag says,
                        // and an empty array throws and is logged.
                        if (data[0].equals("all")) {
                            PushManagerService.unsubscribeAllSuccessful();
                        } else {
                            for (Object item : data) {
                                final String strItem = (String) item;
                                PushManagerService.symbolUnsubscribed(getSymbolIdFromSubscriptionChannel(strItem));
                                Boolean b = (Boolean) message.get("successful");
                                if (b != null) {
                                    b.booleanValue();
                                }
                            }

                        }
                    }
                } else if (message.getChannel().equals("/meta/disconnect")) {
                    Boolean b = (Boolean) message.get("successful");
                    // Symbols and state are cleared only when the server reports success.
                    if (b != null && b.booleanValue()) {
                        PushManagerService.clearSymbolsHash();
                        bayeuxClient.setDisconnected();
                        PushSettings.setPushStarted(false);
                    }
                }
                // Runs for each incoming meta message and may call start() again.
                checkAdvice(message);
                // wake up a thread blocked in stop()
                synchronized (monitor) {
                    monitor.notifyAll();
                }
            } catch (Exception e) {
                // An exception anywhere above also skips the monitor notification, so stop() keeps
                // waiting for a later meta message.
                TTLog.e("Exception", this.getClass().getName() + " rcvMeta  " + e.toString());
            }
            return message;
        }

        public org.cometd.Message send(Client from, org.cometd.Message message) {
            return message;
        }

        @SuppressWarnings("unchecked")
        public org.cometd.Message sendMeta(Client from, org.cometd.Message message) {
            try {
                // Every handshake, including a re-handshake, puts the client in the reconnecting
                // state and sends the time format, FID list, auth token, device time zone and
                // snapshot request under "sollaro".
                if (message.getChannel().equals("/meta/handshake")) {
                    bayeuxClient.setReconnecting();
                    // The whole ext entry is replaced, so extensions set earlier on the handshake
                    // message are lost.
                    Map auth = new java.util.HashMap();
                    Map<String, Object> upMapSettings = new java.util.HashMap<String, Object>();
                    upMapSettings.put(ISubscriptionFields.DATE_TIME_FORMAT, ISubscriptionFields.DATE_TIME_FORMAT_LONG);
                    upMapSettings.put(IHandshakeFields.SYMBOL_FIDS, FIDsList);
                    upMapSettings.put(IHandshakeFields.AUTH_TOKEN, PushSettings.pushAuthToken);
                    // The device's time zone ID, for example "Europe/Berlin".
                    upMapSettings.put(IHandshakeFields.TIME_ZONE, Calendar.getInstance().getTimeZone().getID());
                    upMapSettings.put("SymbolSnapshot", true);
                    auth.put("sollaro", upMapSettings);
                    message.put("ext", auth);
                } else if (message.getChannel().equals("/meta/connect")) {

                } else if (message.getChannel().equals("/meta/subscribe")) {
                    // Each channel that needs settings puts a new ext map, so in a multi-channel
                    // subscribe the last such channel decides the ext sent for the whole message.
                    Object[] data = (Object[]) message.get("subscription");
                    for (Object item : data) {
                        {
                            {
                                String subscr = (String) item;
                                final String symbolId = getSymbolIdFromSubscriptionChannel(subscr);
                                // Its boolean result decides whether bar mode is requested for
                                // this channel.
                                final boolean barRequested = PushManagerService.symbolSubscriptionRequested(symbolId);
                                if (barRequested) {
                                    // request bar mode for this subscription
                                    final Map<String, Object> upMapSettings = new java.util.HashMap<String, Object>();
                                    upMapSettings.put(ISubscriptionFields.PUSH_TYPE, ISubscriptionFields.PUSH_TYPE_BAR);
                                    final Map auth = new java.util.HashMap();
                                    auth.put("sollaro", upMapSettings);
                                    message.put("ext", auth);
                                }
                                // send the symbol specific fid list if it has changed
                                if (PushManagerService.symbolsFidsChanged(symbolId)) {
                                    // mark as requested
                                    PushManagerService.symbolsFidsChangeRequested(symbolId);
                                    final Map<String, Object> upMapSettings = new java.util.HashMap<String, Object>();
                                    // Bar mode is added again because this new map replaces the
                                    // one put just above.
                                    if (barRequested) {
                                        upMapSettings.put(ISubscriptionFields.PUSH_TYPE, ISubscriptionFields.PUSH_TYPE_BAR);
                                    }
                                    upMapSettings.put(ISubscriptionFields.FIDS,
                                            PushManagerService.getSymbolsFids(mActivity, symbolId));
                                    final Map auth = new java.util.HashMap();
                                    auth.put("sollaro", upMapSettings);
                                    message.put("ext", auth);
                                }
                            }
                        }
                    }
                } else if (message.getChannel().equals("/meta/unsubscribe")) {
                    if (message.get("subscription") != null) {
                        Object[] data = (Object[]) message.get("subscription");
                        for (Object item : data) {
                            {
                                {
                                    String subscr = (String) item;
                                    final String symbolId = getSymbolIdFromSubscriptionChannel(subscr);
                                    // Unsubscriptions only update bookkeeping; no ext settings are
                                    // attached.
                                    PushManagerService.symbolUnsubscriptionRequested(symbolId);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                TTLog.e("Exception", "MarketDataClient  sendMeta  " + e.toString());
            }
            // Outside the try, so every outgoing meta message wakes stop(), even after an error.
            synchronized (monitor) {
                monitor.notifyAll();
            }
            return message;
        }
    }

    public void setPushMessageHandler(final Handler pushMessageHandler) {
        this.pushMessageHandler = pushMessageHandler;
    }

    public void setPushFidsList(final String FIDsList) {
        this.FIDsList = FIDsList;
    }

    /**
     * The channel needs at least four slash-separated parts. "/sollaro/symbols/123" splits to
     * ["", "sollaro", "symbols", "123"], giving "123". If index 3 is not an integer, index 2 is
     * returned instead.
     */
    private String getSymbolIdFromSubscriptionChannel(final String channelItem) {
        // Trimmed first, so surrounding spaces don't shift the parts; fewer than four parts throws
        // ArrayIndexOutOfBoundsException, which the observer's try blocks catch. For
        // "/x/news/sources" index 3 is not an integer, so "news" is returned.
        final String[] arr = channelItem.trim().split("/");
        String idString = arr[3];
        if (!Util.isStringInteger(idString)) {
            // news case
            idString = arr[2];
        }
        return idString;
    }

    /**
     * Only a "reconnect" advice of "handshake" acts: it fetches a fresh auth token and calls
     * start() again. A missing "reconnect" entry or an advice map that is not a HashMap throws and
     * is only logged.
     */
    private void checkAdvice(final org.cometd.Message message) {
        try {
            if (message.get("advice") == null) {
                return;
            }
            HashMap adviceMap = (HashMap) message.get("advice");
            if (adviceMap == null) {
                return;
            }
            Object reconnMessage = adviceMap.get("reconnect");
            if (reconnMessage.equals("handshake")) {
                PushSettings.retrievePushAuthenticationToken(mActivity);
                start();
            }
        } catch (final Exception e) {
            TTLog.e("Exception", "Exception MarketDataClient checkAdvice " + e.toString());
        }
    }
}
