// Stand-in for the app's push server: a real Bayeux server (Jetty 6 cometd) on 127.0.0.1:8090 at /cometd that
// accepts the handshakes carrying a push token issued by the server stand-in and pushes quotes of the subscribed
// pairs, computed from the server stand-in's market model: a snapshot on subscribe, then an update every second.
package stubs.push;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cometd.Client;
import org.cometd.ClientBayeuxListener;
import org.cometd.Message;
import org.mortbay.cometd.AbstractBayeux;
import org.mortbay.cometd.ClientImpl;
import org.mortbay.cometd.MessageImpl;
import org.mortbay.cometd.Transport;
import org.mortbay.cometd.continuation.ContinuationBayeux;
import org.mortbay.cometd.continuation.ContinuationCometdServlet;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

import stubs.server.Market;
import stubs.server.StubServer;

public final class PushServer {

    /** The app's push_server, push_server_port and push_server_uri. */
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8090;
    public static final String PATH = "/cometd";
    public static final long UPDATE_MILLIS = 1000;
    /** Where the app's string resources push_fids and push_fids_market_depth are read from. */
    static final String VALUES_DIR = "src/main/res/values";
    static final Pattern SYMBOL_CHANNEL = Pattern.compile("/sollaro/symbols/(\\d+)/?");

    private static Server server;
    private static Timer timer;
    private static volatile StubBayeux bayeux;
    private static Set<String> marketDepthFids;

    private PushServer() {
    }

    /** Starts the push server; does nothing if it runs already. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        Server s = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost(HOST);
        connector.setPort(PORT);
        s.addConnector(connector);
        Context context = new Context(s, "/", Context.NO_SESSIONS);
        ServletHolder holder = new ServletHolder(new Servlet());
        holder.setInitOrder(1);
        holder.setInitParameter("timeout", "20000");
        context.addServlet(holder, PATH + "/*");
        try {
            s.start();
        } catch (Exception e) {
            s.stop();
            throw e;
        }
        server = s;
        timer = new Timer("push-stand-in-updates", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                StubBayeux b = bayeux;
                if (b != null) {
                    b.update();
                }
            }
        }, UPDATE_MILLIS, UPDATE_MILLIS);
    }

    /** Stops the push server; does nothing if it does not run. */
    public static synchronized void stop() throws Exception {
        if (server == null) {
            return;
        }
        timer.cancel();
        timer = null;
        try {
            server.stop();
        } finally {
            server = null;
            bayeux = null;
        }
    }

    /** Starts the server stand-in and this push stand-in, and runs until killed. */
    public static void main(String[] args) throws Exception {
        StubServer.start();
        start();
        System.out.println("Push stand-in on http://" + HOST + ":" + PORT + PATH);
        server.join();
    }

    static final class Servlet extends ContinuationCometdServlet {
        @Override
        protected AbstractBayeux newBayeux() {
            StubBayeux b = new StubBayeux();
            bayeux = b;
            return b;
        }
    }

    /** One handshaken client: what it asked for in the handshake and the channels it subscribed. */
    static final class Session {
        final ClientImpl client;
        final String fids;
        final boolean snapshot;
        final DateTimeFormatter dateTime;
        /** Channel to "with market depth". */
        final Map<String, Boolean> channels = new LinkedHashMap<>();

        Session(ClientImpl client, Map<?, ?> sollaro) {
            this.client = client;
            this.fids = String.valueOf(sollaro.get("SymbolFIDs"));
            this.snapshot = Boolean.TRUE.equals(sollaro.get("SymbolSnapshot"));
            Object zone = sollaro.get("TimeZone");
            this.dateTime = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss", Locale.US)
                    .withZone(TimeZone.getTimeZone(zone == null ? "GMT" : zone.toString()).toZoneId());
        }
    }

    static final class StubBayeux extends ContinuationBayeux implements ClientBayeuxListener {

        /** The handshake being handled on this thread, read when the library adds its client. */
        private final ThreadLocal<Map<?, ?>> handshake = new ThreadLocal<>();
        private final Map<String, Session> sessions = new ConcurrentHashMap<>();

