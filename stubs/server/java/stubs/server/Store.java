// Stand-in for the app's servers: the in-memory state (accounts, tokens, watchlists, alerts, portfolios,
// device and push registrations, usage actions). Tests read and set it up through StubServer.STATE.
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class Store {

    public static final long TEN_YEARS_MINUTES = 5256000L;

    public static final class User {
        public String id, userName, password, email, phone;
        /** Password reset needs a verified email (else code 1001). */
        public boolean verified = true;
    }

    public static final class Token {
        public String value;
        /** null for an anonymous token. */
        public String userName;
        public long expiresAt;

        public boolean isAnonymous() {
            return userName == null;
        }
    }

    public static final class Watchlist {
        public String id, name;
        public final List<String> symbolIds = new ArrayList<>();
    }

    public static final class Alert {
        public String id, symbolId, type, typeExt, notifyId, value, status, comment, destination;
    }

    /** One booking of a portfolio: capital, InPayment, OutPayment, Income, Cost, buy or sell. */
    public static final class Event {
        public String kind, pairId, positionId, comment;
        public long time;
        public double amount, shares, price, fee;
    }

    public static final class Portfolio {
        public String id, name, currency, owner;
        public boolean aggregate;
        public long created;
        public final List<Event> events = new ArrayList<>();
    }

    public static final class Holding {
        public String positionId, pairId, comment;
        public double shares, cost, costPf, fees;
        public long firstTime;
    }

    /** A portfolio's books at one moment, replayed from its events. */
    public static final class Book {
        public double cash, capital, realized, fees, other;
        public final Map<String, Holding> holdings = new LinkedHashMap<>();
    }

    public static final class UsageAction {
        public String type, value, start, token;
        public long received;
    }

    public static final class PushGrant {
        public String pushToken, userToken, userName;
        public long issued;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Token> tokens = new LinkedHashMap<>();
    public final Map<String, List<Watchlist>> watchlists = new LinkedHashMap<>();
    public final Map<String, List<Alert>> alerts = new LinkedHashMap<>();
    public final Map<String, List<Portfolio>> portfolios = new LinkedHashMap<>();
    /** FCM registration tokens (data/registerdevice) per user name. */
    public final Map<String, List<String>> fcmTokens = new LinkedHashMap<>();
    /** Push tokens issued by data/pushtoken, checked by the push stand-in. */
    public final Map<String, PushGrant> pushTokens = new LinkedHashMap<>();
    public final List<UsageAction> usageActions = new ArrayList<>();
    /** "facebook:<token>" / "google:<token>" to user name. */
    public final Map<String, String> thirdPartyUsers = new LinkedHashMap<>();
    /** Emails for which a password reset was requested (auth/resetpassword). */
    public final List<String> passwordResets = new ArrayList<>();
    private int nextId = 1001;

    Store() {
        reset();
    }

    /** Back to the start: everything cleared, the data file's accounts added again. */
    public synchronized void reset() {
        users.clear();
        tokens.clear();
        watchlists.clear();
        alerts.clear();
        portfolios.clear();
        fcmTokens.clear();
        pushTokens.clear();
        usageActions.clear();
        thirdPartyUsers.clear();
        passwordResets.clear();
        nextId = 1001;
        for (String[] u : Market.get().seedUsers) {
            addUser(u[0], u[1], u[2], u[3]);
        }
    }

    public synchronized String newId() {
        return String.valueOf(nextId++);
    }

    private static String key(String userName) {
        return userName.toLowerCase(Locale.US);
    }

    // ---------------------------------------------------------------- accounts and tokens

    public synchronized User addUser(String userName, String password, String email, String phone) {
        User u = new User();
        u.id = newId();
        u.userName = userName;
        u.password = password;
        u.email = email;
        u.phone = phone;
        users.put(key(userName), u);
        return u;
    }

    /** By user name or email, case-insensitive. */
    public synchronized User findUser(String nameOrEmail) {
        if (nameOrEmail == null) {
            return null;
        }
        User u = users.get(key(nameOrEmail));
        if (u != null) {
            return u;
        }
        for (User candidate : users.values()) {
            if (candidate.email != null && candidate.email.equalsIgnoreCase(nameOrEmail)) {
                return candidate;
            }
        }
        return null;
    }

    /** A new token for a user (userName null = anonymous), valid for the given minutes. */
    public synchronized String issueToken(String userName, long minutes) {
        Token t = new Token();
        t.value = UUID.randomUUID().toString().replace("-", "");
        t.userName = userName;
        t.expiresAt = System.currentTimeMillis() + minutes * Market.MINUTE;
        tokens.put(t.value, t);
        return t.value;
    }

    public synchronized String issueAnonymousToken(long minutes) {
        return issueToken(null, minutes);
    }

    /** Makes the token expired: the next request with it gets errorNumber 9. */
    public synchronized void expireToken(String token) {
        Token t = tokens.get(token);
        if (t != null) {
            t.expiresAt = 0;
        }
    }

    /** The token if known and not expired, else null. */
    public synchronized Token validToken(String token) {
        Token t = token == null ? null : tokens.get(token);
        return t == null || t.expiresAt <= System.currentTimeMillis() ? null : t;
    }

    /** The push stand-in's check of a push token (data/pushtoken); null if unknown or its user token is no longer valid. */
    public synchronized PushGrant checkPushToken(String pushToken) {
        PushGrant g = pushToken == null ? null : pushTokens.get(pushToken);
        return g == null || validToken(g.userToken) == null ? null : g;
    }

    public synchronized PushGrant issuePushToken(Token userToken) {
        PushGrant g = new PushGrant();
        g.pushToken = "push-" + UUID.randomUUID().toString().replace("-", "");
        g.userToken = userToken.value;
        g.userName = userToken.userName;
        g.issued = System.currentTimeMillis();
        pushTokens.put(g.pushToken, g);
        return g;
    }

    // ---------------------------------------------------------------- watchlists and alerts

    public synchronized List<Watchlist> watchlistsOf(String userName) {
        return watchlists.computeIfAbsent(key(userName), k -> new ArrayList<>());
    }

    public synchronized Watchlist watchlist(String userName, String id) {
        for (Watchlist w : watchlistsOf(userName)) {
            if (w.id.equals(id)) {
                return w;
            }
        }
        return null;
    }

    public synchronized Watchlist addWatchlist(String userName, String name, String... symbolIds) {
        Watchlist w = new Watchlist();
        w.id = newId();
        w.name = name;
        for (String s : symbolIds) {
            w.symbolIds.add(s);
        }
        watchlistsOf(userName).add(w);
        return w;
    }

    public synchronized List<Alert> alertsOf(String userName) {
        return alerts.computeIfAbsent(key(userName), k -> new ArrayList<>());
    }

    public synchronized Alert alert(String userName, String id) {
        for (Alert a : alertsOf(userName)) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    /** type "Limit" (upper) or "Stop" (lower). */
    public synchronized Alert addAlert(String userName, String symbolId, String type, String value, boolean active, String comment) {
        Alert a = new Alert();
        a.id = newId();
        a.symbolId = symbolId;
        a.type = type;
        a.typeExt = "applepush";
        a.notifyId = "sms";
        a.value = value;
        a.status = active ? "1" : "0";
        a.comment = comment;
        User u = findUser(userName);
        a.destination = u == null ? "" : u.email;
        alertsOf(userName).add(a);
        return a;
    }

    // ---------------------------------------------------------------- portfolios

    public synchronized List<Portfolio> portfoliosOf(String userName) {
        return portfolios.computeIfAbsent(key(userName), k -> new ArrayList<>());
    }

    public synchronized Portfolio portfolio(String userName, String id) {
        for (Portfolio p : portfoliosOf(userName)) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** Any user's portfolio by id. */
    public synchronized Portfolio portfolio(String id) {
        for (List<Portfolio> list : portfolios.values()) {
            for (Portfolio p : list) {
                if (p.id.equals(id)) {
                    return p;
                }
            }
        }
        return null;
    }

    public synchronized Portfolio addPortfolio(String userName, String name, String currency, double capital, boolean aggregate, long created) {
        Portfolio p = new Portfolio();
        p.id = newId();
        p.name = name;
        p.currency = currency;
        p.owner = userName;
        p.aggregate = aggregate;
        p.created = created;
        Event e = new Event();
        e.kind = "capital";
        e.time = created;
        e.amount = capital;
        p.events.add(e);
        portfoliosOf(userName).add(p);
        return p;
    }

    /** Buys at {@code price} (pair currency) and returns the position id (an existing one when the portfolio aggregates). */
    public synchronized String buy(Portfolio p, String pairId, double shares, double price, double fee, long time, String comment) {
        Event e = new Event();
        e.kind = "buy";
        e.pairId = pairId;
        e.shares = shares;
        e.price = price;
        e.fee = fee;
        e.time = time;
        e.comment = comment;
        e.positionId = null;
        if (p.aggregate) {
            for (Holding h : book(p, Long.MAX_VALUE).holdings.values()) {
                if (h.pairId.equals(pairId)) {
                    e.positionId = h.positionId;
                }
            }
        }
        if (e.positionId == null) {
            e.positionId = newId();
        }
        p.events.add(e);
        return e.positionId;
    }

    public synchronized void sell(Portfolio p, String positionId, double shares, double price, double fee, long time, String comment) {
        Holding h = book(p, Long.MAX_VALUE).holdings.get(positionId);
        Event e = new Event();
        e.kind = "sell";
        e.positionId = positionId;
        e.pairId = h == null ? null : h.pairId;
        e.shares = shares;
        e.price = price;
        e.fee = fee;
        e.time = time;
        e.comment = comment;
        p.events.add(e);
    }

    /** type InPayment, OutPayment, Income or Cost. */
    public synchronized void cash(Portfolio p, String type, double amount, long time, String comment) {
        Event e = new Event();
        e.kind = type;
        e.amount = amount;
        e.time = time;
        e.comment = comment;
        p.events.add(e);
    }

    /** The books at time t (Long.MAX_VALUE = all bookings), replayed in date order. */
    public synchronized Book book(Portfolio p, long t) {
        Market m = Market.get();
        List<Event> events = new ArrayList<>(p.events);
        // The starting capital counts from the earliest booking, also when a buy was dated before the creation.
        long first = Long.MAX_VALUE;
        for (Event e : events) {
            first = Math.min(first, e.time);
        }
        final long start = first;
        events.sort((a, b) -> Long.compare(a.kind.equals("capital") ? start : a.time, b.kind.equals("capital") ? start : b.time));
        Book b = new Book();
        for (Event e : events) {
            if ((e.kind.equals("capital") ? start : e.time) > t) {
                break;
            }
            switch (e.kind) {
                case "capital":
                case "InPayment":
                    b.cash += e.amount;
                    b.capital += e.amount;
                    break;
                case "OutPayment":
                    b.cash -= e.amount;
                    b.capital -= e.amount;
                    break;
                case "Income":
                    b.cash += e.amount;
                    b.other += e.amount;
                    break;
                case "Cost":
                    b.cash -= e.amount;
                    b.other -= e.amount;
                    break;
                case "buy": {
                    Market.Pair pair = m.pair(e.pairId);
                    double inPf = e.shares * e.price * m.rate(pair.quote, p.currency, e.time);
                    Holding h = b.holdings.get(e.positionId);
                    if (h == null) {
                        h = new Holding();
                        h.positionId = e.positionId;
                        h.pairId = e.pairId;
                        h.firstTime = e.time;
                        h.comment = e.comment;
                        b.holdings.put(h.positionId, h);
                    }
                    h.shares += e.shares;
                    h.cost += e.shares * e.price;
                    h.costPf += inPf + e.fee;
                    h.fees += e.fee;
                    b.cash -= inPf + e.fee;
                    b.fees += e.fee;
                    break;
                }
                case "sell": {
                    Holding h = b.holdings.get(e.positionId);
                    if (h == null) {
                        break;
                    }
                    Market.Pair pair = m.pair(h.pairId);
                    double shares = Math.min(e.shares, h.shares);
                    double part = shares / h.shares;
                    double proceeds = shares * e.price * m.rate(pair.quote, p.currency, e.time) - e.fee;
                    b.realized += proceeds - h.costPf * part;
                    b.cash += proceeds;
                    b.fees += e.fee;
                    h.cost -= h.cost * part;
                    h.costPf -= h.costPf * part;
                    h.shares -= shares;
                    if (h.shares <= 1e-12) {
                        b.holdings.remove(h.positionId);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return b;
    }

    /** Worth of a portfolio (cash and positions, in its currency) over time; NaN before its first booking. */
    public Market.Series valueSeries(final Portfolio p) {
        final Market m = Market.get();
        return new Market.Series() {
            public double at(long t) {
                long first = Long.MAX_VALUE;
                synchronized (Store.this) {
                    for (Event e : p.events) {
                        first = Math.min(first, e.time);
                    }
                    if (t < first) {
                        return Double.NaN;
                    }
                    Book b = book(p, t);
                    double value = b.cash;
                    for (Holding h : b.holdings.values()) {
                        Market.Pair pair = m.pair(h.pairId);
                        double v = h.shares * m.price(pair, t) * m.rate(pair.quote, p.currency, t);
                        value += Double.isNaN(v) ? h.costPf : v;
                    }
                    return value;
                }
            }
        };
    }
}
