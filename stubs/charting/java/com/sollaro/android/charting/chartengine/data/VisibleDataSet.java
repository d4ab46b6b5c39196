/*
 * Stand-in for the missing charting library com.sollaro.android.charting, which no registry serves.
 * Written from the app's calls; it holds only what the app uses.
 */
package com.sollaro.android.charting.chartengine.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The bars a chart shows, oldest first.
 */
public class VisibleDataSet {

    /**
     * One row of the data block: its time and values, 0 open, 1 high, 2 low, 3 close.
     */
    public static class Bar {

        private final long time;
        private final double[] values;

        Bar(long time, double[] values) {
            this.time = time;
            this.values = values;
        }

        /**
         * A row with fewer values than asked for (portfolio data) answers with its last value.
         */
        public double getValue(int index) {
            return values[Math.min(index, values.length - 1)];
        }
    }

    private final List<Bar> bars;

    private VisibleDataSet(List<Bar> bars) {
        this.bars = bars;
    }

    /**
     * Reads a block "BEGINDATA ..." / "yyyy-MM-dd-HH-mm;open;high;low;close;..." / "---packet end---".
     * Header, blank and other lines without ';' are skipped, as are rows whose date or values do
     * not parse and rows with close 0 (the placeholder block of a failed parse). Rows are sorted by
     * time.
     */
    public static VisibleDataSet parse(String block) {
        List<Bar> bars = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
        for (String line : (block == null ? "" : block).split("\n")) {
            line = line.trim();
            if (line.startsWith("---packet end---")) {
                break;
            }
            if (line.contains("BEGINDATA") || line.indexOf(';') < 0) {
                continue;
            }
            String[] fields = line.split(";");
            List<Double> values = new ArrayList<>();
            try {
                long time = dateFormat.parse(fields[0].trim()).getTime();
                for (int i = 1; i < fields.length; i++) {
                    if (!fields[i].trim().isEmpty()) {
                        values.add(Double.parseDouble(fields[i].trim()));
                    }
                }
                if (values.isEmpty()) {
                    continue;
                }
                double[] barValues = new double[Math.min(values.size(), 4)];
                for (int i = 0; i < barValues.length; i++) {
                    barValues[i] = values.get(i);
                }
                Bar bar = new Bar(time, barValues);
                if (bar.getValue(3) != 0) {
                    bars.add(bar);
                }
            } catch (ParseException | NumberFormatException e) {
                // a row that does not read as data is left out
            }
        }
        Collections.sort(bars, new Comparator<Bar>() {
            @Override
            public int compare(Bar a, Bar b) {
                return Long.compare(a.time, b.time);
            }
        });
        return new VisibleDataSet(bars);
    }

    public int size() {
        return bars.size();
    }

    public Bar getBarAtIndex(int index) {
        return bars.get(index);
    }

    /**
     * [0] the highest high, [1] the lowest low; both 0 for an empty set.
     */
    public double[] getHighestHighAndLowestLow() {
        if (bars.isEmpty()) {
            return new double[]{0, 0};
        }
        double high = -Double.MAX_VALUE;
        double low = Double.MAX_VALUE;
        for (Bar bar : bars) {
            high = Math.max(high, bar.getValue(1));
            low = Math.min(low, bar.getValue(2));
        }
        return new double[]{high, low};
    }
}
