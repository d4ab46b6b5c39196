/*
 * Holds one market quote for an instrument as display-ready strings plus a few parsed dates and
 * doubles, and passes it between Android components as a Parcelable. Setters take raw strings from
 * a snapshot feed (ISO timestamps) or a push feed (full date-time strings), and log and swallow
 * parse failures. For company figures they store pre-formatted text with a million or billion
 * suffix. Getters turn stored values into screen text, substituting "-" for missing, zero or
 * unparsable data and adding "+" to positive changes. calculatePerformance must run after last,
 * changePercent and the historic closes are set, and writeToParcel and the Parcel constructor must
 * keep the same field order.
 */
package com.sollaro.android.crypto.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.util.Formatters;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Parcelable so it can be carried in an Intent or Bundle; CREATOR below rebuilds instances through
 * the Parcel constructor.
 */
public class Quote implements Parcelable {
    /**
     * change and changePercent are kept as received text. changePercentExists records whether a
     * non-empty change percent was supplied, and every sign test checks it before parsing
     * changePercent.
     */
    private String change = "0";
    private String changePercent = "0";
    private boolean changePercentExists = false;
    private String last = "";
    /**
     * Parsed timestamps; they stay null until a setter parses a value, and are written to parcels
     * as -1 while null.
     */
    private Date dateTime;
    private Date bidDateTime;
    private Date askDateTime;
    private String volume = "0";
    /**
     * Bid and ask default to "-" so an unset quote shows a placeholder; the intraday range fields
     * start empty.
     */
    public String bid = "-";
    public String ask = "-";
    public String high = "";
    public String low = "";
    public String open = "";
    private String operatingResult = "";
    private String ebitda = "";
    private String netIncome = "";
    private String dividendYieldTTM = "";
    private String peRatioTTM = "";
    private String pbRatioMRQ = "";
    private String netMarginTTM = "";
    private String totalTurnover = "";
    private String sales = "";
    private String sharpeRatio1Y = "";
    private String sharpeRatio5Y = "";
    private String sharpeRatio10Y = "";
    public String historicClose = "";
    public String openInterest = "";
    public String settlementPrice = "";
    public String settlementDate = "";
    /**
     * Number of decimals the Sharpe ratio setters use when formatting, so it must hold the wanted
     * precision before those setters run. decimalsVolume is parcelled but not read anywhere in
     * this class.
     */
    public int decimals = 6;
    public int decimalsVolume = 0;
    public String marketPhase = "";
    public String delay = "";
    /**
     * True only after setDateTime or setDateTimeFromPush parsed successfully. A later failed parse
     * clears it even though dateTime keeps its previous value. getTime and getAskTime return "-"
     * while it is false.
     */
    boolean dateTimeIsSet = false;

    /**
     * Set by calculatePerformance: 1D always, the others only when the matching historic close is
     * non-zero. getPerformanceExists reads them.
     */
    private boolean hasPerformance1D = false;
    private boolean hasPerformance1W = false;
    private boolean hasPerformance1M = false;
    private boolean hasPerformance3M = false;
    private boolean hasPerformance6M = false;
    private boolean hasPerformanceYTD = false;
    private boolean hasPerformance1Y = false;
    private boolean hasPerformance3Y = false;
    private boolean hasPerformance5Y = false;
    private boolean hasPerformance10Y = false;

    /**
     * Period returns stored as fractions, so 0.05 means five percent; calculatePerformance fills
     * them.
     */
    private double performance1D;
    private double performance1W;
    private double performance1M;
    private double performance3M;
    private double performance6M;
    private double performanceYTD;
    private double performance1Y;
    private double performance3Y;
    private double performance5Y;
    private double performance10Y;

    /**
     * Reference closing prices for each period, parsed by the setHistoric setters; 0.0 means
     * missing and disables the matching return.
     */
    private double historic1W;
    private double historic1M;
    private double historic3M;
    private double historic6M;
    private double historicYTD;
    private double historic1Y;
    private double historic3Y;
    private double historic5Y;
    private double historic10Y;

    /**
     * Period highs and lows are public, start out null and are read by period key through getHigh
     * and getLow.
     */
    public String high1W;
    public String high1M;
    public String high3M;
    public String high6M;
    public String highYTD;
    public String high1Y;
    public String high3Y;
    public String high5Y;
    public String high10Y;

    public String low1W;
    public String low1M;
    public String low3M;
    public String low6M;
    public String lowYTD;
    public String low1Y;
    public String low3Y;
    public String low5Y;
    public String low10Y;

    /**
     * Neither written to nor read from a Parcel, so a quote rebuilt from a parcel has no market
     * depth.
     */
    private MarketDepth marketDepth;

