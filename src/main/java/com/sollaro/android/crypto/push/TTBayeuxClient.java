package com.sollaro.android.crypto.push;

import com.sollaro.android.crypto.util.TTLog;

import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;

import org.cometd.Bayeux;
import org.cometd.Message;
import org.mortbay.cometd.client.BayeuxClient;
import org.mortbay.jetty.client.Address;
import org.mortbay.jetty.client.HttpClient;

/**
 * Bayeux client of the push server (long polling over the Jetty client). It keeps the connection
 * state that MarketDataClient reads, sends several channels in one /meta/subscribe or
 * /meta/unsubscribe message ("subscription" is then an array, as the replies are), and stops
 * after too many failed reconnects.
 */
public class TTBayeuxClient extends BayeuxClient {

    /**
     * Set by MarketDataClient through setConnected() / setDisconnected() / setReconnecting().
     */
    public volatile boolean connected = false;

    private int backoffMaxRetries = 20;

    private int reconnectingTreshold = 10;

    /**
     * This client only knows long polling, so the flag is kept but changes nothing.
     */
    private boolean preferStreaming = false;

    private int failedReconnects = 0;

    private boolean givingUp = false;

    /**
     * Channel lists waiting to be sent. The message goes out with a key as its subscription, and
     * extendOut puts the list in its place before the extensions see the message.
     */
    private final Map<String, Object[]> pendingChannelLists = new Hashtable<String, Object[]>();

    private int pendingKey = 0;

    public TTBayeuxClient(final HttpClient httpClient, final Address address, final String uri, final Timer timer) {
        super(httpClient, address, uri, timer);
    }

    public void setConnected() {
        connected = true;
    }

    public void setDisconnected() {
        connected = false;
    }

    public void setReconnecting() {
        connected = false;
    }

    /**
     * Number of failed connects or handshakes in a row after which the client stops.
     */
    @Override
    public void setBackoffMaxRetries(final int backoffMaxRetries) {
        this.backoffMaxRetries = backoffMaxRetries;
    }

    /**
     * Number of failed connects or handshakes in a row after which the client counts as
     * reconnecting (not connected).
     */
    public void setReconnectingTreshold(final int reconnectingTreshold) {
        this.reconnectingTreshold = reconnectingTreshold;
    }

    public void setPreferStreaming(final boolean preferStreaming) {
        this.preferStreaming = preferStreaming;
    }

    /**
     * One /meta/subscribe message for all the channels.
     */
    public void subscribe(final Object[] channels) {
        super.subscribe(pendingChannelList(channels));
    }

    /**
     * One /meta/unsubscribe message for all the channels.
     */
    public void unsubscribe(final Object[] channels) {
        super.unsubscribe(pendingChannelList(channels));
    }

    /**
     * /meta/unsubscribe with the subscription ["all"].
     */
    public void unsubscribeAll() {
        super.unsubscribe(pendingChannelList(new Object[]{"all"}));
    }

    /**
     * Stops the client; stopping sends /meta/disconnect. Never throws, so the caller can go on
     * stopping the HTTP client.
     */
    public void stopClient() {
        try {
            stop();
        } catch (final Exception e) {
            TTLog.e("Exception", "TTBayeuxClient stopClient " + e.toString());
        }
    }

    private synchronized String pendingChannelList(final Object[] channels) {
        final String key = "#channels" + (pendingKey++);
        pendingChannelLists.put(key, channels);
        return key;
    }

    @Override
    protected void doStart() throws Exception {
        failedReconnects = 0;
        super.doStart();
    }

    /**
     * When giving up the server is unreachable, so the /meta/disconnect of BayeuxClient's stop is
     * left out: it would stay pending and make the next start() disconnect at once.
     */
    @Override
    protected void doStop() throws Exception {
        if (!givingUp) {
            super.doStop();
        }
    }

    @Override
    protected void extendOut(final Message message) {
        final Object subscription = message.get(Bayeux.SUBSCRIPTION_FIELD);
        if (subscription instanceof String) {
            final Object[] channels = pendingChannelLists.remove(subscription);
            if (channels != null) {
                message.put(Bayeux.SUBSCRIPTION_FIELD, channels);
            }
        }
        super.extendOut(message);
    }

    @Override
    protected void metaHandshake(final boolean success, final boolean reconnect, final Message message) {
        super.metaHandshake(success, reconnect, message);
        checkReconnect(success);
    }

    @Override
    protected void metaConnect(final boolean success, final Message message) {
        super.metaConnect(success, message);
        checkReconnect(success);
    }

    private void checkReconnect(final boolean success) {
        if (success) {
            failedReconnects = 0;
            return;
        }
        failedReconnects++;
        if (failedReconnects >= reconnectingTreshold) {
            setReconnecting();
        }
        if (failedReconnects >= backoffMaxRetries) {
            TTLog.w("TTBayeuxClient", "giving up after " + failedReconnects + " failed reconnects");
            givingUp = true;
            stopClient();
            givingUp = false;
            setDisconnected();
        }
    }
}
