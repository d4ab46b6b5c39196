/*
 * Keeps an order book as two lists of StringPair, bids and asks, plus a decimals count, and can be
 * parcelled. Rows are appended with addBid and addAsk and read by index; an index past the end
 * gives null. getSize gives the row count of the longer side. getSizeRatio sums the second value
 * of every row on each side and divides the bid total by the ask total.
 */
package com.sollaro.android.crypto.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.sollaro.android.crypto.util.Formatters;
import com.sollaro.android.crypto.util.TTLog;

import java.util.ArrayList;

public class MarketDepth implements Parcelable {

    private ArrayList<StringPair> bids;
    private ArrayList<StringPair> asks;

    /**
     * Both constructors overwrite this, so the default of 2 never survives construction.
     */
    public int decimals = 2; // default value

    public MarketDepth(final int dec)
    {
        bids = new ArrayList<>();
        asks = new ArrayList<>();

        decimals = dec;
    }

    protected MarketDepth(Parcel in)
    {
        decimals = in.readInt();
        bids = new ArrayList<>();
        // A flag byte of 1 means a list follows; with 0 the list stays empty, so a list that was
        // null before parcelling comes back empty.
        if (in.readByte() == 0x01)
        {
            in.readList(bids, StringPair.class.getClassLoader());
        }

        asks = new ArrayList<>();
        if (in.readByte() == 0x01)
        {
            in.readList(asks, StringPair.class.getClassLoader());
        }
    }

    public void addBid(StringPair sp)
    {
        getBids().add(sp);
    }

    public void addAsk(StringPair sp)
    {
        getAsks().add(sp);
    }

    public String toString()
    {
        String ret = "Bids: \n";

        for (Pair<String, String> p : getBids())
        {
            ret += p.first + " - " + p.second + "\n";
        }

        ret += "Asks: \n";
        for (Pair<String, String> p : getAsks())
        {
            ret += p.first + " - " + p.second + "\n";
        }
        return ret;

    }

    public StringPair getBid(int line)
    {
        // Returns null once line reaches the bid count, so a caller can walk up to getSize even
        // when bids are shorter than asks.
        if (line >= bids.size()) return null;
        return (StringPair) getBids().get(line);
    }

    public StringPair getAsk(int line)
    {
        if (line >= asks.size()) return null;

        return (StringPair) getAsks().get(line);
    }

    public int getSize()
    {
        ArrayList<StringPair> longer;

        // e.g. 3 asks and 5 bids give 5; if either list is null the result is 0.
        if (asks == null || bids == null)
            return 0;

        longer = getAsks().size() > getBids().size() ? getAsks() : getBids();

        return longer.size();
    }

    public ArrayList<StringPair> getBids()
    {
        return bids;
    }

    public void setBids(ArrayList<StringPair> bids)
    {
        this.bids = bids;
    }

    public ArrayList<StringPair> getAsks()
    {
        return asks;
    }

    public void setAsks(ArrayList<StringPair> asks)
    {
        this.asks = asks;
    }

    public double getSizeRatio()
    {
        double s1 = 0;
        double s2 = 0;

        // Commas are removed before parsing; e.g. asks "1,000" and "500" sum to 1500 and bids
        // "3,000" sum to 3000, giving 2.0. One unparseable row makes the whole result 0.
        try
        {
            for (StringPair ap : getAsks())
            {
                double sd = Formatters.parseStringToDouble(ap.second.replaceAll(",", ""));
                s1 += sd;
            }

            for (StringPair bp : getBids())
            {
                double sd = Formatters.parseStringToDouble(bp.second.replaceAll(",", ""));
                s2 += sd;
            }
        }
        catch (Exception e)
        {
            TTLog.e("Exception",getClass().getName()+" getSizeRatio " + e.toString());
            return 0;
        }

        // With no ask volume the divisor becomes 1, so the result is the raw bid total instead of
        // a division by zero.
        if (s1 == 0) s1 = 1;
        return s2 / s1;

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(decimals);
        // Each list is preceded by a presence flag that the Parcel constructor checks before
        // reading.
        if (bids == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(bids);
        }
        if (asks == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(asks);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MarketDepth> CREATOR = new Creator<MarketDepth>() {
        @Override
        public MarketDepth createFromParcel(Parcel in) {
            return new MarketDepth(in);
        }

        @Override
        public MarketDepth[] newArray(int size) {
            return new MarketDepth[size];
        }
    };
}