    public Quote() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field in one method without the other shifts every later value.
     */
    protected Quote(Parcel in) {
        performance1D = in.readDouble();
        performance1W = in.readDouble();
        performance1M = in.readDouble();
        performance3M = in.readDouble();
        performance6M = in.readDouble();
        performanceYTD = in.readDouble();
        performance1Y = in.readDouble();
        performance3Y = in.readDouble();
        performance5Y = in.readDouble();
        performance10Y = in.readDouble();

        historic1W = in.readDouble();
        historic1M = in.readDouble();
        historic3M = in.readDouble();
        historic6M = in.readDouble();
        historicYTD = in.readDouble();
        historic1Y = in.readDouble();
        historic3Y = in.readDouble();
        historic5Y = in.readDouble();
        historic10Y = in.readDouble();

        // Booleans travel as one byte each, and any non-zero byte reads back as true.
        hasPerformance1D = in.readByte() != 0x00;
        hasPerformance1W = in.readByte() != 0x00;
        hasPerformance1M = in.readByte() != 0x00;
        hasPerformance3M = in.readByte() != 0x00;
        hasPerformance6M = in.readByte() != 0x00;
        hasPerformanceYTD = in.readByte() != 0x00;
        hasPerformance1Y = in.readByte() != 0x00;
        hasPerformance3Y = in.readByte() != 0x00;
        hasPerformance5Y = in.readByte() != 0x00;
        hasPerformance10Y = in.readByte() != 0x00;

        high1W = in.readString();
        high1M = in.readString();
        high3M = in.readString();
        high6M = in.readString();
        highYTD = in.readString();
        high1Y = in.readString();
        high3Y = in.readString();
        high5Y = in.readString();
        high10Y = in.readString();

        low1W = in.readString();
        low1M = in.readString();
        low3M = in.readString();
        low6M = in.readString();
        lowYTD = in.readString();
        low1Y = in.readString();
        low3Y = in.readString();
        low5Y = in.readString();
        low10Y = in.readString();

        // changePercent comes back as text; whether it is meaningful is only known from
        // changePercentExists, read at the very end.
        changePercent = in.readString();
        change = in.readString();
        last = in.readString();

        // -1 marks a null date, so a Date whose epoch millisecond value is exactly -1 would come
        // back as null.
        long tmpDateTime = in.readLong();
        dateTime = tmpDateTime != -1 ? new Date(tmpDateTime) : null;
        long tmpBidDateTime = in.readLong();
        bidDateTime = tmpBidDateTime != -1 ? new Date(tmpBidDateTime) : null;
        long tmpAskDateTime = in.readLong();
        askDateTime = tmpAskDateTime != -1 ? new Date(tmpAskDateTime) : null;

        volume = in.readString();
        bid = in.readString();
        ask = in.readString();
        high = in.readString();
        low = in.readString();
        open = in.readString();

        operatingResult = in.readString();
        ebitda = in.readString();
        netIncome = in.readString();
        dividendYieldTTM = in.readString();
        peRatioTTM = in.readString();
        pbRatioMRQ = in.readString();
        netMarginTTM = in.readString();


        totalTurnover = in.readString();
        sales = in.readString();

        sharpeRatio1Y = in.readString();
        sharpeRatio5Y = in.readString();
        sharpeRatio10Y = in.readString();

        historicClose = in.readString();
        openInterest = in.readString();
        settlementPrice = in.readString();
        settlementDate = in.readString();

        decimals = in.readInt();
        decimalsVolume = in.readInt();

        marketPhase = in.readString();
        delay = in.readString();

        dateTimeIsSet = in.readByte() != 0;
        changePercentExists = in.readByte() != 0;
    }

    /**
     * Both sign tests parse changePercent, not change. They return false when no change percent
     * exists or when it parses to exactly zero.
     */
    public boolean isChangeNegative() {
        return changePercentExists && Formatters.parseFullDouble(changePercent) < 0.0;
    }

    public boolean isChangePositive() {
        return changePercentExists && Formatters.parseFullDouble(changePercent) > 0.0;
    }

    /**
     * An empty string marks the percent as missing without replacing the stored text. The last
     * valid value survives, but getChangePercent() then shows "-".
     */
    public void setChangePercent(String changePercent) {
        if (changePercent.equals("")) {
            changePercentExists = false;
            return;
        }
        this.changePercent = changePercent;
        changePercentExists = true;
    }

    public String getChangePercent() {
        return getChangePercent(false);
    }

    //if disableEmpty = true, never will return "-", even if any data is not present
    public String getChangePercent(boolean disableEmpty) {
        // With disableEmpty true, the stored text (initially "0") is returned even when no percent
        // was supplied.
        if (!disableEmpty && !changePercentExists) {
            return "-";
        }
        // Only positive values get a "+"; a negative value keeps the sign its stored text already
        // carries. Example: "1.25" gives "+1.25", and "-0.80" stays "-0.80".
        String prefix = "";
        if (isChangePositive()) {
            prefix = "+";
        }
        // A value Util.isZero treats as zero is returned as stored, without any prefix.
        if (Util.isZero(changePercent)) {
            return changePercent;
        }
        return prefix + changePercent;
    }