        StubBayeux() {
            addListener(this);
        }

        @Override
        public String handle(ClientImpl client, Transport transport, Message message) throws IOException {
            String channel = message.getChannel();
            if (META_HANDSHAKE.equals(channel)) {
                Map<?, ?> sollaro = sollaro(message);
                Object token = sollaro == null ? null : sollaro.get("AuthToken");
                if (token == null || StubServer.STATE.checkPushToken(token.toString()) == null) {
                    MessageImpl reply = reply(message);
                    reply.put(SUCCESSFUL_FIELD, Boolean.FALSE);
                    reply.put(ERROR_FIELD, "403::Unknown AuthToken");
                    reply.put(ADVICE_FIELD, handshakeAdvice());
                    transport.send(reply);
                    return channel;
                }
                handshake.set(sollaro);
                try {
                    return super.handle(client, transport, message);
                } finally {
                    handshake.remove();
                }
            }
            if (META_SUBSCRIBE.equals(channel) || META_UNSUBSCRIBE.equals(channel)) {
                subscription(client, transport, message);
                return channel;
            }
            return super.handle(client, transport, message);
        }

        /**
         * /meta/subscribe and /meta/unsubscribe with one channel or an array of them (["all"] = every channel).
         * The reply carries the same channels as an array.
         */
        private void subscription(ClientImpl client, Transport transport, Message message) throws IOException {
            Object subscription = message.get(SUBSCRIPTION_FIELD);
            Object[] channels = subscription instanceof Object[] ? (Object[]) subscription : new Object[]{subscription};
            Session session = client == null ? null : sessions.get(client.getId());
            MessageImpl reply = reply(message);
            reply.put(SUBSCRIPTION_FIELD, channels);
            if (session == null || !hasClient(client.getId())) {
                reply.put(SUCCESSFUL_FIELD, Boolean.FALSE);
                reply.put(ERROR_FIELD, "402::Unknown client");
                reply.put(ADVICE_FIELD, handshakeAdvice());
                transport.send(reply);
                return;
            }
            boolean ok = true;
            boolean depth = false;
            List<String> added = new ArrayList<>();
            synchronized (session) {
                if (META_SUBSCRIBE.equals(message.getChannel())) {
                    Map<?, ?> sollaro = sollaro(message);
                    Object fids = sollaro == null ? null : sollaro.get("FIDs");
                    depth = asksForMarketDepth(fids == null ? session.fids : fids.toString());
                    for (Object c : channels) {
                        if (c instanceof String && SYMBOL_CHANNEL.matcher((String) c).matches()) {
                            session.channels.put((String) c, depth);
                            added.add((String) c);
                        } else {
                            ok = false;
                        }
                    }
                } else if (channels.length > 0 && "all".equals(channels[0])) {
                    session.channels.clear();
                } else {
                    for (Object c : channels) {
                        session.channels.remove(c);
                    }
                }
            }
            reply.put(SUCCESSFUL_FIELD, ok);
            if (!ok) {
                reply.put(ERROR_FIELD, "403::Unknown channel");
            }
            transport.send(reply);
            if (session.snapshot && !added.isEmpty()) {
                long now = System.currentTimeMillis();
                session.client.startBatch();
                for (String c : added) {
                    push(session, c, depth, true, now);
                }
                session.client.endBatch();
            }
        }

        /** One update of every subscribed channel of every client. */
        void update() {
            long now = System.currentTimeMillis();
            for (Session session : sessions.values()) {
                if (!hasClient(session.client.getId())) {
                    sessions.remove(session.client.getId());
                    continue;
                }
                Map<String, Boolean> channels;
                synchronized (session) {
                    channels = new LinkedHashMap<>(session.channels);
                }
                if (channels.isEmpty()) {
                    continue;
                }
                session.client.startBatch();
                for (Map.Entry<String, Boolean> e : channels.entrySet()) {
                    push(session, e.getKey(), e.getValue(), false, now);
                }
                session.client.endBatch();
            }
        }

