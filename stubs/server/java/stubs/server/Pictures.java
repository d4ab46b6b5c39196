// Stand-in for the app's servers: the images it serves, drawn with java.awt (headless) and written as PNG:
// chart-engine sparklines of a pair's prices (data/chartengine) and plain news pictures and their crops (trending/picture).
package stubs.server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

final class Pictures {

    private static final DateTimeFormatter RANGE = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm");
    /** The chart engine's date ranges are wall time of this zone. */
    private static final ZoneId CHART_ZONE = ZoneId.of("Europe/Vienna");

    private Pictures() {
    }

    /** ";key:value;key:value" into a map (first ':' splits). */
    static Map<String, String> command(String command) {
        Map<String, String> map = new HashMap<>();
        for (String part : command.split(";")) {
            int colon = part.indexOf(':');
            if (colon > 0) {
                map.put(part.substring(0, colon).trim(), part.substring(colon + 1).trim());
            }
        }
        return map;
    }

    static Color color(String value, Color fallback) {
        if (value == null || !value.startsWith("#")) {
            return fallback;
        }
        try {
            long v = Long.parseLong(value.substring(1), 16);
            return value.length() > 7 ? new Color((int) v, true) : new Color((int) v);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** {from, to} of a chart-engine date range: "start/end" in chart-zone wall time, or 1d/1w/1m/3m/6m/1y. */
    static long[] range(String daterange, long now) {
        if (daterange != null && daterange.contains("/")) {
            try {
                String[] ends = daterange.split("/");
                return new long[]{LocalDateTime.parse(ends[0], RANGE).atZone(CHART_ZONE).toInstant().toEpochMilli(),
                        Math.min(now, LocalDateTime.parse(ends[1], RANGE).atZone(CHART_ZONE).toInstant().toEpochMilli())};
            } catch (RuntimeException e) {
                // falls through to the last day
            }
        }
        String[] codes = {"1w", "1m", "3m", "6m", "1y"};
        long[] days = {7, 30, 91, 182, 365};
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(daterange)) {
                return new long[]{now - days[i] * Market.DAY, now};
            }
        }
        return new long[]{now - Market.DAY, now};
    }

    /** A line (or mountain) chart of the series over [from, to]. */
    static byte[] chart(Market.Series series, long from, long to, int width, int height, Map<String, String> command) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color back = color(command.get("backcolor"), null);
        if (back != null) {
            g.setColor(back);
            g.fillRect(0, 0, width, height);
        }
        int points = Math.max(2, Math.min(width, 300));
        double[] values = new double[points];
        double min = Double.NaN;
        double max = Double.NaN;
        for (int i = 0; i < points; i++) {
            values[i] = series.at(from + (to - from) * i / (points - 1));
            if (!Double.isNaN(values[i])) {
                min = Double.isNaN(min) ? values[i] : Math.min(min, values[i]);
                max = Double.isNaN(max) ? values[i] : Math.max(max, values[i]);
            }
        }
        if (!Double.isNaN(min)) {
            double pad = (max - min) * 0.08 + Math.abs(max) * 1e-6;
            min -= pad;
            max += pad;
            float lineWidth = 2;
            try {
                lineWidth = Float.parseFloat(command.getOrDefault("mainLineWidth", "2"));
            } catch (NumberFormatException e) {
                // keeps 2
            }
            Path2D.Double line = new Path2D.Double();
            boolean started = false;
            double firstX = 0;
            double lastX = 0;
            for (int i = 0; i < points; i++) {
                if (Double.isNaN(values[i])) {
                    continue;
                }
                double x = (width - 1) * i / (double) (points - 1);
                double y = (height - 1) * (1 - (values[i] - min) / (max - min));
                if (!started) {
                    line.moveTo(x, y);
                    firstX = x;
                    started = true;
                } else {
                    line.lineTo(x, y);
                }
                lastX = x;
            }
            Color main = color(command.get("maincolor"), Color.WHITE);
            if ("mountain".equals(command.get("main.style"))) {
                Path2D.Double area = new Path2D.Double(line);
                area.lineTo(lastX, height);
                area.lineTo(firstX, height);
                area.closePath();
                g.setColor(main);
                g.fill(area);
                g.setColor(color(command.get("mainedgecolor"), new Color(main.getRGB() | 0xff000000)));
            } else {
                g.setColor(main);
            }
            g.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(line);
        }
        g.dispose();
        return png(image);
    }

    /** A plain picture for a news article: a coloured square with a lighter disc, derived from its id. */
    static byte[] picture(String seed, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        float hue = (seed.hashCode() & 0xffff) / 65536f;
        g.setColor(Color.getHSBColor(hue, 0.55f, 0.55f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.getHSBColor(hue, 0.35f, 0.9f));
        int d = Math.min(width, height) / 2;
        g.fillOval((width - d) / 2, (height - d) / 2, d, d);
        g.dispose();
        return png(image);
    }

    static byte[] png(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