    public void setLast(String last) {
        this.last = last;
    }

    public String getLast() {
        return last;
    }

    /**
     * The "+" here follows the sign of changePercent, not of change itself. With change "0.42" and
     * changePercent "0.30" the result is "+0.42"; if no change percent exists, no prefix is added.
     */
    public String getChange() {
        String str = "";
        if (isChangePositive()) {
            str = "+";
        }
        if (Util.isZero(change)) {
            return change;
        }
        return str + change;
    }

    /**
     * Push-feed variant: it parses with parseFullDateTimeString, whereas setDateTime parses ISO
     * text. Empty input leaves dateTime and dateTimeIsSet untouched.
     */
    public void setDateTimeFromPush(String dateTimeString) {
        if (dateTimeString.equals("")) {
            return;
        }
        // A 10-character value is treated as a date without time and gets a noon time of day
        // appended before parsing, so it does not land on the midnight value that getTime hides as
        // "-".
        if (dateTimeString.length() == 10) { //If has only Date, add 12 hours
            dateTimeString += " 12:00:00";
        }
        try {
            this.dateTime = Formatters.parseFullDateTimeString(dateTimeString);
            dateTimeIsSet = true;
        } catch (Exception e) {
            // On failure the flag is cleared but dateTime keeps any earlier value, so getDate can
            // still format an older date while getTime shows "-".
            TTLog.e("Exception", getClass().getName() + " setDateTimeFromPush " + e.toString());
            dateTimeIsSet = false;
        }
    }

    public void setDateTime(String dateTimeString) {
        if (dateTimeString.equals("")) {
            return;
        }
        try {
            // Snapshot variant, with the same empty-string and failure handling as
            // setDateTimeFromPush but without the date-only padding.
            this.dateTime = Formatters.parseISODateTimeString(dateTimeString);
            dateTimeIsSet = true;
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setDateTime " + e.toString());
            dateTimeIsSet = false;
        }
    }

    /**
     * Bid and ask timestamps have ISO and push variants like dateTime. Empty input is ignored, and
     * a parse failure is only logged and leaves the previous timestamp. None of these touch
     * dateTimeIsSet.
     */
    public void setBidDateTime(String time) {
        if (time.equals("")) {
            return;
        }
        try {
            bidDateTime = Formatters.parseISODateTimeString(time);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setBidDateTime " + e.toString());
        }
    }

    public void setBidDateTimeFromPush(String time) {
        if (time.equals("")) {
            return;
        }
        try {
            bidDateTime = Formatters.parseFullDateTimeString(time);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setBidDateTimeFromPush " + e.toString());
        }
    }

    public void setAskDateTime(String time) {
        if (time.equals("")) {
            return;
        }
        try {
            askDateTime = Formatters.parseISODateTimeString(time);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setAskDateTime " + e.toString());
        }
    }

    public void setAskDateTimeFromPush(String time) {
        if (time.equals("")) {
            return;
        }
        try {
            askDateTime = Formatters.parseFullDateTimeString(time);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setAskDateTimeFromPush " + e.toString());
        }
    }