        /** The quote of the channel's pair, all values as strings; nothing for an unknown pair. */
        private void push(Session session, String channel, boolean depth, boolean snapshot, long now) {
            Matcher m = SYMBOL_CHANNEL.matcher(channel);
            Market.Pair pair = m.matches() ? Market.get().pair(m.group(1)) : null;
            if (pair == null) {
                return;
            }
            Market.Quote q = Market.get().quote(pair, now);
            String time = session.dateTime.format(Instant.ofEpochMilli(q.time));
            Map<String, Object> data = new HashMap<>();
            data.put("symbolId", m.group(1));
            data.put("last", Market.num(q.last, pair.decimals));
            data.put("changePercent", Market.num(q.changePercent, 2));
            data.put("volume", Market.num(q.volume, pair.volumeDecimals));
            data.put("dateTime", time);
            data.put("bidDateTime", time);
            data.put("askDateTime", time);
            if (depth) {
                data.put("marketDepthBid", levels(q.bids, pair));
                data.put("marketDepthAsk", levels(q.asks, pair));
            }
            if (snapshot) {
                data.put("symbolSnapshot", "true");
            }
            session.client.deliver(null, channel, data, null);
        }

        private static Object[] levels(double[][] levels, Market.Pair pair) {
            Object[] result = new Object[levels.length];
            for (int i = 0; i < levels.length; i++) {
                Map<String, Object> level = new HashMap<>();
                level.put("Price", Market.num(levels[i][0], pair.decimals));
                level.put("Size", Market.num(levels[i][1], pair.volumeDecimals));
                result[i] = level;
            }
            return result;
        }

        private MessageImpl reply(Message message) {
            MessageImpl reply = newMessage();
            reply.put(CHANNEL_FIELD, message.getChannel());
            if (message.getId() != null) {
                reply.put(ID_FIELD, message.getId());
            }
            return reply;
        }

        private static Map<String, Object> handshakeAdvice() {
            Map<String, Object> advice = new HashMap<>();
            advice.put(RECONNECT_FIELD, HANDSHAKE_RESPONSE);
            advice.put(INTERVAL_FIELD, 1000L);
            return advice;
        }

        /** ext.sollaro of a message, or null. */
        private static Map<?, ?> sollaro(Message message) {
            Object ext = message.get(EXT_FIELD);
            Object sollaro = ext instanceof Map ? ((Map<?, ?>) ext).get("sollaro") : null;
            return sollaro instanceof Map ? (Map<?, ?>) sollaro : null;
        }

        public void clientAdded(Client client) {
            Map<?, ?> sollaro = handshake.get();
            if (sollaro != null && client instanceof ClientImpl) {
                sessions.put(client.getId(), new Session((ClientImpl) client, sollaro));
            }
        }

        public void clientRemoved(Client client) {
            sessions.remove(client.getId());
        }
    }

    /**
     * A FID list asks for market depth when it names a FID of the app's push_fids_market_depth that its
     * push_fids lacks.
     */
    static boolean asksForMarketDepth(String fids) {
        synchronized (PushServer.class) {
            if (marketDepthFids == null) {
                marketDepthFids = readMarketDepthFids();
            }
        }
        for (String fid : fids.split("[^0-9A-Za-z_]+")) {
            if (marketDepthFids.contains(fid)) {
                return true;
            }
        }
        return false;
    }

    private static Set<String> readMarketDepthFids() {
        String standard = "";
        String depth = "";
        Pattern string = Pattern.compile("<string\\s+name=\"(push_fids|push_fids_market_depth)\"[^>]*>([^<]*)</string>");
        Path dir = Paths.get(VALUES_DIR);
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.xml")) {
                for (Path file : files) {
                    Matcher m = string.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                    while (m.find()) {
                        if (m.group(1).equals("push_fids")) {
                            standard = m.group(2);
                        } else {
                            depth = m.group(2);
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + VALUES_DIR, e);
            }
        }
        Set<String> result = new HashSet<>(Arrays.asList(depth.trim().split("[^0-9A-Za-z_]+")));
        result.removeAll(Arrays.asList(standard.trim().split("[^0-9A-Za-z_]+")));
        result.remove("");
        return result;
    }
}
