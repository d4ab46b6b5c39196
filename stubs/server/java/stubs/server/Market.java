// Stand-in for the app's servers: the market model (fiat rates, exchanges, coins, pairs, price history, news)
// loaded from stubs/server/stub-data.txt, with the prices, quotes and chart bars computed from it.
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Market {

    public static final long MINUTE = 60000L;
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR;
    public static final String DATA_FILE = "stubs/server/stub-data.txt";

    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter BAR = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm").withZone(ZoneOffset.UTC);

    public static final class Exchange {
        public String id, name, code;
        public double biasBp;
    }

    public static final class Coin {
        public String symbol, name, groupId;
        public double availableSupply, totalSupply;
        long[] times;
        double[] prices;
        double phase;
    }

    public static final class Pair {
        public String id, base, quote, decorativeName, shortName;
        public Exchange exchange;
        public Coin coin;
        public int decimals, volumeDecimals;
        public double volume24h, spreadBp;
        public boolean shown;
        double phase;
    }

    public static final class Article {
        public String id, source, title, text;
        public long published;
    }

    /** A computed quote of a pair at one moment; depth levels are {price, size}. */
    public static final class Quote {
        public long time;
        public double last, open, high, low, bid, ask, volume, change, changePercent;
        public double[][] bids, asks;
    }

    /** A value over time: a price, or a portfolio's worth. NaN where there is no data. */
    public interface Series {
        double at(long t);
    }

    public final Map<String, Double> fiatPerUsd = new LinkedHashMap<>();
    public final List<Exchange> exchanges = new ArrayList<>();
    public final List<Coin> coins = new ArrayList<>();
    public final List<Pair> pairs = new ArrayList<>();
    public final List<Article> articles = new ArrayList<>();
    public final List<String[]> seedUsers = new ArrayList<>();
    public String[] demo;
    public final List<String[]> demoPositions = new ArrayList<>();
    /** Start of the UTC day the data was loaded; "days ago" in the file count back from here. */
    public final long reference;

    private static Market instance;

    public static synchronized Market get() {
        if (instance == null) {
            instance = new Market();
        }
        return instance;
    }

    private Market() {
        reference = (System.currentTimeMillis() / DAY) * DAY;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(open(DATA_FILE), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split(";", -1);
                switch (f[0]) {
                    case "fiat":
                        fiatPerUsd.put(f[1], Double.parseDouble(f[2]));
                        break;
                    case "exchange": {
                        Exchange e = new Exchange();
                        e.id = f[1];
                        e.name = f[2];
                        e.code = f[3];
                        e.biasBp = Double.parseDouble(f[4]);
                        exchanges.add(e);
                        break;
                    }
                    case "coin": {
                        Coin c = new Coin();
                        c.symbol = f[1];
                        c.name = f[2];
                        c.groupId = f[3];
                        c.availableSupply = Double.parseDouble(f[4]);
                        c.totalSupply = Double.parseDouble(f[5]);
                        String[] points = f[6].trim().split("\\s+");
                        c.times = new long[points.length];
                        c.prices = new double[points.length];
                        for (int i = 0; i < points.length; i++) {
                            String[] p = points[i].split(":");
                            c.times[i] = reference - Long.parseLong(p[0]) * DAY;
                            c.prices[i] = Double.parseDouble(p[1]);
                        }
                        c.phase = phaseOf(c.symbol);
                        coins.add(c);
                        break;
                    }
                    case "pair": {
                        Pair p = new Pair();
                        p.id = f[1];
                        p.base = f[2];
                        p.quote = f[3];
                        p.exchange = exchange(f[4]);
                        p.coin = coin(p.base);
                        p.decimals = Integer.parseInt(f[5]);
                        p.volumeDecimals = Integer.parseInt(f[6]);
                        p.volume24h = Double.parseDouble(f[7]);
                        p.spreadBp = Double.parseDouble(f[8]);
                        p.shown = "1".equals(f[9]);
                        p.decorativeName = p.base + p.quote + "." + p.exchange.code;
                        p.shortName = p.base + "/" + p.quote;
                        p.phase = phaseOf(p.id);
                        pairs.add(p);
                        break;
                    }
                    case "article": {
                        Article a = new Article();
                        a.id = f[1];
                        a.published = System.currentTimeMillis() / MINUTE * MINUTE - Long.parseLong(f[2]) * HOUR;
                        a.source = f[3];
                        a.title = f[4];
                        a.text = f[5];
                        articles.add(a);
                        break;
                    }
                    case "user":
                        seedUsers.add(new String[]{f[1], f[2], f[3], f[4]});
                        break;
                    case "demo":
                        demo = new String[]{f[1], f[2], f[3]};
                        break;
                    case "demoposition":
                        demoPositions.add(new String[]{f[1], f[2], f[3]});
                        break;
                    default:
                        throw new IllegalStateException("Unknown line in " + DATA_FILE + ": " + line);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + DATA_FILE, e);
        }
    }

    /** Opens a file relative to the working directory (/work/main), else the same path on the class path. */
    static InputStream open(String relativePath) throws IOException {
        Path path = Paths.get(relativePath);
        if (Files.exists(path)) {
            return Files.newInputStream(path);
        }
        InputStream in = Market.class.getClassLoader().getResourceAsStream(relativePath);
        if (in == null) {
            throw new IOException(relativePath + " not found (run from /work/main)");
        }
        return in;
    }

    private static double phaseOf(String key) {
        return (key.hashCode() & 0xffff) / 65536.0 * 2 * Math.PI;
    }

    public Exchange exchange(String id) {
        for (Exchange e : exchanges) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        throw new IllegalStateException("Unknown exchange " + id);
    }

    public Coin coin(String symbol) {
        for (Coin c : coins) {
            if (c.symbol.equals(symbol)) {
                return c;
            }
        }
        return null;
    }

    /** By id ("tts-75667213" or "75667213") or by decorativeName; null if unknown. */
    public Pair pair(String key) {
        if (key == null) {
            return null;
        }
        for (Pair p : pairs) {
            if (p.id.equals(key) || p.decorativeName.equals(key) || p.id.equals("tts-" + key)) {
                return p;
            }
        }
        return null;
    }

    public List<Pair> pairsOf(Coin coin) {
        List<Pair> result = new ArrayList<>();
        for (Pair p : pairs) {
            if (p.coin == coin) {
                result.add(p);
            }
        }
        return result;
    }

    public Article article(String id) {
        for (Article a : articles) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- prices

    /** Small deterministic movement around the history line, so that prices change from minute to minute. */
    private static double wiggle(double phase, long t) {
        double days = t / (double) DAY;
        return 1 + 0.03 * Math.sin(2 * Math.PI * days / 11.3 + phase)
                + 0.015 * Math.sin(2 * Math.PI * days / 2.7 + 2 * phase)
                + 0.008 * noise(phase, t, 6 * HOUR) + 0.004 * noise(phase, t, 90 * MINUTE)
                + 0.002 * noise(phase, t, 20 * MINUTE) + 0.0006 * noise(phase, t, 4 * MINUTE);
    }

    /** Smooth value noise in [-1, 1]: fixed pseudo-random values every {@code scale} ms, eased in between. */
    private static double noise(double phase, long t, long scale) {
        long k = Math.floorDiv(t, scale);
        double f = (t - k * scale) / (double) scale;
        f = f * f * (3 - 2 * f);
        return hash(phase, k) * (1 - f) + hash(phase, k + 1) * f;
    }

    private static double hash(double phase, long k) {
        double r = Math.sin((k % 1000003) * 12.9898 + phase * 78.233) * 43758.5453;
        return 2 * (r - Math.floor(r)) - 1;
    }

    /** USD price of a coin at t (log-linear between the history points), NaN before its first point. */
    public double usd(Coin c, long t) {
        if (t < c.times[0]) {
            return Double.NaN;
        }
        double base = c.prices[c.prices.length - 1];
        for (int i = 1; i < c.times.length; i++) {
            if (t < c.times[i]) {
                double f = (t - c.times[i - 1]) / (double) (c.times[i] - c.times[i - 1]);
                base = Math.exp(Math.log(c.prices[i - 1]) + f * (Math.log(c.prices[i]) - Math.log(c.prices[i - 1])));
                break;
            }
        }
        return base * wiggle(c.phase, t);
    }

    /** USD value of one unit of a currency: a fiat code or a coin symbol. */
    public double usdOf(String currency, long t) {
        Double perUsd = fiatPerUsd.get(currency);
        if (perUsd != null) {
            return 1 / perUsd;
        }
        Coin c = coin(currency);
        return c == null ? Double.NaN : usd(c, t);
    }

    /** Units of {@code to} for one unit of {@code from} at t. */
    public double rate(String from, String to, long t) {
        return usdOf(from, t) / usdOf(to, t);
    }

    public double price(Pair p, long t) {
        double days = t / (double) DAY;
        return usd(p.coin, t) / usdOf(p.quote, t) * (1 + p.exchange.biasBp / 10000)
                * (1 + 0.0004 * Math.sin(2 * Math.PI * days * 24 / 3.1 + p.phase));
    }

    /** 24-hour volume in base units around t. */
    public double volume24h(Pair p, long t) {
        return p.volume24h * (1 + 0.2 * Math.sin(2 * Math.PI * t / (double) DAY + p.phase));
    }

    public Series priceSeries(final Pair p) {
        return new Series() {
            public double at(long t) {
                return price(p, t);
            }
        };
    }

    public Quote quote(Pair p, long now) {
        Quote q = new Quote();
        q.time = now / 1000 * 1000;
        q.last = price(p, q.time);
        q.open = price(p, q.time - DAY);
        double[] range = range(priceSeries(p), q.time - DAY, q.time);
        q.low = range[0];
        q.high = range[1];
        q.change = q.last - q.open;
        q.changePercent = q.change / q.open * 100;
        q.volume = volume24h(p, q.time);
        q.bid = q.last * (1 - p.spreadBp / 20000);
        q.ask = q.last * (1 + p.spreadBp / 20000);
        q.bids = new double[10][];
        q.asks = new double[10][];
        long bucket = q.time / 10000;
        for (int i = 0; i < 10; i++) {
            double step = p.spreadBp / 10000 * 1.5 * i;
            q.bids[i] = new double[]{q.bid * (1 - step), depthSize(p, bucket, i)};
            q.asks[i] = new double[]{q.ask * (1 + step), depthSize(p, bucket, i + 10)};
        }
        return q;
    }

    private static double depthSize(Pair p, long bucket, int level) {
        double r = Math.sin(p.phase * 97 + bucket * 12.9898 + level * 78.233) * 43758.5453;
        r -= Math.floor(r);
        return p.volume24h / 400 * (0.3 + 1.4 * r);
    }

    /** {min, max} of a series over [from, to], sampled at up to 400 points; {NaN, NaN} without data. */
    public static double[] range(Series s, long from, long to) {
        double min = Double.NaN;
        double max = Double.NaN;
        long step = Math.max((to - from) / 400, MINUTE);
        for (long t = from; t <= to; t += step) {
            double v = s.at(t);
            if (!Double.isNaN(v)) {
                min = Double.isNaN(min) ? v : Math.min(min, v);
                max = Double.isNaN(max) ? v : Math.max(max, v);
            }
        }
        double v = s.at(to);
        if (!Double.isNaN(v)) {
            min = Double.isNaN(min) ? v : Math.min(min, v);
            max = Double.isNaN(max) ? v : Math.max(max, v);
        }
        return new double[]{min, max};
    }

    /** The union of two {min, max} ranges (NaN = no data). */
    public static double[] merge(double[] a, double[] b) {
        return new double[]{Double.isNaN(a[0]) ? b[0] : Double.isNaN(b[0]) ? a[0] : Math.min(a[0], b[0]),
                Double.isNaN(a[1]) ? b[1] : Double.isNaN(b[1]) ? a[1] : Math.max(a[1], b[1])};
    }

    // ---------------------------------------------------------------- formatting

    public static String num(double v, int decimals) {
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            return "0";
        }
        return String.format(Locale.US, "%." + decimals + "f", v);
    }

    /** Plain number with up to {@code decimals} decimals and no trailing zeros. */
    public static String plain(double v, int decimals) {
        String s = num(v, decimals);
        if (s.contains(".")) {
            s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return s.equals("-0") ? "0" : s;
    }

    public static String iso(long t) {
        return ISO.format(Instant.ofEpochMilli(t));
    }

    // ---------------------------------------------------------------- XML of symbols (SYM, QUO, DEPTH)

    /**
     * One Symbol element with its quote; {@code decorativeName} is echoed as the client sent it (null = the
     * pair's own), depth is added when asked for.
     */
    public void symbolXml(StringBuilder sb, Pair p, String decorativeName, boolean withDepth, long now) {
        Quote q = quote(p, now);
        Xml.open(sb, "Symbol", "id", p.id, "currency", p.quote,
                "decorativeName", decorativeName == null ? p.decorativeName : decorativeName,
                "isin", "", "name", p.coin.name, "alias", "", "typeID", "0", "shortName", p.shortName,
                "stockExchangeName", p.exchange.name, "stockExchangeID", p.exchange.id,
                "rootID", "", "symbolGroupID", p.coin.groupId, "tickerSymbol", p.base, "flagID", "",
                "secondaryFlagID", "", "hasFuturesOptions", "0", "hasBonds", "0",
                "stockExchangeInfo", p.exchange.name);
        int d = p.decimals;
        List<String> a = new ArrayList<>();
        add(a, "decimals", String.valueOf(d), "volumeDecimals", String.valueOf(p.volumeDecimals),
                "last", num(q.last, d), "changePercent", num(q.changePercent, 2), "change", num(q.change, d),
                "bid", num(q.bid, d), "ask", num(q.ask, d), "open", num(q.open, d), "high", num(q.high, d),
                "low", num(q.low, d), "volume", num(q.volume, p.volumeDecimals), "dateTime", iso(q.time),
                "bidDateTime", iso(q.time), "askDateTime", iso(q.time), "marketPhase", "open", "delay", "0");
        Series s = priceSeries(p);
        long yearStart = ZonedDateTime.ofInstant(Instant.ofEpochMilli(q.time), ZoneOffset.UTC)
                .with(TemporalAdjusters.firstDayOfYear()).truncatedTo(ChronoUnit.DAYS).toInstant().toEpochMilli();
        // Nested windows, shortest first: each range also covers the shorter ones, so a longer window is never narrower.
        String[] names = {"1W", "1M", "3M", "6M", "1Y", "3Y", "5Y", "10Y"};
        long[] days = {7, 30, 91, 182, 365, 3 * 365, 5 * 365, 10 * 365};
        double[] inner = {q.low, q.high};
        double[] ytd = merge(range(s, yearStart, q.time), inner);
        for (int i = 0; i < names.length; i++) {
            long start = q.time - days[i] * DAY;
            inner = merge(range(s, start, q.time), inner);
            if (start >= yearStart) {
                ytd = merge(ytd, inner);
            }
            String low = names[i].equals("1Y") ? "oneYearLow" : "low" + names[i];
            String high = names[i].equals("1Y") ? "oneYearHigh" : "high" + names[i];
            add(a, "historic" + names[i], num(s.at(start), d), low, num(inner[0], d), high, num(inner[1], d));
        }
        add(a, "historicYTD", num(s.at(yearStart), d), "lowYTD", num(ytd[0], d), "highYTD", num(ytd[1], d));
        Xml.empty(sb, "quote", a.toArray(new String[0]));
        if (withDepth) {
            sb.append("<MarketDepth>");
            for (int i = 0; i < q.bids.length; i++) {
                Xml.empty(sb, "Bid", "price", num(q.bids[i][0], d), "size", num(q.bids[i][1], p.volumeDecimals));
                Xml.empty(sb, "Ask", "price", num(q.asks[i][0], d), "size", num(q.asks[i][1], p.volumeDecimals));
            }
            sb.append("</MarketDepth>");
        }
        sb.append("</Symbol>");
    }

    private static void add(List<String> list, String... keyValues) {
        for (String s : keyValues) {
            list.add(s);
        }
    }

    // ---------------------------------------------------------------- configuration and coins

    /** The data configuration (crypto/configuration), the same content as res/raw/crypto_configuration.xml. */
    public String configurationXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<!-- Data configuration of the stand-in servers, made from stubs/server/stub-data.txt; the stand-in serves the same content (crypto/configuration). -->\n"
                + "<DataConfiguration>\n");
        StringBuilder ids = new StringBuilder();
        for (Exchange e : exchanges) {
            ids.append(ids.length() == 0 ? "" : "+").append(e.id);
        }
        sb.append("  <CryptoExchanges ids=\"").append(ids).append("\"/>\n  <CryptoPairs>\n");
        for (Exchange e : exchanges) {
            sb.append("    <group name=\"").append(Xml.esc(e.name)).append("\">\n");
            for (Pair p : pairs) {
                if (p.exchange == e) {
                    sb.append("      <Currency decorativeName=\"").append(Xml.esc(p.decorativeName))
                            .append("\" shown=\"").append(p.shown ? "1" : "0").append("\"/>\n");
                }
            }
            sb.append("    </group>\n");
        }
        return sb.append("  </CryptoPairs>\n</DataConfiguration>\n").toString();
    }

    /** 24-hour volume of a coin over all its pairs, in USD. */
    public double coinVolumeUsd(Coin c, long now) {
        double sum = 0;
        for (Pair p : pairsOf(c)) {
            sum += volume24h(p, now) * usd(c, now);
        }
        return sum;
    }

    /** The coin profile (crypto/coins): coins ranked by market capitalisation. */
    public String coinsXml(long now) {
        List<Coin> ranked = new ArrayList<>(coins);
        ranked.sort((a, b) -> Double.compare(usd(b, now) * b.availableSupply, usd(a, now) * a.availableSupply));
        double totalVolume = 0;
        for (Coin c : coins) {
            totalVolume += coinVolumeUsd(c, now);
        }
        Coin btc = coin("BTC");
        StringBuilder sb = new StringBuilder(Xml.OK);
        int rank = 0;
        for (Coin c : ranked) {
            double price = usd(c, now);
            double before24h = usd(c, now - DAY);
            double before7d = usd(c, now - 7 * DAY);
            double volume = coinVolumeUsd(c, now);
            Xml.open(sb, "CryptoSymbol", "name", c.name, "symbol", c.symbol, "groupId", c.groupId);
            Xml.empty(sb, "Rank", "value", String.valueOf(++rank));
            Xml.empty(sb, "PriceUSD", "value", plain(price, 8));
            Xml.empty(sb, "PriceBTC", "value", plain(price / usd(btc, now), 8));
            Xml.empty(sb, "Volume24hInUSD", "value", num(volume, 0));
            Xml.empty(sb, "VolumePercent", "value", num(volume / totalVolume * 100, 2));
            Xml.empty(sb, "MarketCapUSD", "value", num(price * c.availableSupply, 0));
            Xml.empty(sb, "AvailableSupply", "value", num(c.availableSupply, 0));
            Xml.empty(sb, "TotalSupply", "value", num(c.totalSupply, 0));
            Xml.empty(sb, "PercChange24h", "value", Double.isNaN(before24h) ? "" : num((price / before24h - 1) * 100, 2));
            Xml.empty(sb, "PercChange7d", "value", Double.isNaN(before7d) ? "" : num((price / before7d - 1) * 100, 2));
            sb.append("</CryptoSymbol>");
        }
        return sb.append(Xml.END).toString();
    }

    // ---------------------------------------------------------------- search

    /** Pairs matching a term (case-insensitive) in name, symbol, short name, decorative name or exchange. */
    public List<Pair> search(String term, List<String> exchangeIds) {
        List<Pair> result = new ArrayList<>();
        String t = term.trim().toLowerCase(Locale.US);
        if (t.isEmpty()) {
            return result;
        }
        for (Pair p : pairs) {
            if (exchangeIds != null && !exchangeIds.contains(p.exchange.id)) {
                continue;
            }
            String hay = (p.coin.name + " " + p.base + " " + p.shortName + " " + p.decorativeName + " " + p.id + " "
                    + p.exchange.name).toLowerCase(Locale.US);
            if (hay.contains(t)) {
                result.add(p);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- chart history (data/history, data/portfoliohistory)

    /**
     * A JTraderHistory block for a request "HISTORY <id> <period> [<minutes>] <count>" (spaces or '+'):
     * bars of the series, oldest first, the last one ending now. Volume comes from {@code volume}
     * (volume per day at t) or is 0.
     */
    public static String history(String id, String request, Series series, Series volumePerDay, int decimals, long now) {
        String[] tokens = request.trim().split("[+ ]+");
        String period = tokens.length > 2 ? tokens[2].toLowerCase(Locale.US) : "daily";
        int count = 1;
        int minutes = 15;
        try {
            count = Integer.parseInt(tokens[tokens.length - 1]);
            if (period.startsWith("intraday") && tokens.length > 4) {
                minutes = Integer.parseInt(tokens[3]);
            } else if (period.startsWith("intraday") && period.length() > 8) {
                minutes = Integer.parseInt(period.substring(8));
            }
        } catch (NumberFormatException e) {
            // the defaults stay
        }
        count = Math.max(1, Math.min(count, 5000));
        minutes = Math.max(1, minutes);
        String unit = period.startsWith("intraday") ? "INTRADAY" : period.startsWith("week") ? "WEEKLY"
                : period.startsWith("month") ? "MONTHLY" : "DAILY";
        StringBuilder sb = new StringBuilder("BEGINDATA ").append(id.toUpperCase(Locale.US)).append(' ').append(unit)
                .append(' ').append(unit.equals("INTRADAY") ? minutes : 1).append('\n');
        ZonedDateTime last = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneOffset.UTC);
        switch (unit) {
            case "INTRADAY":
                last = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now / (minutes * MINUTE) * (minutes * MINUTE)), ZoneOffset.UTC);
                break;
            case "DAILY":
                last = last.truncatedTo(ChronoUnit.DAYS);
                break;
            case "WEEKLY":
                last = last.truncatedTo(ChronoUnit.DAYS).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                break;
            default:
                last = last.truncatedTo(ChronoUnit.DAYS).with(TemporalAdjusters.firstDayOfMonth());
        }
        for (int k = count - 1; k >= 0; k--) {
            ZonedDateTime start = step(last, unit, minutes, -k);
            long from = start.toInstant().toEpochMilli();
            long to = Math.min(step(last, unit, minutes, -k + 1).toInstant().toEpochMilli(), now);
            double open = Double.NaN, close = Double.NaN, high = Double.NaN, low = Double.NaN, volume = 0;
            int samples = 12;
            for (int i = 0; i <= samples; i++) {
                long t = from + (to - from) * i / samples;
                double v = series.at(t);
                if (Double.isNaN(v)) {
                    continue;
                }
                open = Double.isNaN(open) ? v : open;
                close = v;
                high = Double.isNaN(high) ? v : Math.max(high, v);
                low = Double.isNaN(low) ? v : Math.min(low, v);
                if (volumePerDay != null && i > 0) {
                    volume += volumePerDay.at(t) * ((to - from) / (double) samples) / DAY;
                }
            }
            if (Double.isNaN(close)) {
                continue;
            }
            sb.append(BAR.format(start)).append(';').append(num(open, decimals)).append(';').append(num(high, decimals))
                    .append(';').append(num(low, decimals)).append(';').append(num(close, decimals)).append(';')
                    .append(plain(volume, 4)).append(";0;\n");
        }
        return sb.append("---packet end---").toString();
    }

    private static ZonedDateTime step(ZonedDateTime t, String unit, int minutes, int n) {
        switch (unit) {
            case "INTRADAY":
                return t.plusMinutes((long) minutes * n);
            case "DAILY":
                return t.plusDays(n);
            case "WEEKLY":
                return t.plusWeeks(n);
            default:
                return t.plusMonths(n);
        }
    }
}
