package com.sollaro.android.crypto.model;

/**
 * One row of the market depth table: the bid and the ask at the same depth level.
 */
public class MarketDepthLine {
    public double bidPrice;
    public double bidSize;
    public double askPrice;
    public double askSize;

    public MarketDepthLine(double bidPrice, double bidSize, double askPrice, double askSize) {
        this.bidPrice = bidPrice;
        this.bidSize = bidSize;
        this.askPrice = askPrice;
        this.askSize = askSize;
    }
}
