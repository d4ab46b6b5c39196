// Stand-in for the app's servers (data, crypto data, account, alert, watchlist, portfolio and news servers):
// one HTTPS server on 127.0.0.1:8443 answering the app's requests from Market (stub-data.txt) and STATE.
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    public static final int PORT = 8443;
    public static final String BASE = "https://127.0.0.1:" + PORT;
    public static final String KEYSTORE = "stubs/server/stub-keystore.p12";
    public static final String ANONYMOUS_USERNAME = "YOUR_ANONYMOUS_USERNAME";
    public static final String ANONYMOUS_PASSWORD = "YOUR_ANONYMOUS_PASSWORD";
    /** The state every answer is computed from, besides the market data. */
    public static final Store STATE;

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        STATE = new Store();
    }

    private static HttpsServer server;
    private static ExecutorService executor;
    private static final Map<String, Route> ROUTES = new HashMap<>();

    private interface Route {
        void handle(Call c) throws Exception;
    }

    /** Which token a route needs: none, any valid one (anonymous or user), or a user's. */
    private enum Access { OPEN, TOKEN, USER }

    private StubServer() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server on " + BASE + " (data " + BASE + "/data/, crypto " + BASE + "/crypto/, auth "
                + BASE + "/auth/, news " + BASE + "/trending/)");
        Thread.currentThread().join();
    }

    /** Starts the server on 127.0.0.1:8443 unless it runs already. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        if (ROUTES.isEmpty()) {
            routes();
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Market.open(KEYSTORE)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", StubServer::dispatch);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    // ---------------------------------------------------------------- request and answer

    /** One request: its query parameters and the ways to answer it. */
    static final class Call {
        final HttpExchange ex;
        final String route;
        final Map<String, String> raw = new HashMap<>();
        final long now = System.currentTimeMillis();
        Store.Token token;

        Call(HttpExchange ex) {
            this.ex = ex;
            route = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String part : query.split("&")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) {
                        raw.putIfAbsent(part.substring(0, eq), part.substring(eq + 1));
                    } else if (!part.isEmpty()) {
                        raw.putIfAbsent(part, "");
                    }
                }
            }
        }

        boolean has(String key) {
            return raw.containsKey(key);
        }

        String raw(String key) {
            String v = raw.get(key);
            return v == null ? "" : v;
        }

        /** Form-decoded ('+' is a space). */
        String param(String key) {
            return decode(raw(key));
        }

        /** Decoded twice (the app encodes the user fields of data/updateuser twice). */
        String param2(String key) {
            return decode(decode(raw(key)));
        }

        /** Percent-decoded, '+' kept (values the app appends raw). */
        String literal(String key) {
            return decode(raw(key).replace("+", "%2B"));
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        void send(int status, String type, byte[] body) throws IOException {
            Headers h = ex.getResponseHeaders();
            h.set("Content-Type", type);
            h.set("X-Android-Response-Source", "NETWORK 200");
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }

        void xml(String body) throws IOException {
            send(200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        /** UTF-8 BOM, no charset in Content-Type (auth/register, auth/resetpassword: the app drops the first 3 characters). */
        void bomXml(String body) throws IOException {
            byte[] text = body.getBytes(StandardCharsets.UTF_8);
            byte[] all = new byte[text.length + 3];
            all[0] = (byte) 0xEF;
            all[1] = (byte) 0xBB;
            all[2] = (byte) 0xBF;
            System.arraycopy(text, 0, all, 3, text.length);
            send(200, "text/xml", all);
        }

        void html(int status, String title, String body) throws IOException {
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                    + "<title>" + Xml.esc(title) + "</title></head><body style=\"font-family:sans-serif;margin:16px\"><h2>"
                    + Xml.esc(title) + "</h2>" + body + "</body></html>";
            send(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }

        void png(byte[] image) throws IOException {
            send(200, "image/png", image);
        }

        void json(String body) throws IOException {
            send(200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        String user() {
            return token.userName;
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        try {
            Call c = new Call(ex);
            Route route = ROUTES.get(c.route);
            if (route == null) {
                c.send(404, "text/xml; charset=utf-8", Xml.result("404", "Not found").getBytes(StandardCharsets.UTF_8));
                return;
            }
            synchronized (STATE) {
                route.handle(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
            byte[] body = Xml.result("500", String.valueOf(e)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("X-Android-Response-Source", "NETWORK 200");
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(500, body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    private static void route(String path, final Access access, final Route route) {
        ROUTES.put(path, c -> {
            if (access != Access.OPEN) {
                c.token = STATE.validToken(c.header("UserToken"));
                if (c.token == null) {
                    c.xml(Xml.result("9", null));
                    return;
                }
                if (access == Access.USER && c.token.isAnonymous()) {
                    c.xml(Xml.result("8", "Please log in"));
                    return;
                }
            }
            route.handle(c);
        });
    }

    /** Trending news service: Basic authentication must be present. */
    private static void news(String path, final Route route) {
        ROUTES.put(path, c -> {
            String auth = c.header("Authorization");
            if (auth == null || !auth.startsWith("Basic ")) {
                c.ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"news\"");
                c.send(401, "text/plain; charset=utf-8", "Authorization required".getBytes(StandardCharsets.UTF_8));
                return;
            }
            route.handle(c);
        });
    }

    private static void routes() {
        Market m = Market.get();

        // ------------------------------------------------ crypto data server
        route("crypto/configuration", Access.OPEN, c -> c.xml(m.configurationXml()));
        route("crypto/coins", Access.TOKEN, c -> c.xml(m.coinsXml(c.now)));
        route("crypto/symbolgroups", Access.TOKEN, c -> {
            boolean depth = c.param("quoteInfo").contains("depth");
            StringBuilder sb = new StringBuilder(Xml.OK);
            for (String group : splitList(c.raw("groups"))) {
                for (Market.Coin coin : m.coins) {
                    if (coin.groupId.equals(group)) {
                        Xml.open(sb, "SymbolList", "id", group);
                        for (Market.Pair p : m.pairsOf(coin)) {
                            m.symbolXml(sb, p, null, depth, c.now);
                        }
                        sb.append("</SymbolList>");
                    }
                }
            }
            c.xml(sb.append(Xml.END).toString());
        });
        route("crypto/livesearch", Access.TOKEN, c -> {
            StringBuilder sb = new StringBuilder(Xml.OK);
            Set<String> names = new LinkedHashSet<>();
            for (Market.Pair p : m.search(c.param("term"), null)) {
                if (names.add(p.shortName) && names.size() <= 20) {
                    Xml.empty(sb, "Symbol", "id", p.id, "name", p.shortName);
                }
            }
            c.xml(sb.append(Xml.END).toString());
        });

        // ------------------------------------------------ data server: market data
        route("data/login", Access.OPEN, StubServer::login);
        route("data/symbols", Access.TOKEN, c -> {
            boolean depth = c.param("quoteInfo").contains("depth");
            StringBuilder sb = new StringBuilder(Xml.OK);
            for (String key : splitList(c.raw("symbols"))) {
                Market.Pair p = m.pair(key);
                if (p != null) {
                    m.symbolXml(sb, p, key, depth, c.now);
                }
            }
            c.xml(sb.append(Xml.END).toString());
        });
        route("data/search", Access.TOKEN, c -> {
            int records = parseInt(c.param("records"), 35);
            int page = Math.max(1, parseInt(c.param("page"), 1));
            List<String> exchanges = c.has("exchanges") && !c.param("exchanges").trim().isEmpty()
                    ? splitList(c.raw("exchanges")) : null;
            List<Market.Pair> found = m.search(c.param("term").replace("[", "").replace("]", ""), exchanges);
            StringBuilder sb = new StringBuilder(Xml.OK);
            for (int i = (page - 1) * records; i < Math.min(found.size(), page * records); i++) {
                m.symbolXml(sb, found.get(i), null, false, c.now);
            }
            c.xml(sb.append(Xml.END).toString());
        });
        route("data/history", Access.TOKEN, c -> {
            String request = c.param("request");
            String[] tokens = request.trim().split("[+ ]+");
            String id = tokens.length > 1 ? tokens[1] : "";
            final Market.Pair p = m.pair(id);
            Market.Series series = p == null ? t -> Double.NaN : m.priceSeries(p);
            Market.Series volume = p == null ? null : t -> m.volume24h(p, t);
            c.xml(history(Market.history(id, request, series, volume, p == null ? 2 : p.decimals, c.now)));
        });
        route("data/portfoliohistory", Access.USER, c -> {
            String request = c.param("request");
            String[] tokens = request.trim().split("[+ ]+");
            String id = tokens.length > 1 ? tokens[1] : "";
            Store.Portfolio pf = STATE.portfolio(c.user(), id);
            Market.Series series = pf == null ? t -> Double.NaN : STATE.valueSeries(pf);
            c.xml(history(Market.history(id, request, series, null, 2, c.now)));
        });
        route("data/chartengine", Access.TOKEN, c -> {
            Market.Pair p = m.pair(c.param("symbol"));
            if (p == null) {
                c.send(404, "text/xml; charset=utf-8", Xml.result("20", "Unknown symbol").getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> command = Pictures.command(c.param("command"));
            String[] size = c.param("size").split("[,x]");
            boolean details = c.param("template").contains("details");
            int w = size.length == 2 ? parseInt(size[0], 0) : 0;
            int h = size.length == 2 ? parseInt(size[1], 0) : 0;
            w = Math.max(16, Math.min(w > 0 ? w : (details ? 1080 : 240), 2400));
            h = Math.max(16, Math.min(h > 0 ? h : (details ? 320 : 90), 1200));
            long[] range = Pictures.range(command.get("main.daterange"), c.now);
            c.png(Pictures.chart(m.priceSeries(p), range[0], range[1], w, h, command));
        });
        route("data/exchanges", Access.TOKEN, c -> {
            StringBuilder sb = new StringBuilder(Xml.OK);
            for (Market.Exchange e : m.exchanges) {
                Xml.empty(sb, "Item", "value", e.id, "description", e.name);
            }
            c.xml(sb.append(Xml.END).toString());
        });
        route("data/ads", Access.OPEN, c -> {
            Store.UsageAction a = new Store.UsageAction();
            a.type = c.param("type");
            a.value = c.param("value");
            a.start = c.param("start");
            a.token = c.header("UserToken");
            a.received = c.now;
            STATE.usageActions.add(a);
            c.xml(Xml.result("0", null));
        });
        route("data/pushtoken", Access.TOKEN, c ->
                c.xml("<Response><SecurityToken>" + STATE.issuePushToken(c.token).pushToken + "</SecurityToken></Response>"));

        // ------------------------------------------------ data server: account
        route("data/profile", Access.USER, c -> {
            StringBuilder sb = new StringBuilder(Xml.OK);
            userXml(sb, STATE.findUser(c.user()), true);
            c.xml(sb.append(Xml.END).toString());
        });
        route("data/updateuser", Access.USER, StubServer::updateUser);
        route("data/registerdevice", Access.USER, c -> {
            String token = c.literal("token");
            if (token.isEmpty()) {
                c.xml(Xml.result("21", "No device token"));
                return;
            }
            List<String> list = STATE.fcmTokens.computeIfAbsent(c.user().toLowerCase(Locale.US), k -> new ArrayList<>());
            if (!list.contains(token)) {
                list.add(token);
            }
            c.xml(Xml.result("0", null));
        });

        // ------------------------------------------------ data server: alerts
        route("data/alerts", Access.USER, c -> {
            StringBuilder sb = new StringBuilder(Xml.OK);
            for (Store.Alert a : STATE.alertsOf(c.user())) {
                Xml.empty(sb, "Notify", "nfID", a.id, "nfNotifyID", a.notifyId, "nfType", a.type, "nfTypeExt", a.typeExt,
                        "nfValue", a.value, "nfDestination", a.destination, "nfStatus", a.status, "nfRealTime", "1",
                        "nfAutoInactivate", "1", "id", a.symbolId, "comment", a.comment);
            }
            c.xml(sb.append(Xml.END).toString());
        });
        route("data/alertsymbols", Access.TOKEN, c -> {
            StringBuilder sb = new StringBuilder(Xml.OK);
            for (String key : splitList(c.raw("symbols"))) {
                Market.Pair p = m.pair(key);
                if (p != null) {
                    m.symbolXml(sb, p, null, false, c.now);
                }
            }
            c.xml(sb.append(Xml.END).toString());
        });
        route("data/alertcreate", Access.USER, c -> {
            Market.Pair p = m.pair(c.param("symbol"));
            String type = alertType(c.param("type"));
            String value = number(c.param("value"));
            if (p == null) {
                c.xml(Xml.result("20", "Unknown symbol"));
            } else if (type == null || value == null) {
                c.xml(Xml.result("21", "Invalid alert"));
            } else {
                Store.Alert a = STATE.addAlert(c.user(), p.id, type, value, !"0".equals(c.param("status")), c.param("comment"));
                a.notifyId = c.has("notify") ? c.param("notify") : a.notifyId;
                a.typeExt = c.has("typeExt") ? c.param("typeExt") : a.typeExt;
                c.xml(Xml.OK + "<Notify nfID=\"" + a.id + "\"/>" + Xml.END);
            }
        });
        route("data/alertedit", Access.USER, c -> {
            Store.Alert a = STATE.alert(c.user(), c.param("id"));
            String type = alertType(c.param("type"));
            String value = number(c.param("value"));
            if (a == null) {
                c.xml(Xml.result("20", "Unknown alert"));
            } else if (type == null || value == null) {
                c.xml(Xml.result("21", "Invalid alert"));
            } else {
                a.type = type;
                a.value = value;
                a.status = "0".equals(c.param("status")) ? "0" : "1";
                a.comment = "Null".equals(c.param("comment")) ? "" : c.param("comment");
                a.notifyId = c.has("notify") ? c.param("notify") : a.notifyId;
                a.typeExt = c.has("typeExt") ? c.param("typeExt") : a.typeExt;
                c.xml(Xml.result("0", null));
            }
        });
        route("data/alertdelete", Access.USER, c -> {
            Store.Alert a = STATE.alert(c.user(), c.param("id"));
            if (a == null) {
                c.xml(Xml.result("20", "Unknown alert"));
            } else {
                STATE.alertsOf(c.user()).remove(a);
                c.xml(Xml.result("0", null));
            }
        });

        // ------------------------------------------------ data server: watchlists
        route("data/watchlists", Access.USER, c -> {
            StringBuilder sb = new StringBuilder(Xml.OK);
            for (Store.Watchlist w : STATE.watchlistsOf(c.user())) {
                Xml.empty(sb, "WatchlistSummary", "id", w.id, "name", w.name, "sortOrderID", "0", "hidden", "0",
                        "column", "0", "sortOrder", "ASC", "totalRecords", String.valueOf(w.symbolIds.size()));
            }
            c.xml(sb.append(Xml.END).toString());
        });
        route("data/watchlist", Access.USER, c -> {
            Store.Watchlist w = STATE.watchlist(c.user(), c.param("id"));
            if (w == null) {
                c.xml(Xml.result("20", "Unknown watchlist"));
                return;
            }
            StringBuilder sb = new StringBuilder(Xml.OK);
            for (String id : w.symbolIds) {
                Market.Pair p = m.pair(id);
                if (p != null) {
                    m.symbolXml(sb, p, null, c.param("quoteInfo").contains("depth"), c.now);
                }
            }
            c.xml(sb.append(Xml.END).toString());
        });
        route("data/watchlistcreate", Access.USER, c -> {
            String name = c.param("name").trim();
            if (name.isEmpty()) {
                c.xml(Xml.result("21", "The name is empty"));
                return;
            }
            Store.Watchlist w = STATE.addWatchlist(c.user(), name);
            StringBuilder sb = new StringBuilder(Xml.OK);
            Xml.empty(sb, "Watchlist", "id", w.id, "name", w.name);
            c.xml(sb.append(Xml.END).toString());
        });
        route("data/watchlistrename", Access.USER, c -> {
            Store.Watchlist w = STATE.watchlist(c.user(), c.param("id"));
            String name = c.param("name").trim();
            if (w == null) {
                c.xml(Xml.result("20", "Unknown watchlist"));
            } else if (name.isEmpty()) {
                c.xml(Xml.result("21", "The name is empty"));
            } else {
                w.name = name;
                c.xml(Xml.result("0", null));
            }
        });
        route("data/watchlistdelete", Access.USER, c -> {
            Store.Watchlist w = STATE.watchlist(c.user(), c.param("id"));
            if (w == null) {
                c.xml(Xml.result("20", "Unknown watchlist"));
            } else {
                STATE.watchlistsOf(c.user()).remove(w);
                c.xml(Xml.result("0", null));
            }
        });
        route("data/watchlistadd", Access.USER, c -> {
            Store.Watchlist w = STATE.watchlist(c.user(), c.param("id"));
            Market.Pair p = m.pair(c.param("symbol"));
            if (w == null || p == null) {
                c.xml(Xml.result("20", w == null ? "Unknown watchlist" : "Unknown symbol"));
            } else if (w.symbolIds.contains(p.id)) {
                c.xml(Xml.result("23", "The symbol is already in the watchlist"));
            } else {
                w.symbolIds.add(p.id);
                c.xml(Xml.result("0", null));
            }
        });
        route("data/watchlistremove", Access.USER, c -> {
            Store.Watchlist w = STATE.watchlist(c.user(), c.param("id"));
            Market.Pair p = m.pair(c.param("symbol"));
            if (w == null || p == null || !w.symbolIds.remove(p.id)) {
                c.xml(Xml.result("20", "Unknown watchlist or symbol"));
            } else {
                c.xml(Xml.result("0", null));
            }
        });
        route("data/watchlistmove", Access.USER, c -> {
            Store.Watchlist w = STATE.watchlist(c.user(), c.param("id"));
            Market.Pair p = m.pair(c.param("symbol"));
            int position = parseInt(c.param("position"), 0);
            if (w == null || p == null || !w.symbolIds.contains(p.id)) {
                c.xml(Xml.result("20", "Unknown watchlist or symbol"));
            } else if (position < 1) {
                c.xml(Xml.result("21", "Invalid position"));
            } else {
                w.symbolIds.remove(p.id);
                w.symbolIds.add(Math.min(position, w.symbolIds.size() + 1) - 1, p.id);
                c.xml(Xml.result("0", null));
            }
        });

        // ------------------------------------------------ data server: portfolios
        route("data/portfolios", Access.USER, c -> {
            StringBuilder sb = new StringBuilder(Xml.OK);
            for (Store.Portfolio pf : STATE.portfoliosOf(c.user())) {
                Xml.empty(sb, "PortfolioPage", pageAttributes(pf, STATE.book(pf, c.now), c.now));
            }
            c.xml(sb.append(Xml.END).toString());
        });
        route("data/portfolio", Access.USER, StubServer::portfolioPage);
        route("data/portfoliocreate", Access.USER, c -> {
            String name = c.param("name").trim();
            Double capital = amount(c.param("cash"), true);
            String currency = c.param("currency").trim().toUpperCase(Locale.US);
            if (name.isEmpty() || capital == null || !Arrays.asList("EUR", "USD", "CHF", "JPY", "GBP", "CAD").contains(currency)) {
                c.xml(Xml.result("21", "Invalid portfolio"));
                return;
            }
            String aggregate = c.param("aggregate").trim().toLowerCase(Locale.US);
            Store.Portfolio pf = STATE.addPortfolio(c.user(), name, currency, capital,
                    Arrays.asList("yes", "ja", "true", "1").contains(aggregate), c.now / 1000 * 1000);
            StringBuilder sb = new StringBuilder(Xml.OK);
            Xml.empty(sb, "PortfolioPage", pageAttributes(pf, STATE.book(pf, c.now), c.now));
            c.xml(sb.append(Xml.END).toString());
        });
        route("data/portfoliodemo", Access.USER, c -> {
            long created = (c.now - Long.parseLong(m.demo[2]) * Market.DAY) / Market.MINUTE * Market.MINUTE;
            Store.Portfolio pf = STATE.addPortfolio(c.user(), "Demo portfolio", m.demo[1], Double.parseDouble(m.demo[0]), true, created);
            for (String[] d : m.demoPositions) {
                Market.Pair p = m.pair(d[0]);
                long t = (c.now - Long.parseLong(d[2]) * Market.DAY) / Market.MINUTE * Market.MINUTE;
                STATE.buy(pf, p.id, Double.parseDouble(d[1]), round(m.price(p, t), p.decimals), 0, t, "");
            }
            StringBuilder sb = new StringBuilder(Xml.OK);
            Xml.empty(sb, "PortfolioPage", pageAttributes(pf, STATE.book(pf, c.now), c.now));
            c.xml(sb.append(Xml.END).toString());
        });
        route("data/portfoliorename", Access.USER, c -> {
            Store.Portfolio pf = STATE.portfolio(c.user(), c.param("id"));
            String name = c.param("name").trim();
            if (pf == null) {
                c.xml(Xml.result("20", "Unknown portfolio"));
            } else if (name.isEmpty()) {
                c.xml(Xml.result("21", "The name is empty"));
            } else {
                pf.name = name;
                c.xml(Xml.result("0", null));
            }
        });
        route("data/portfoliodelete", Access.USER, c -> {
            Store.Portfolio pf = STATE.portfolio(c.user(), c.param("id"));
            if (pf == null) {
                c.xml(Xml.result("20", "Unknown portfolio"));
            } else {
                STATE.portfoliosOf(c.user()).remove(pf);
                c.xml(Xml.result("0", null));
            }
        });
        route("data/portfoliobuy", Access.USER, c -> {
            Store.Portfolio pf = STATE.portfolio(c.user(), c.param("portfolio"));
            Market.Pair p = m.pair(c.param("symbol"));
            if (pf == null || p == null) {
                c.xml(Xml.result("20", pf == null ? "Unknown portfolio" : "Unknown symbol"));
                return;
            }
            long time = date(c.param("date"), c.now);
            Double shares = amount(c.param("shares"), false);
            Double fee = c.param("fee").trim().isEmpty() ? Double.valueOf(0) : amount(c.param("fee"), true);
            Double price = c.param("quote").trim().isEmpty() ? round(m.price(p, time), p.decimals) : amount(c.param("quote"), false);
            if (shares == null || fee == null || price == null || price.isNaN()) {
                c.xml(Xml.result("21", "Invalid amount or price"));
                return;
            }
            STATE.buy(pf, p.id, shares, price, fee, time, c.param("comment"));
            c.xml(Xml.result("0", null));
        });
        route("data/portfoliosell", Access.USER, c -> {
            Store.Portfolio pf = STATE.portfolio(c.user(), c.param("portfolio"));
            Store.Holding h = pf == null ? null : STATE.book(pf, Long.MAX_VALUE).holdings.get(c.param("position"));
            if (h == null) {
                c.xml(Xml.result("20", "Unknown portfolio or position"));
                return;
            }
            Market.Pair p = m.pair(h.pairId);
            long time = date(c.param("date"), c.now);
            Double shares = amount(c.param("shares"), false);
            Double fee = c.param("fee").trim().isEmpty() ? Double.valueOf(0) : amount(c.param("fee"), true);
            Double price = c.param("quote").trim().isEmpty() ? round(m.price(p, time), p.decimals) : amount(c.param("quote"), false);
            if (shares == null || fee == null || price == null || price.isNaN() || time < h.firstTime) {
                c.xml(Xml.result("21", "Invalid amount, price or date"));
            } else if (shares > h.shares + 1e-9) {
                c.xml(Xml.result("22", "Not enough units in the position"));
            } else {
                STATE.sell(pf, h.positionId, shares, price, fee, time, c.param("comment"));
                c.xml(Xml.result("0", null));
            }
        });
        route("data/portfoliocash", Access.USER, c -> {
            Store.Portfolio pf = STATE.portfolio(c.user(), c.param("id"));
            String type = c.param("type");
            Double value = amount(c.param("amount"), false);
            if (pf == null) {
                c.xml(Xml.result("20", "Unknown portfolio"));
            } else if (value == null || !Arrays.asList("InPayment", "OutPayment", "Income", "Cost").contains(type)) {
                c.xml(Xml.result("21", "Invalid booking"));
            } else {
                STATE.cash(pf, type, value, date(c.param("date"), c.now), c.param("comment"));
                c.xml(Xml.result("0", null));
            }
        });

        // ------------------------------------------------ account server
        route("auth/register", Access.OPEN, c -> {
            String userName = c.param("username").trim();
            String password = c.param("password");
            String email = c.has("email") ? c.param("email").trim() : userName;
            if (STATE.findUser(userName) != null || STATE.findUser(email) != null) {
                c.bomXml(Xml.result("11", "User already exists"));
            } else if (userName.isEmpty() || password.isEmpty()) {
                c.bomXml("<Response><Result errorNumber=\"21\"/><ResultError text=\"Username and password are required\"/></Response>");
            } else {
                Store.User u = STATE.addUser(userName, password, email, c.param("phone").trim());
                StringBuilder sb = new StringBuilder(Xml.OK);
                userXml(sb, u, false);
                Xml.empty(sb, "Security", "Key", STATE.issueToken(u.userName, Store.TEN_YEARS_MINUTES));
                c.bomXml(sb.append(Xml.END).toString());
            }
        });
        route("auth/resetpassword", Access.OPEN, c -> {
            String email = c.literal("email").trim();
            Store.User u = STATE.findUser(email);
            if (u == null) {
                c.bomXml(Xml.result("1002", "Unknown user"));
            } else if (!u.verified) {
                c.bomXml(Xml.result("1001", "The email address is not verified"));
            } else {
                STATE.passwordResets.add(u.email);
                c.bomXml(Xml.result("0", null));
            }
        });
        route("auth/facebook", Access.OPEN, c -> thirdPartyLogin(c, "facebook"));
        route("auth/google", Access.OPEN, c -> thirdPartyLogin(c, "google"));

        // ------------------------------------------------ news service
        news("trending/news", c -> c.json(newsJson(m.articles, parseInt(c.param("count"), 100), parseInt(c.param("from"), 0))));
        news("trending/search", c -> {
            List<Market.Article> found = new ArrayList<>();
            String[] words = c.param("q").toLowerCase(Locale.US).trim().split("\\s+");
            for (Market.Article a : m.articles) {
                String text = (a.title + " " + a.text).toLowerCase(Locale.US);
                boolean all = true;
                for (String w : words) {
                    all &= text.contains(w);
                }
                if (all) {
                    found.add(a);
                }
            }
            c.json(newsJson(found, 100, parseInt(c.param("from"), 0)));
        });
        news("trending/crop", c -> {
            String original = c.param("url");
            String id = original.contains("id=") ? original.substring(original.indexOf("id=") + 3).split("&")[0] : "";
            Market.Article a = m.article(decode(id));
            String[] size = c.param("size").split("x");
            int w = Math.max(8, Math.min(parseInt(size[0], 154), 1200));
            int h = size.length > 1 ? Math.max(8, Math.min(parseInt(size[1], w), 1200)) : w;
            if (a == null) {
                c.send(404, "text/plain; charset=utf-8", "Unknown picture".getBytes(StandardCharsets.UTF_8));
            } else {
                // Not image/png: the app casts URLConnection.getContent() to InputStream, and on a desktop JVM
                // (Robolectric) getContent() turns image/* into an ImageProducer. BitmapFactory reads the bytes anyway.
                c.send(200, "application/octet-stream", Pictures.picture(a.id, w, h));
            }
        });
        news("trending/article", c -> articlePage(c, m.article(c.param("id"))));
        route("trending/story", Access.OPEN, c -> articlePage(c, m.article(c.param("id"))));
        route("trending/picture", Access.OPEN, c -> {
            Market.Article a = m.article(c.param("id"));
            if (a == null) {
                c.send(404, "text/plain; charset=utf-8", "Unknown picture".getBytes(StandardCharsets.UTF_8));
            } else {
                c.png(Pictures.picture(a.id, 640, 400));
            }
        });

        // ------------------------------------------------ static pages
        route("pages/terms", Access.OPEN, c -> c.html(200, "Terms of use",
                "<p>These terms apply to the use of the app and of its market, alert, watchlist, portfolio and news services.</p>"
                        + "<p>Market data is provided for information only and without warranty. It may be delayed or incomplete "
                        + "and is no advice to buy or sell.</p><p>You keep your login details private and are responsible for "
                        + "what is done with your account.</p>"));
        route("pages/privacy", Access.OPEN, c -> {
            if ("1".equals(c.param("lang"))) {
                c.html(200, "Datenschutz", "<p>Wir speichern die Daten Ihres Kontos (Benutzername, E-Mail, Telefon), Ihre "
                        + "Watchlists, Alarme und Portfolios, um diese Dienste zu erbringen.</p><p>Die Daten werden nicht an "
                        + "Dritte verkauft. Sie können die Löschung Ihres Kontos jederzeit verlangen.</p>");
            } else {
                c.html(200, "Data protection", "<p>We store your account details (user name, email, phone), your watchlists, "
                        + "alerts and portfolios to provide these services.</p><p>The data is not sold to third parties. You "
                        + "can ask for your account to be deleted at any time.</p>");
            }
        });
    }

    // ---------------------------------------------------------------- handlers and helpers

    /** Login (login_url): credentials, or the anonymous account, give a token. */
    private static void login(Call c) throws IOException {
        String userName = c.param("username");
        String password = c.param("password");
        long minutes = parseInt(c.param("tokenDuration"), 525600);
        StringBuilder sb = new StringBuilder(Xml.OK);
        if (ANONYMOUS_USERNAME.equals(userName) && ANONYMOUS_PASSWORD.equals(password)) {
            Xml.empty(sb, "User", "userName", "anonymous", "email", "", "phone", "", "id", "0");
            Xml.empty(sb, "Security", "Key", STATE.issueAnonymousToken(minutes));
            c.xml(sb.append(Xml.END).toString());
            return;
        }
        Store.User u = STATE.findUser(userName);
        if (u == null || password.isEmpty() || !u.password.equals(password)) {
            c.xml(Xml.result("1", "Invalid username or password"));
            return;
        }
        userXml(sb, u, false);
        Xml.empty(sb, "Security", "Key", STATE.issueToken(u.userName, minutes));
        c.xml(sb.append(Xml.END).toString());
    }

    /** Facebook / Google login: any non-empty token stands for one user, created at its first use. */
    private static void thirdPartyLogin(Call c, String provider) throws IOException {
        String token = c.literal("token").trim();
        if (token.isEmpty()) {
            c.xml("<Response><Result errorNumber=\"21\"/><ResultError text=\"No token\"/></Response>");
            return;
        }
        String key = provider + ":" + token;
        Store.User u = STATE.findUser(STATE.thirdPartyUsers.get(key));
        if (u == null) {
            String name = provider + "-user-" + STATE.newId() + "@example.com";
            u = STATE.addUser(name, "", name, "");
            STATE.thirdPartyUsers.put(key, u.userName);
        }
        StringBuilder sb = new StringBuilder(Xml.OK);
        userXml(sb, u, false);
        Xml.empty(sb, "Security", "Key", STATE.issueToken(u.userName, Store.TEN_YEARS_MINUTES));
        c.xml(sb.append(Xml.END).toString());
    }

    private static void updateUser(Call c) throws IOException {
        Store.User u = STATE.findUser(c.user());
        if (!u.password.equals(c.param2("oldPassword"))) {
            c.xml(Xml.result("10", "Wrong password"));
            return;
        }
        String email = c.param2("email").trim();
        Store.User other = STATE.findUser(email);
        if (email.isEmpty()) {
            c.xml(Xml.result("21", "The email is empty"));
            return;
        }
        if (other != null && other != u) {
            c.xml(Xml.result("11", "User already exists"));
            return;
        }
        u.email = email;
        if (c.has("phone")) {
            u.phone = c.param2("phone").trim();
        }
        if (c.has("password") && !c.param2("password").isEmpty()) {
            u.password = c.param2("password");
        }
        StringBuilder sb = new StringBuilder(Xml.OK);
        userXml(sb, u, true);
        c.xml(sb.append(Xml.END).toString());
    }

    private static void userXml(StringBuilder sb, Store.User u, boolean withPassword) {
        if (withPassword) {
            Xml.empty(sb, "User", "userName", u.userName, "email", u.email, "phone", u.phone, "id", u.id, "password", u.password);
        } else {
            Xml.empty(sb, "User", "userName", u.userName, "email", u.email, "phone", u.phone, "id", u.id);
        }
    }

    private static void portfolioPage(Call c) throws IOException {
        Market m = Market.get();
        Store.Portfolio pf = STATE.portfolio(c.user(), c.param("id"));
        if (pf == null) {
            c.xml(Xml.result("20", "Unknown portfolio"));
            return;
        }
        Store.Book b = STATE.book(pf, c.now);
        String[] page = pageAttributes(pf, b, c.now);
        double totalAssets = Double.parseDouble(value(page, "totalAssets"));
        double positionsValue = Double.parseDouble(value(page, "value"));
        StringBuilder sb = new StringBuilder(Xml.OK);
        Xml.empty(sb, "PortfolioPage", page);
        for (Store.Holding h : b.holdings.values()) {
            Market.Pair p = m.pair(h.pairId);
            Market.Quote q = m.quote(p, c.now);
            double rateNow = m.rate(p.quote, pf.currency, c.now);
            double value = h.shares * q.last;
            double valuePf = value * rateNow;
            double costPfNoFee = h.costPf - h.fees;
            int d = p.decimals;
            Xml.open(sb, "Position", "id", h.positionId, "name", p.coin.name, "dateTrade", Market.iso(h.firstTime),
                    "symbolName", p.shortName, "shares", Market.plain(h.shares, 8), "buyQuote", Market.num(h.cost / h.shares, d),
                    "fee", Market.num(h.fees, 2), "currencyQuote", Market.plain(costPfNoFee == 0 ? 1 : h.cost / costPfNoFee, 6),
                    "typeID", "0", "isin", "", "currency", p.quote, "percQuotation", "0", "wpknr", "0",
                    "stockExchangeName", p.exchange.name, "dateTimeQuote", Market.iso(q.time),
                    "buyQuoteInPfCurrency", Market.num(costPfNoFee / h.shares, 2),
                    "prevDayDiff", Market.num(h.shares * q.change * rateNow, 2),
                    "buyDiff", Market.num((value - h.cost) / h.shares, d), "buyDiffInPfCurrency", Market.plain((valuePf - h.costPf) / h.shares, 6),
                    "percPrevDayDiff", Market.num(q.changePercent, 2), "percBuyDiff", percent(value - h.cost, h.cost),
                    "percBuyDiffInPfCurrency", percent(valuePf - h.costPf, h.costPf), "actualQuote", Market.num(q.last, d),
                    "valueInPfCurrency", Market.num(valuePf, 2), "value", Market.num(value, d),
                    "purchasePrice", Market.num(h.costPf, 2), "percentageValueInPfCurrency", percent(valuePf, positionsValue),
                    "percentageValueInPfCurrencyTotal", percent(valuePf, totalAssets));
            m.symbolXml(sb, p, null, false, c.now);
            sb.append("</Position>");
        }
        Xml.empty(sb, "Chart", "id", pf.id);
        c.xml(sb.append(Xml.END).toString());
    }

    /** The PortfolioPage attributes of data/portfolios, data/portfolio and data/portfoliocreate, computed from the books and the current prices. */
    static String[] pageAttributes(Store.Portfolio pf, Store.Book b, long now) {
        Market m = Market.get();
        double value = 0;
        double cost = 0;
        int winner = 0;
        int loser = 0;
        int neutral = 0;
        for (Store.Holding h : b.holdings.values()) {
            Market.Pair p = m.pair(h.pairId);
            double v = h.shares * m.price(p, now) * m.rate(p.quote, pf.currency, now);
            value += v;
            cost += h.costPf;
            double gain = v - h.costPf;
            if (gain > 0.005) {
                winner++;
            } else if (gain < -0.005) {
                loser++;
            } else {
                neutral++;
            }
        }
        double totalAssets = value + b.cash;
        double totalBalance = totalAssets - b.capital;
        return new String[]{"id", pf.id, "dateCreated", Market.iso(pf.created), "name", pf.name, "currencyID", pf.currency,
                "currency", pf.currency, "capital", Market.num(b.capital, 2), "realizedGainsLosses", Market.num(b.realized, 2),
                "fee", Market.num(b.fees, 2), "cashAccount", Market.num(b.cash, 2), "fixedFee", "0", "percFee", "0",
                "cashe", Market.num(b.cash, 2), "samePos", pf.aggregate ? "1" : "0", "calcFid", "0",
                "totalBalance", Market.num(totalBalance, 2), "percTotalBalance", percent(totalBalance, b.capital),
                "bookGainsLosses", Market.num(value - cost, 2), "percBookGainsLosses", percent(value - cost, cost),
                "totalAssets", Market.num(totalAssets, 2), "percCashAccount", percent(b.cash, totalAssets),
                "otherRevenuesExpenditures", Market.num(b.other, 2), "winner", String.valueOf(winner),
                "loser", String.valueOf(loser), "neutral", String.valueOf(neutral), "value", Market.num(value, 2),
                "includeIndex", "0"};
    }

    private static String value(String[] attributes, String key) {
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            if (attributes[i].equals(key)) {
                return attributes[i + 1];
            }
        }
        return null;
    }

    private static String percent(double part, double base) {
        return base == 0 ? "0.00" : Market.num(part / Math.abs(base) * 100, 2);
    }

    private static String history(String block) {
        return "<Response><Result errorNumber=\"0\"/><JTraderHistory>" + Xml.esc(block) + "</JTraderHistory></Response>";
    }

    private static void articlePage(Call c, Market.Article a) throws IOException {
        if (a == null) {
            c.html(404, "Not found", "<p>This article does not exist.</p>");
            return;
        }
        c.html(200, a.title, "<p style=\"color:#777\">" + Xml.esc(a.source) + " &middot; " + Market.iso(a.published).replace('T', ' ')
                + " UTC</p><img src=\"" + BASE + "/trending/picture?id=" + a.id + "\" style=\"width:100%\"><p>" + Xml.esc(a.text) + "</p>");
    }

    private static String newsJson(List<Market.Article> articles, int count, int from) {
        List<Market.Article> sorted = new ArrayList<>(articles);
        sorted.sort((a, b) -> Long.compare(b.published, a.published));
        StringBuilder sb = new StringBuilder("{\"news\":{\"articles\":[");
        for (int i = Math.max(0, from); i < Math.min(sorted.size(), Math.max(0, from) + count); i++) {
            Market.Article a = sorted.get(i);
            sb.append(i > from ? "," : "").append("{\"id\":").append(Xml.json(a.id))
                    .append(",\"location\":").append(Xml.json(BASE + "/trending/story?id=" + a.id))
                    .append(",\"title\":").append(Xml.json(a.title))
                    .append(",\"text\":").append(Xml.json(a.text))
                    .append(",\"wordCount\":").append(Xml.json(String.valueOf(a.text.trim().split("\\s+").length)))
                    .append(",\"picture\":").append(Xml.json(BASE + "/trending/picture?id=" + a.id))
                    .append(",\"publicationDate\":").append(Xml.json(Market.iso(a.published)))
                    .append(",\"source\":").append(Xml.json(a.source)).append('}');
        }
        return sb.append("]}}").toString();
    }

    /** "a+b+" or "a b " into [a, b] (decoded pieces, empty ones dropped, first occurrence kept). */
    static List<String> splitList(String raw) {
        Set<String> items = new LinkedHashSet<>();
        for (String piece : raw.split("\\+|%20|%2B|%2b")) {
            String item = decode(piece).trim();
            if (!item.isEmpty()) {
                items.add(item);
            }
        }
        return new ArrayList<>(items);
    }

    static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** A typed amount ("1,234.5" allowed); null if not a number, or negative, or zero unless allowed. */
    static Double amount(String s, boolean zeroAllowed) {
        try {
            double v = Double.parseDouble(s.replace(",", "").trim());
            return v > 0 || (zeroAllowed && v == 0) ? Double.valueOf(v) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** An alert value as a plain number string, or null. */
    static String number(String s) {
        String t = s.trim();
        if (!t.contains(".")) {
            t = t.replace(',', '.');
        }
        Double v = amount(t, false);
        return v == null ? null : Market.plain(v, 10);
    }

    static String alertType(String type) {
        return "limit".equalsIgnoreCase(type) ? "Limit" : "stop".equalsIgnoreCase(type) ? "Stop" : null;
    }

    static double round(double v, int decimals) {
        return Double.isNaN(v) ? v : Double.parseDouble(Market.num(v, decimals));
    }

    /** An ISO date-time (or date) sent by the app, taken as UTC; not later than now; now if missing or unreadable. */
    static long date(String s, long now) {
        String t = s.trim();
        try {
            long v = t.length() == 10 ? LocalDate.parse(t).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
                    : LocalDateTime.parse(t.length() > 19 ? t.substring(0, 19) : t).toInstant(ZoneOffset.UTC).toEpochMilli();
            return Math.min(v, now);
        } catch (RuntimeException e) {
            return now;
        }
    }
}