    /**
     * Not gated by dateTimeIsSet, so the result depends only on bidDateTime; any exception from
     * formatting is logged and turns into "-".
     */
    public String getBidTime() {
        try {
            return Formatters.formatToTimeOnlyDetailsFormat(bidDateTime);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " getBidTime " + e.toString());
            return "-";
        }
    }

    /**
     * Unlike getBidTime, this is gated by dateTimeIsSet, the flag for the main quote time, not by
     * whether askDateTime was parsed.
     */
    public String getAskTime() {
        if (dateTimeIsSet) {
            try {
                return Formatters.formatToTimeOnlyDetailsFormat(askDateTime);
            } catch (Exception e) {
                TTLog.e("Exception", getClass().getName() + " getAskTime " + e.toString());
                return "-";
            }
        }

        return "-";
    }


    /**
     * Returns the formatted time of the main quote timestamp, or "-" when no time was parsed, the
     * time is midnight, or formatting fails.
     */
    public String getTime() {
        if (dateTimeIsSet) {
            try {
                // The calendar uses the device's default time zone, so the midnight test below is
                // made in local time.
                Calendar cal = GregorianCalendar.getInstance();
                cal.setTime(dateTime);

                // A time of exactly 00:00:00 is taken as a date without time of day and shown as
                // "-"; 00:00:01 would still be formatted.
                if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0 && cal.get(Calendar.SECOND) == 0) {
                    return "-";
                }

                return Formatters.formatToTimeOnlyDetailsFormat(dateTime);
            } catch (Exception e) {
                TTLog.e("Exception", getClass().getName() + " getTime " + e.toString());
                return "-";
            }
        }

        return "-";
    }

    /**
     * Not gated by dateTimeIsSet; an exception while formatting dateTime is logged and becomes
     * "-".
     */
    public String getDate() {
        try {
            return Formatters.formatToShortDateString(dateTime);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " getDate " + e.toString());
            return "-";
        }
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setChange(String change) {
        this.change = change;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public String getVolume() {
        return volume;
    }

    /**
     * Parses the stored volume text and reformats it with the given number of decimals; any
     * failure is logged and yields "-". The no-argument overload returns the raw text.
     */
    public String getVolume(int decimals) {
        try {
            return Formatters.formatToStandardNumber(Formatters.parseFullDouble(volume), decimals);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " getVolumeString " + e.toString());
            return "-";
        }
    }

    /**
     * Each historic setter parses one reference close. On failure the old value is kept (0.0
     * unless set before), and calculatePerformance then treats that period as missing.
     */
    public void setHistoric1W(String historic1W) {
        try {
            this.historic1W = Formatters.parseStringToDouble(historic1W);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setHistoric1W " + e.toString());
        }
    }

    public void setHistoric1M(String historic1M) {
        try {
            this.historic1M = Formatters.parseStringToDouble(historic1M);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setHistoric1M " + e.toString());
        }
    }

    public void setHistoric3M(String historic3M) {
        try {
            this.historic3M = Formatters.parseStringToDouble(historic3M);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setHistoric3M " + e.toString());
        }
    }

    public void setHistoric6M(String historic6M) {
        try {
            this.historic6M = Formatters.parseStringToDouble(historic6M);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setHistoric6M " + e.toString());
        }
    }

    public void setHistoricYTD(String historicYTD) {
        try {
            this.historicYTD = Formatters.parseStringToDouble(historicYTD);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setHistoricYTD " + e.toString());
        }
    }

    public void setHistoric1Y(String historic1Y) {
        try {
            this.historic1Y = Formatters.parseStringToDouble(historic1Y);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setHistoric1Y " + e.toString());
        }
    }

    public void setHistoric3Y(String historic3Y) {
        try {
            this.historic3Y = Formatters.parseStringToDouble(historic3Y);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setHistoric3Y " + e.toString());
        }
    }

    public void setHistoric5Y(String historic5Y) {
        try {
            this.historic5Y = Formatters.parseStringToDouble(historic5Y);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setHistoric5Y " + e.toString());
        }
    }

    public void setHistoric10Y(String historic10Y) {
        try {
            this.historic10Y = Formatters.parseStringToDouble(historic10Y);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setHistoric10Y " + e.toString());
        }
    }

    /**
     * Derives every period return from current state, so call it after setLast, setChangePercent
     * and the historic setters. Calling it again after new values arrive recomputes all periods.
     */
    public void calculatePerformance() {
        double changePercentD = Formatters.parseFullDouble(changePercent);
        double lastDouble = Formatters.parseFullDouble(last);
        hasPerformance1D = true;
        // The one-day return comes straight from the percent text, scaled to a fraction: "2.5"
        // becomes 0.025. It is flagged as existing even when no change percent was supplied, in
        // which case changePercent still holds its default or last valid text.
        performance1D = changePercentD / 100;

        // Return = (last - historic) / |historic|. Example: last 110 and historic 100 give 0.10;
        // last -40 and historic -50 give 10 / 50 = 0.20, the absolute value keeping the sign of
        // the move. A zero historic sets the return to 0 without dividing and leaves the flag as
        // it was.
        if (historic1W != 0.0) {
            performance1W = (lastDouble - historic1W) / Math.abs(historic1W);
            hasPerformance1W = true;
        } else {
            performance1W = 0;
        }

        if (historic1M != 0.0) {
            performance1M = (lastDouble - historic1M) / Math.abs(historic1M);
            hasPerformance1M = true;
        } else {
            performance1M = 0;
        }

        if (historic3M != 0.0) {
            performance3M = (lastDouble - historic3M) / Math.abs(historic3M);
            hasPerformance3M = true;
        } else {
            performance3M = 0;
        }

        if (historic6M != 0.0) {
            performance6M = (lastDouble - historic6M) / Math.abs(historic6M);
            hasPerformance6M = true;
        } else {
            performance6M = 0;
        }

        if (historicYTD != 0.0) {
            performanceYTD = (lastDouble - historicYTD) / Math.abs(historicYTD);
            hasPerformanceYTD = true;
        } else {
            performanceYTD = 0;
        }

        if (historic1Y != 0.0) {
            performance1Y = (lastDouble - historic1Y) / Math.abs(historic1Y);
            hasPerformance1Y = true;
        } else {
            performance1Y = 0;
        }

        if (historic3Y != 0.0) {
            performance3Y = (lastDouble - historic3Y) / Math.abs(historic3Y);
            hasPerformance3Y = true;
        } else {
            performance3Y = 0;
        }

        if (historic5Y != 0.0) {
            performance5Y = (lastDouble - historic5Y) / Math.abs(historic5Y);
            hasPerformance5Y = true;
        } else {
            performance5Y = 0;
        }

        if (historic10Y != 0.0) {
            performance10Y = (lastDouble - historic10Y) / Math.abs(historic10Y);
            hasPerformance10Y = true;
        } else {
            performance10Y = 0;
        }
    }

    /**
     * Formats the fraction from getPerformance as a percent, adding "+" only when it is strictly
     * positive. Unknown frames and periods without data yield 0, shown without a sign.
     */
    public String getPerformanceString(String frame) {
        double performance = getPerformance(frame);
        String prefix = "";

        if (performance > 0) {
            prefix = "+";
        }

        return prefix + Formatters.formatToPercent(performance);
    }

    /**
     * Frame keys are lowercase and matched exactly: "1d", "1w", "1m", "3m", "6m", "ytd", "1y",
     * "3y", "5y", "10y". Any other key returns false, and a null frame throws
     * NullPointerException.
     */
    public boolean getPerformanceExists(String frame) {
        boolean exists = false;
        if (frame.equals("1d")) {
            exists = hasPerformance1D;
        } else if (frame.equals("1w")) {
            exists = hasPerformance1W;
        } else if (frame.equals("1m")) {
            exists = hasPerformance1M;
        } else if (frame.equals("3m")) {
            exists = hasPerformance3M;
        } else if (frame.equals("6m")) {
            exists = hasPerformance6M;
        } else if (frame.equals("ytd")) {
            exists = hasPerformanceYTD;
        } else if (frame.equals("1y")) {
            exists = hasPerformance1Y;
        } else if (frame.equals("3y")) {
            exists = hasPerformance3Y;
        } else if (frame.equals("5y")) {
            exists = hasPerformance5Y;
        } else if (frame.equals("10y")) {
            exists = hasPerformance10Y;
        }

        return exists;
    }

    /**
     * Uses the same keys as getPerformanceExists. An unmatched key returns 0, which looks the same
     * as a real zero return; only getPerformanceExists tells them apart.
     */
    public double getPerformance(String frame) {
        double performance = 0;
        if (frame.equals("1d")) {
            performance = performance1D;
        } else if (frame.equals("1w")) {
            performance = performance1W;
        } else if (frame.equals("1m")) {
            performance = performance1M;
        } else if (frame.equals("3m")) {
            performance = performance3M;
        } else if (frame.equals("6m")) {
            performance = performance6M;
        } else if (frame.equals("ytd")) {
            performance = performanceYTD;
        } else if (frame.equals("1y")) {
            performance = performance1Y;
        } else if (frame.equals("3y")) {
            performance = performance3Y;
        } else if (frame.equals("5y")) {
            performance = performance5Y;
        } else if (frame.equals("10y")) {
            performance = performance10Y;
        }

        return performance;
    }

    /**
     * "1d" reads the intraday low field and the other keys read the period fields. The checks are
     * separate ifs, but the keys are distinct, so at most one matches; an unknown key keeps "-".
     */
    public String getLow(String frame) {
        String low = "-";
        if (frame.equals("1d")) {
            low = this.low;
        }
        if (frame.equals("1w")) {
            low = this.low1W;
        }
        if (frame.equals("1m")) {
            low = this.low1M;
        }
        if (frame.equals("3m")) {
            low = this.low3M;
        }
        if (frame.equals("6m")) {
            low = this.low6M;
        }
        if (frame.equals("ytd")) {
            low = this.lowYTD;
        }
        if (frame.equals("1y")) {
            low = this.low1Y;
        }
        if (frame.equals("3y")) {
            low = this.low3Y;
        }
        if (frame.equals("5y")) {
            low = this.low5Y;
        }
        if (frame.equals("10y")) {
            low = this.low10Y;
        }

        // Values Util.isZero reports as zero are shown as "-", so a zero low counts as no data.
        if (Util.isZero(low)) {
            low = "-";
        }

        return low;
    }

    /**
     * Mirrors getLow for highs: "1d" uses the intraday high, and unknown keys or zero values give
     * "-".
     */
    public String getHigh(String frame) {
        String high = "-";
        if (frame.equals("1d")) {
            high = this.high;
        }
        if (frame.equals("1w")) {
            high = this.high1W;
        }
        if (frame.equals("1m")) {
            high = this.high1M;
        }
        if (frame.equals("3m")) {
            high = this.high3M;
        }
        if (frame.equals("6m")) {
            high = this.high6M;
        }
        if (frame.equals("ytd")) {
            high = this.highYTD;
        }
        if (frame.equals("1y")) {
            high = this.high1Y;
        }
        if (frame.equals("3y")) {
            high = this.high3Y;
        }
        if (frame.equals("5y")) {
            high = this.high5Y;
        }
        if (frame.equals("10y")) {
            high = this.high10Y;
        }

        if (Util.isZero(high)) {
            high = "-";
        }

        return high;
    }

    public void setMarketDepth(MarketDepth marketDepth) {
        this.marketDepth = marketDepth;
    }

    public MarketDepth getMarketDepth() {
        return marketDepth;
    }

    /**
     * Labels and values are joined without separators, giving text like "Quote - high: 10open:
     * 9low: 8last: 9.5".
     */
    @Override
    public String toString() {
        return "Quote - " + "high: " + high + "open: " + open + "low: " + low + "last: " + getLast();
    }


    /**
     * Required by the Parcelable contract: the framework calls createFromParcel to rebuild a quote
     * and newArray to create typed arrays.
     */
    public static final Creator<Quote> CREATOR = new Creator<Quote>() {
        @Override
        public Quote createFromParcel(Parcel source) {
            return new Quote(source);
        }

        @Override
        public Quote[] newArray(int size) {
            return new Quote[size];
        }
    };

    public String getOperatingResult() {
        return operatingResult;
    }

    /**
     * "-" is stored as is. Anything else is parsed, expressed in millions or billions, formatted
     * with two decimals and given a suffix from string resources, which is why a Context is
     * needed. On a parse failure the previous text is kept. The same steps repeat in setEbitda,
     * setTotalTurnover, setNetIncome and setSales.
     */
    public void setOperatingResult(Context context, String operatingResult) {
        if(operatingResult.compareToIgnoreCase("-") == 0) {
            this.operatingResult = operatingResult;
            return;
        }
        try {
            double result = Formatters.parseStringToDouble(operatingResult);
            String suffix = context.getString(R.string.million_suffix);

            // Scaling example: 750,000,000 becomes 750 with the million suffix, while
            // 2,500,000,000 becomes 2500, exceeds 1000 and becomes 2.5 with the billion suffix.
            // Only values above 1000 million switch units, so -5,000,000,000 stays -5000 with the
            // million suffix.
            result = result / 1000000;
            if(result > 1000) {
                result = result / 1000;
                suffix = context.getString(R.string.billion_suffix);
            }
            this.operatingResult = Formatters.formatToStandardNumber(result, 2) + " " + suffix;
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setOperatingResult " + e.toString());
        }
    }

    public String getEbitda() {
        return ebitda;
    }

    public void setEbitda(Context context, String ebitda) {
        if(ebitda.compareToIgnoreCase("-") == 0) {
            this.ebitda = ebitda;
            return;
        }
        try {
            double result = Formatters.parseStringToDouble(ebitda);
            String suffix = context.getString(R.string.million_suffix);

            result = result / 1000000;
            if(result > 1000) {
                result = result / 1000;
                suffix = context.getString(R.string.billion_suffix);
            }
            this.ebitda = Formatters.formatToStandardNumber(result, 2) + " " + suffix;
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setEbitda " + e.toString());
        }
    }

    public String getTotalTurnover() {
        return totalTurnover;
    }

    public void setTotalTurnover(Context context, String totalTurnover) {
        if(totalTurnover.compareToIgnoreCase("-") == 0) {
            this.totalTurnover = totalTurnover;
            return;
        }
        try {
            double result = Formatters.parseStringToDouble(totalTurnover);
            String suffix = context.getString(R.string.million_suffix);

            result = result / 1000000;
            if(result > 1000) {
                result = result / 1000;
                suffix = context.getString(R.string.billion_suffix);
            }
            this.totalTurnover = Formatters.formatToStandardNumber(result, 2) + " " + suffix;
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setTotalTurnover " + e.toString());
        }
    }

    public String getNetIncome() {
        return netIncome;
    }

    public void setNetIncome(Context context, String netIncome) {
        if(netIncome.compareToIgnoreCase("-") == 0) {
            this.netIncome = netIncome;
            return;
        }
        try {
            double result = Formatters.parseStringToDouble(netIncome);
            String suffix = context.getString(R.string.million_suffix);

            result = result / 1000000;
            if(result > 1000) {
                result = result / 1000;
                suffix = context.getString(R.string.billion_suffix);
            }
            this.netIncome = Formatters.formatToStandardNumber(result, 2) + " " + suffix;
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setNetIncome " + e.toString());
        }
    }

    public String getSales() {
        return sales;
    }

    public void setSales(Context context, String sales) {
        if(sales.compareToIgnoreCase("-") == 0) {
            this.sales = sales;
            return;
        }
        try {
            double result = Formatters.parseStringToDouble(sales);
            String suffix = context.getString(R.string.million_suffix);

            result = result / 1000000;
            if(result > 1000) {
                result = result / 1000;
                suffix = context.getString(R.string.billion_suffix);
            }
            this.sales = Formatters.formatToStandardNumber(result, 2) + " " + suffix;
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setSales " + e.toString());
        }
    }

    public String getSharpeRatio1Y() {
        return sharpeRatio1Y;
    }

    /**
     * The Sharpe ratios pass "-" through and otherwise are reformatted with this quote's decimals
     * field (6 by default) rather than a fixed 2, so decimals must already hold the wanted
     * precision. A parse failure leaves the previous text.
     */
    public void setSharpeRatio1Y(String sharpeRatio1Y) {
        if(sharpeRatio1Y.compareToIgnoreCase("-") == 0) {
            this.sharpeRatio1Y = sharpeRatio1Y;
            return;
        }
        try {
            this.sharpeRatio1Y = Formatters.formatToStandardNumber(Formatters.parseStringToDouble(sharpeRatio1Y), decimals);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setSharpeRatio1Y " + e.toString());
        }
    }

    public String getSharpeRatio5Y() {
        return sharpeRatio5Y;
    }

    public void setSharpeRatio5Y(String sharpeRatio5Y) {
        if(sharpeRatio5Y.compareToIgnoreCase("-") == 0) {
            this.sharpeRatio5Y = sharpeRatio5Y;
            return;
        }
        try {
            this.sharpeRatio5Y = Formatters.formatToStandardNumber(Formatters.parseStringToDouble(sharpeRatio5Y), decimals);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setSharpeRatio5Y " + e.toString());
        }
    }

    public String getSharpeRatio10Y() {
        return sharpeRatio10Y;
    }

    public void setSharpeRatio10Y(String sharpeRatio10Y) {
        if(sharpeRatio10Y.compareToIgnoreCase("-") == 0) {
            this.sharpeRatio10Y = sharpeRatio10Y;
            return;
        }
        try {
            this.sharpeRatio10Y = Formatters.formatToStandardNumber(Formatters.parseStringToDouble(sharpeRatio10Y), decimals);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setSharpeRatio10Y " + e.toString());
        }
    }

    /**
     * Appends "%" to whatever is stored, including "-" or the empty default, giving "-%" or "%" in
     * those cases.
     */
    public String getDividendYieldTTM() {
        return dividendYieldTTM + "%";
    }

    /**
     * Dividend yield, P/E, P/B and net margin are reformatted with two decimals; "-" passes
     * through and failed parses keep the old text. The percent sign is not stored: only the yield
     * and margin getters add it.
     */
    public void setDividendYieldTTM(String dividendYieldTTM) {
        if(dividendYieldTTM.compareToIgnoreCase("-") == 0) {
            this.dividendYieldTTM = dividendYieldTTM;
            return;
        }
        try {
            this.dividendYieldTTM =Formatters.formatToStandardNumber(Formatters.parseStringToDouble(dividendYieldTTM), 2);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setDividendYieldTTM " + e.toString());
        }
    }

    public String getPERatioTTM() {
        return peRatioTTM;
    }

    public void setPERatioTTM(String peRatioTTM) {
        if(peRatioTTM.compareToIgnoreCase("-") == 0) {
            this.peRatioTTM = peRatioTTM;
            return;
        }
        try {
            this.peRatioTTM = Formatters.formatToStandardNumber(Formatters.parseStringToDouble(peRatioTTM), 2);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setPERatioTTM " + e.toString());
        }
    }

    public String getPBRatioMRQ() {
        return pbRatioMRQ;
    }

    public void setPBRatioMRQ(String pbRatioMRQ) {
        if(pbRatioMRQ.compareToIgnoreCase("-") == 0) {
            this.pbRatioMRQ = pbRatioMRQ;
            return;
        }
        try {
            this.pbRatioMRQ = Formatters.formatToStandardNumber(Formatters.parseStringToDouble(pbRatioMRQ), 2);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setPBRatioMRQ " + e.toString());
        }
    }

    public String getNetMarginTTM() {
        return netMarginTTM + "%";
    }

    public void setNetMarginTTM(String netMarginTTM) {
        if(netMarginTTM.compareToIgnoreCase("-") == 0) {
            this.netMarginTTM = netMarginTTM;
            return;
        }
        try {
            this.netMarginTTM = Formatters.formatToStandardNumber(Formatters.parseStringToDouble(netMarginTTM), 2);
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " setNetMarginTTM " + e.toString());
        }
    }

    /**
     * Returns 0 when no market depth is attached, which includes every quote rebuilt from a
     * parcel, since marketDepth is not parcelled.
     */
    public double getMarketDepthSizeRatio() {
        if (marketDepth == null) {
            return 0;
        }
        return marketDepth.getSizeRatio();
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write sequence here is the contract the Parcel constructor reads back, field for field,
     * so both must change together. marketDepth is left out.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.performance1D);
        dest.writeDouble(this.performance1W);
        dest.writeDouble(this.performance1M);
        dest.writeDouble(this.performance3M);
        dest.writeDouble(this.performance6M);
        dest.writeDouble(this.performanceYTD);
        dest.writeDouble(this.performance1Y);
        dest.writeDouble(this.performance3Y);
        dest.writeDouble(this.performance5Y);
        dest.writeDouble(this.performance10Y);

        dest.writeDouble(this.historic1W);
        dest.writeDouble(this.historic1M);
        dest.writeDouble(this.historic3M);
        dest.writeDouble(this.historic6M);
        dest.writeDouble(this.historicYTD);
        dest.writeDouble(this.historic1Y);
        dest.writeDouble(this.historic3Y);
        dest.writeDouble(this.historic5Y);
        dest.writeDouble(this.historic10Y);

        dest.writeByte(this.hasPerformance1D ? (byte) 0x01 : (byte) 0x00);
        dest.writeByte(this.hasPerformance1W ? (byte) 0x01 : (byte) 0x00);
        dest.writeByte(this.hasPerformance1M ? (byte) 0x01 : (byte) 0x00);
        dest.writeByte(this.hasPerformance3M ? (byte) 0x01 : (byte) 0x00);
        dest.writeByte(this.hasPerformance6M ? (byte) 0x01 : (byte) 0x00);
        dest.writeByte(this.hasPerformanceYTD ? (byte) 0x01 : (byte) 0x00);
        dest.writeByte(this.hasPerformance1Y ? (byte) 0x01 : (byte) 0x00);
        dest.writeByte(this.hasPerformance3Y ? (byte) 0x01 : (byte) 0x00);
        dest.writeByte(this.hasPerformance5Y ? (byte) 0x01 : (byte) 0x00);
        dest.writeByte(this.hasPerformance10Y ? (byte) 0x01 : (byte) 0x00);

        // The period highs and lows have no initializer and may be null; Parcel.writeString
        // accepts null and readString returns it.
        dest.writeString(this.high1W);
        dest.writeString(this.high1M);
        dest.writeString(this.high3M);
        dest.writeString(this.high6M);
        dest.writeString(this.highYTD);
        dest.writeString(this.high1Y);
        dest.writeString(this.high3Y);
        dest.writeString(this.high5Y);
        dest.writeString(this.high10Y);

        dest.writeString(this.low1W);
        dest.writeString(this.low1M);
        dest.writeString(this.low3M);
        dest.writeString(this.low6M);
        dest.writeString(this.lowYTD);
        dest.writeString(this.low1Y);
        dest.writeString(this.low3Y);
        dest.writeString(this.low5Y);
        dest.writeString(this.low10Y);

        dest.writeString(this.changePercent);
        dest.writeString(this.change);
        dest.writeString(this.last);

        // Null dates are encoded as -1 milliseconds, which the constructor decodes back to null.
        dest.writeLong(dateTime != null ? dateTime.getTime() : -1);
        dest.writeLong(bidDateTime != null ? bidDateTime.getTime() : -1);
        dest.writeLong(askDateTime != null ? askDateTime.getTime() : -1);

        dest.writeString(this.volume);
        dest.writeString(this.bid);
        dest.writeString(this.ask);
        dest.writeString(this.high);
        dest.writeString(this.low);
        dest.writeString(this.open);

        dest.writeString(this.operatingResult);
        dest.writeString(this.ebitda);
        dest.writeString(this.netIncome);
        dest.writeString(this.dividendYieldTTM);
        dest.writeString(this.peRatioTTM);
        dest.writeString(this.pbRatioMRQ);
        dest.writeString(this.netMarginTTM);

        dest.writeString(this.totalTurnover);
        dest.writeString(this.sales);

        dest.writeString(this.sharpeRatio1Y);
        dest.writeString(this.sharpeRatio5Y);
        dest.writeString(this.sharpeRatio10Y);

        dest.writeString(this.historicClose);
        dest.writeString(this.openInterest);
        dest.writeString(this.settlementPrice);
        dest.writeString(this.settlementDate);

        dest.writeInt(this.decimals);
        dest.writeInt(this.decimalsVolume);

        dest.writeString(this.marketPhase);
        dest.writeString(this.delay);

        // The two state flags go last, matching the constructor's final two reads.
        dest.writeByte(this.dateTimeIsSet ? (byte) 0x01 : (byte) 0x00);
        dest.writeByte(this.changePercentExists ? (byte) 0x01 : (byte) 0x00);
    }
}
