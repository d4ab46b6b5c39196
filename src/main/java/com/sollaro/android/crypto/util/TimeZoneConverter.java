/*
 * Converts date-times between UTC, the device time zone and CET with Joda-Time. Strings go from
 * UTC to device time through a SimpleDateFormat, and Date values go from device time to UTC or
 * CET. Each conversion rebuilds the wall-clock fields in the source zone, shifts them, and returns
 * the new wall clock. A failure is logged and the input is returned unchanged.
 */
package com.sollaro.android.crypto.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class TimeZoneConverter {

    /**
     * Shared by every caller of the one-argument overload; SimpleDateFormat keeps mutable state,
     * so it is used only inside the synchronized parse and format helpers.
     */
    private static SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private static DateTimeZone sourceTimeZone = DateTimeZone.UTC;

    public static String convertTimeZone(String utcDateTime) {
        return convertTimeZone(utcDateTime, isoFormat);
    }

    /**
     * The same format both parses the input and prints the result, so the output keeps the input's
     * pattern. An empty string, a dash and a single space come back unchanged. For example,
     * 12:00:00 in the input, on a device at UTC+2, comes back as 14:00:00.
     */
    public static String convertTimeZone(String utcDateTime, SimpleDateFormat format) {
        if (utcDateTime.equals("")) {
            return utcDateTime;
        }

        if (utcDateTime.equals("-")) {
            return utcDateTime;
        }

        if (utcDateTime.equals(" ")) {
            return utcDateTime;
        }

        try {
            TimeZone mDevicetz = Calendar.getInstance().getTimeZone();
            DateTimeZone desttz = DateTimeZone.forID(mDevicetz.getID());

            Date d = parse(utcDateTime, format);
            // For a format in the device's default zone, LocalDateTime recovers exactly the parsed
            // fields, and toDateTime then reads them as UTC.
            DateTime dt = new LocalDateTime(d.getTime()).toDateTime(sourceTimeZone);
            dt = dt.withZone(desttz);

            LocalDateTime returnval = dt.toLocalDateTime();

            String returnvalString = format(returnval.toDateTime().toDate(),format);
            return returnvalString;

        } catch (Exception e) {
            TTLog.e("Exception", "TimeZoneConverter.convertTimeZone for datetime string " + utcDateTime + " " + e.toString());

            return utcDateTime; //return original input in case of exception...
        }

    }

    /**
     * Both helpers lock on the class, so two threads never use a SimpleDateFormat at the same time
     * through these calls.
     */
    private static synchronized Date parse(String string, SimpleDateFormat format) throws Exception {
        return format.parse(string);
    }

    private static synchronized String format(Date date, SimpleDateFormat format) throws Exception {
        return format.format(date);
    }

    /**
     * Shifts a Date's device wall clock to UTC, so 14:00 on a device at UTC+2 becomes a Date
     * showing 12:00. On an exception the input Date is returned.
     */
    public static Date convertDateTimeToGMT(Date d) {

        try {
            TimeZone mDevicetz = Calendar.getInstance().getTimeZone();
            org.joda.time.DateTimeZone sourcetz = org.joda.time.DateTimeZone
                    .forID(mDevicetz.getID());
            org.joda.time.DateTimeZone desttz = org.joda.time.DateTimeZone.UTC;

            org.joda.time.DateTime dt = new org.joda.time.LocalDateTime(
                    d.getTime()).toDateTime(sourcetz);
            dt = dt.withZone(desttz);

            org.joda.time.LocalDateTime returnval = dt.toLocalDateTime();

            return returnval.toDateTime().toDate();
        } catch (Exception e) {
            TTLog.e("Exception","TimeZoneConverter.convertTimeZoneDate "+e.toString());
        }
        return d;
    }

    /**
     * Follows the same steps as convertDateTimeToGMT, with the CET zone as the target.
     */
    public static Date convertDateTimeToWien(Date d) {
        try {
            TimeZone mDevicetz = Calendar.getInstance().getTimeZone();
            org.joda.time.DateTimeZone sourcetz = org.joda.time.DateTimeZone
                    .forID(mDevicetz.getID());
            org.joda.time.DateTimeZone desttz = DateTimeZone.forID("CET");

            org.joda.time.DateTime dt = new org.joda.time.LocalDateTime(
                    d.getTime()).toDateTime(sourcetz);
            dt = dt.withZone(desttz);

            org.joda.time.LocalDateTime returnval = dt.toLocalDateTime();

            return returnval.toDateTime().toDate();
        } catch (Exception e) {
            TTLog.e("Exception", "TimeZoneConverter.convertTimeZoneDate " + e.toString());
        }
        return d;
    }
}
