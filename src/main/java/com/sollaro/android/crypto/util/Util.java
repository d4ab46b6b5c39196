/*
 * Stateless static helpers used across the app. The groups are: network and install checks,
 * parsing errorNumber markers out of raw server replies, number parsing and shortening through
 * Formatters, step-up and step-down of price values, and GMT-based time ranges and ages through
 * TimeZoneConverter. It also reads and writes third-party login and widget data under one
 * SharedPreferences file, and handles keyboard and resource-name helpers. The only shared mutable
 * state is the cached screen density.
 */
package com.sollaro.android.crypto.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.model.Coin;
import com.sollaro.android.crypto.model.DataBar;
import com.sollaro.android.crypto.model.Symbol;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class Util {
    /**
     * Millisecond lengths used to choose minute, hour or day units in
     * getDateTimeAgoShortRelativeToGMT.
     */
    static final private long hour = 1000 * 60 * 60;
    static final private long minute = 1000 * 60;
    static final private long day = 1000 * 60 * 60 * 24;

    /**
     * -1 means not yet measured; getDensity fills it on first call and returns the cached value
     * afterwards, so the first context passed decides it.
     */
    private static double density = -1;

    /**
     * True only when the Wi-Fi or mobile network reports connected; a null context or any
     * exception gives false.
     */
    public static boolean isConnected(Context context) {
        if (context == null) {
            return false;
        }
        boolean result = true;
        try {

            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            final NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // getNetworkInfo returns null for a transport the device lacks, which throws here and
            // falls into the catch, giving false.
            if (wifiInfo.isConnected() || mobileInfo.isConnected()) {
                result = true;
            } else result = false;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Null and "" give false. Otherwise Integer.parseInt decides, so "-12" is true, while
     * "3000000000" (out of int range) and "1.5" are false.
     */
    public static boolean isStringInteger(String string) {
        if (string == null || string.length() <= 0) {
            return false;
        }
        boolean result;
        try {
            Integer.parseInt(string);
            result = true;
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    public static String buildUserAgent(Context context) {
        String result = "";
        try {
            // Gives the app name, version name, version code, device maker/device/product/model
            // and OS release, joined with '/' and '-'.
            result = "CryptoApp/" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName
                    + "/" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode
                    + "/Android/" + Build.MANUFACTURER + "-" + Build.DEVICE + "-" + Build.PRODUCT + "-" + Build.MODEL + "/" + Build.VERSION.RELEASE;
        } catch (Exception e) {
            // If the package lookup fails, the two version fields are left empty, which produces a
            // double slash after the app name.
            result = "CryptoApp" + "/" + "/Android/" +
                    Build.MANUFACTURER + "-" +
                    Build.DEVICE + "-" +
                    Build.PRODUCT + "-" +
                    Build.MODEL + "/" +
                    Build.VERSION.RELEASE;
        }
        return result;
    }

    public static boolean isTokenExpired(String response) {
        // A plain substring test on the raw reply text; it needs a non-null response.
        boolean tokenExpired = response.indexOf("errorNumber=\"9\"") > -1;
        return tokenExpired;
    }


    public static boolean checkResultErrorNumber(String str) {
    	

    	// "0" is checked first, so a reply holding both "0" and another code counts as success.
    	// Codes 1 to 9 give false, and anything else, including no errorNumber at all, gives true.
    	// The closing quote in each pattern means errorNumber="10" matches none of them and also
    	// gives true.
    	if ((str.indexOf("errorNumber=\"0\"") > -1))
        		return true;
        else if (str.indexOf("errorNumber=\"1\"") > -1)
    		return false;
    	else if (str.indexOf("errorNumber=\"2\"") > -1)
    		return false;
    	else if (str.indexOf("errorNumber=\"3\"") > -1)
    		return false;
    	else if (str.indexOf("errorNumber=\"4\"") > -1)
    		return false;
    	else if (str.indexOf("errorNumber=\"5\"") > -1)
    		return false;
    	else if (str.indexOf("errorNumber=\"6\"") > -1)
    		return false;
    	else if (str.indexOf("errorNumber=\"7\"") > -1)
    		return false;
    	else if (str.indexOf("errorNumber=\"8\"") > -1)
    		return false;
    	else if (str.indexOf("errorNumber=\"9\"") > -1)
    		return false; //  Invalid security token.
        else
    		return true;
    }

    /**
     * True when every character is '0', '.' or ','; "0.00" and "0,0" qualify, and so do "" and "."
     * because nothing disqualifies them.
     */
    public static boolean isZero(String value) {
        if (value == null) return false;
        for (char c : value.toCharArray()) {
            if (!((c == '0') || (c == '.') || c == ',')) return false;
        }
        return true;
    }

    public static Locale getLocale() {

        return Locale.US;
    }

    /**
     * Left-pads with zeros to three characters: 7 gives "007", 42 gives "042", and 1000 stays
     * "1000".
     */
    public static String toThreeDigitString(int value) {
        if (value < 10) {
            return "00" + String.valueOf(value);
        } else if (value < 100) {
            return "0" + String.valueOf(value);
        } else {
            return String.valueOf(value);
        }
    }

    public static String throwableStackTraceToString(Throwable tr) {
        Writer w = new StringWriter();
        PrintWriter p = new PrintWriter(w);
        // Prints the full trace into an in-memory writer, so the caller gets the same text as
        // printStackTrace.
        tr.printStackTrace(p);
        return w.toString();
    }


    public static void debugHeaderMap(Map<String, String> map, String tag, String method) {
        TTLog.i(tag, "------------   " + method + "    ---------------");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            TTLog.i(tag, entry.getKey() + "=" + entry.getValue());
        }
    }

    public static String removeTTSPrefix(String name) {
        // Drops exactly the four-character prefix, so "tts-alert" becomes "alert"; other names are
        // returned unchanged.
        if (name.startsWith("tts-")) {
            return name.substring(4);
        } else {
            return name;
        }
    }

    public static boolean isBigger(String targetValue, String currentValue) {
        boolean result;
        try {

            double target = Formatters.parseFullDouble(targetValue);
            double current = Formatters.parseFullDouble(currentValue);

            // Equal values give false, and a parse failure in either string also gives false.
            result = target > current;

        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    public static String convertStreamToString(InputStream is) {
        // The \A delimiter only matches at the start of input, so next() returns the whole stream
        // as one token; an empty stream gives "".
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    public static String removeUTF8BOM(String s) {
        // Cuts everything before the first '<', for example a byte order mark ahead of an XML
        // reply; a string with no '<' makes substring throw.
        if (!s.startsWith("<")) {
            s = s.substring(s.indexOf("<"));
        }
        return s;
    }

    public static int findDecimalPlaces(String text) {

        if (!text.contains(".")) {
            return 0;
        } else {
            // Counts the characters after the first '.', so "12.345" gives 6 - 2 - 1 = 3; strings
            // without a '.', including comma decimals, give 0.
            return (text.length() - text.indexOf(".") - 1);
        }
    }

    public static double getDensity(Context context) {
        if (density == -1) {
            // Measured from the default display only when the cache still holds -1.
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);

            int densityDpi = metrics.densityDpi;

            density = metrics.density;
        }
        return density;
    }

    public static String[] fromStringListArrayToStringArray(ArrayList<String> values) {
        String[] result = new String[values.size()];
        for (int i = 0; i < values.size(); i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    public static boolean atLeastOneIsTrue(boolean[] list) {
        boolean result = false;
        for (int i = 0; i < list.length; i++) {
            if (list[i]) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * True only when exactly one entry is true. A second true resets the result and stops the
     * loop, so {false, true} gives true, {true, true} gives false and an empty array gives false.
     */
    public static boolean onlyOneIsTrue(boolean[] list) {
        boolean result = false;
        for (int i = 0; i < list.length; i++) {
            if (list[i]) {
                if (result) {
                    result = false;
                    break;
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    public static int countTrues(boolean[] list) {
        int result = 0;
        for (int i = 0; i < list.length; i++) {
            if (list[i]) {
                result++;
            }
        }
        return result;
    }

    /**
     * Below 100000 the value is shown with 0 decimals. Below 1000000 it is divided by 1000 with 2
     * decimals plus the kilo string, so 250000 becomes 250 plus kilo. Anything larger is divided
     * by 1000000 with the mega string. Negative values take the first branch.
     */
    public static String getShortBigDoubleForVolume(Context context, String value) {
        double showValue;
        double invalue = Formatters.parseFullDouble(value);
        if (invalue < 100000) {
            return Formatters.formatToStandardNumberForVolume(invalue, 0);
        } else if (invalue < 1000000) {
            showValue = invalue / 1000;
            return Formatters.formatToStandardNumberForVolume(showValue, 2) + context.getString(R.string.kilo);
        } else {
            showValue = invalue / 1000000;
            return Formatters.formatToStandardNumberForVolume(showValue, 2) + context.getString(R.string.mega);
        }
    }

    /**
     * Same thresholds and suffixes as getShortBigDoubleForVolume, but takes a double and formats
     * with formatToStandardNumber.
     */
    public static String getShortBigDouble(Context context, double value) {
        double showValue;
        if (value < 100000) {
            return Formatters.formatToStandardNumber(value, 0);
        } else if (value < 1000000) {
            showValue = value / 1000;
            return Formatters.formatToStandardNumber(showValue, 2) + context.getString(R.string.kilo);
        } else {
            showValue = value / 1000000;
            return Formatters.formatToStandardNumber(showValue, 2) + context.getString(R.string.mega);
        }
    }

    public static double findHigh(Vector<DataBar> dataBarVector) {
        // An empty vector returns negative infinity; findLow likewise returns positive infinity.
        double high = Double.NEGATIVE_INFINITY;

        for (int i = 0; i < dataBarVector.size(); i++) {
            if (dataBarVector.elementAt(i).getHigh() > high) {
                high = dataBarVector.elementAt(i).getHigh();
            }
        }

        return high;
    }

    public static double findLow(Vector<DataBar> dataBarVector) {
        double low = Double.POSITIVE_INFINITY;

        for (int i = 0; i < dataBarVector.size(); i++) {
            if (dataBarVector.elementAt(i).getLow() < low) {
                low = dataBarVector.elementAt(i).getLow();
            }
        }

        return low;
    }

    /**
     * getPackageInfo throws when the fixed package name is not installed, and the catch turns that
     * into false; the two methods below work the same way for their own package names.
     */
    public static boolean isStockMarketInstalled(Context context) {
        boolean result;
        try {
            context.getPackageManager().getPackageInfo("com.sollaro.android", PackageManager.GET_ACTIVITIES);
            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static boolean isBreakingTheNewsInstalled(Context context) {
        boolean result;
        try {
            context.getPackageManager().getPackageInfo("com.sollaro.android.rnews", PackageManager.GET_ACTIVITIES);
            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static boolean isCurrencyConverterInstalled(Context context) {
        boolean result;
        try {
            context.getPackageManager().getPackageInfo("com.sollaro.android.currencyconverter", PackageManager.GET_ACTIVITIES);
            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Returns a string that contains a representation
     * of the key-value pairs in this Bundle.
     *
     * @return a string containing a representation of the key-value pairs
     */
    public static String bundle2string(Bundle input) {
        // A null bundle gives null, not an empty string; otherwise the output reads like "Bundle{
        // key => value; }Bundle".
        if (input == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Bundle{");
        for (String key : input.keySet()) {
            sb.append(" " + key + " => " + input.get(key) + ";");

        }
        sb.append(" }Bundle");


        return sb.toString();
    }

    /**
     * Returns "Keys :" followed by each key after a space; null input gives null.
     */
    public static String bundle2keys(Bundle input) {
        if (input == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Keys :");
        for (String key : input.keySet()) {
            sb.append(" " + key);

        }

        return sb.toString();
    }

    public static int calculateSeparatorsAboveMe(ArrayList<Symbol> allSymbols, int curr) {
        int separatorsAboveMe = 0;
        // Counts flagged symbols strictly before index curr, capped at the list size. For example,
        // curr 3 with flags [true, false, true, true] gives 2.
        for (int i = 0; i < Math.min(curr, allSymbols.size()); i++) {
            if (allSymbols.get(i).isCryptoExchange) {
                separatorsAboveMe++;
            }
        }
        return separatorsAboveMe;
    }


    public static int getScreenOrientation(AppCompatActivity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        Point size = new Point();
        display.getSize(size);
        // Compares the default display's width and height, so a square screen counts as portrait
        // and ORIENTATION_UNDEFINED is never returned.
        if (size.x > size.y) {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }
        return orientation;
    }


    public static String calculate12HoursDateRange() {
        return calculateHoursBeforeDateRange(12);
    }

    public static String calculate24HoursDateRange() {
        return calculateHoursBeforeDateRange(24);
    }

        /**
         * Builds "start/end" strings for the last given number of hours.
         */
        public static String calculateHoursBeforeDateRange(long hours) {
        Calendar calendar = Calendar.getInstance();
        // Seconds are cleared and the minutes rounded down to a multiple of ten, so 14:37:52
        // becomes 14:30:00 before conversion.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        int minute = calendar.get(Calendar.MINUTE);
        int subtract = minute % 10;

        if (subtract > 0) {
            calendar.add(Calendar.MINUTE, -subtract);
        }

        Date endDate = TimeZoneConverter.convertDateTimeToWien(TimeZoneConverter.convertDateTimeToGMT(calendar.getTime()));
        // The int product 3600000 is widened when multiplied by the long hours, so the result
        // cannot overflow; despite its name it holds the requested span, not always twelve hours.
        long twelveHours = 1000 * 60 * 60 * hours;
        Date startDate = new Date(endDate.getTime() - twelveHours);

        // Formats in the device's default zone. With a 12-hour span and an end at 14:30, the pair
        // ends in "-02-30/...-14-30".
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
        String start = sdf.format(startDate);
        String end = sdf.format(endDate);
        return start + "/" + end;
    }


    public static String getStringFromStream(InputStream in){
        try{
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            // Reads 1028-byte chunks until read returns -1, then decodes all bytes at once as
            // UTF-8 so multi-byte characters split across chunks stay intact.
            byte[] buffer = new byte[1028];
            int length;
            while ((length = in.read(buffer, 0, (int)buffer.length)) >= 0) {
                result.write(buffer, 0, length);
            }
            byte[] byteArray = result.toByteArray();
            return new String(byteArray, "UTF-8");

        } catch (Exception e) {
            TTLog.e("Exception", "Util  getStringFromStream" + e.toString());

        } finally {
            try {
                in.close();
            } catch (Exception e) {
                TTLog.e("Exception", "Util  getStringFromStream" + e.toString());
            }
        }
        return "";
    }

    public static String getDateTimeAgoShortRelativeToGMT(String value, Context context){
        String result = "";
        Date date;
        try {
            // Accepts an ISO timestamp with seconds first and falls back to one without seconds;
            // if both parsers throw, the result is "".
            date = Formatters.parseISODateTimeString(value);
        } catch (Exception e) {
            try {
                date = Formatters.parseISOwoSecondsDateTimeString(value);
            } catch (Exception ex) {
                return "";
            }
        }

        Date now = TimeZoneConverter.convertDateTimeToGMT(new Date());
        long u = now.getTime() - date.getTime();

            // The age is measured against the current time converted to GMT. For example, 5400000
            // ms (90 minutes) is under a day, so it gives 1 plus the short hour string. A
            // timestamp in the future gives a negative count in minutes.
            if (u < hour) {
                result =(int) (u / minute) + context.getString(R.string.minute_short);
            } else if (u < day) {
                result =  (int) (u / hour) + context.getString(R.string.hour_short);
            } else {
                result =  (int) (u / day) + context.getString(R.string.day_short);
            }


        return result;
    }

    public static String volumeOptimization(String volumeString) {

        String volume = volumeString;
        if(volumeString.contains(",")){
            volume  = volumeString.replace(",", "");
        }


        // After commas are removed, any '-' (for example a placeholder reply) is shown as "-"
        // instead of being parsed.
        if (volume.contains("-"))
            return "-";

        double value = Formatters.parseStringToDouble(volume);

        // The value is divided into K, M or B units with 2 decimals, so "1,234,567" becomes
        // 1234567 and then about 1.23 M. Values under 1000 are formatted from the original string,
        // commas included.
        if (value >= 1000 && value < 1000000) {
            return Formatters.formatToStandardNumber(String.valueOf(value / 1000), 2) + " K";
        } else if (value >= 1000000 && value < 1000000000) {
            return Formatters.formatToStandardNumber(String.valueOf(value / 1000000), 2) + " M";
        } else if (value >= 1000000000) {
            return Formatters.formatToStandardNumber(String.valueOf(value / 1000000000), 2) + " B";
        } else {
            return Formatters.formatToStandardNumber(String.valueOf(volumeString), 2);
        }
    }

    public static double parseDouble(String value) {

        double result;
        try {
            result = Formatters.parseStringToDouble(value);
        } catch (Exception e) {
            // Any parse failure maps to 0, so callers cannot tell bad input from a real zero.
            result = 0;
        }
        return result;
    }

    public static boolean emailValidation(String emailStr){

        // Accepts word characters and hyphens in dot-separated local segments, one or more domain
        // labels, and a final label of 2 to 4 letters; a 5-letter final label fails.
        Pattern VALID_EMAIL_ADDRESS_REGEX =
                Pattern.compile("^[\\w\\-]+(\\.[\\w\\-]+)*@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,4}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX .matcher(emailStr);
        return matcher.matches();
    }

    public static void showToast(Context context, String message) {
        final Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Steps a price up by a size tied to its magnitude. At 100 and above it adds 1 and rounds up,
     * so 100.4 gives 102. Below that the steps are 0.1 from 10, 0.01 from 1, 0.001 from 0.1, and
     * 0.0001 above 0. Negative input returns 0.
     */
    public static double increaseValue(String value) {
        double returnedValue = 0;
        double doubleValue = Formatters.parseStringToDouble(value);
        if (doubleValue >= 100) {
            doubleValue += 1;
            returnedValue= Math.ceil(doubleValue);

        } else if (doubleValue < 100 && doubleValue >= 10) {
            // The float constant widens to a slightly inexact double (0.1f is about 0.1000000015).
            // Formatting to five decimals removes that, so 12.3 gives "12.4" before it is parsed
            // back; the comma replace keeps the parse working if the formatter emits a comma.
            doubleValue += 0.1f;
            DecimalFormat percentFormat = new DecimalFormat("#.#####",
                    DecimalFormatSymbols.getInstance(Util.getLocale()));

            String formattedValue = percentFormat.format(doubleValue);
            returnedValue = Formatters.parseStringToDouble(formattedValue.replace(",","."));

        } else if (doubleValue < 10 && doubleValue >= 1) {
            doubleValue += 0.01f;
            DecimalFormat percentFormat = new DecimalFormat("#.#####",
                    DecimalFormatSymbols.getInstance(Util.getLocale()));

            String formattedValue = percentFormat.format(doubleValue);
            returnedValue= Formatters.parseStringToDouble(formattedValue.replace(",","."));

        } else if (doubleValue < 1 && doubleValue >= 0.1) {
            doubleValue += 0.001f;
            DecimalFormat percentFormat = new DecimalFormat("#.#####",
                    DecimalFormatSymbols.getInstance(Util.getLocale()));

            String formattedValue = percentFormat.format(doubleValue);
            returnedValue= Formatters.parseStringToDouble(formattedValue.replace(",","."));

        } else if (doubleValue < 0.1 && doubleValue > 0) {
            doubleValue += 0.000100f;
            DecimalFormat percentFormat = new DecimalFormat("#.#####",
                    DecimalFormatSymbols.getInstance(Util.getLocale()));

            String formattedValue = percentFormat.format(doubleValue);
            returnedValue = Formatters.parseStringToDouble(formattedValue.replace(",","."));
        }
        else if (doubleValue == 0) {
            doubleValue += 0.1f;
            // Zero skips the five-decimal rounding, so the widened float value is returned as is.
            returnedValue = doubleValue;
        }
        return returnedValue;
    }

    private static boolean parseValueContainLatters(double value){
        // String.valueOf writes NaN, infinities, values below 0.001 and values from 10 million up
        // with letters (for example "5.0E-4" or "1.5E7"), so reduceValue returns 0 for those.
        return Pattern.matches(".*[a-zA-Z]+.*", String.valueOf(value));
    }

    /**
     * Mirror of increaseValue with the same magnitude bands, subtracting instead. For example,
     * 100.5 drops to 99.5 and is rounded up to 100. Zero and negative input return 0.
     */
    public static double reduceValue(String value) {

        double returnValue = 0;
        double doubleValue = Formatters.parseStringToDouble(value);

        boolean isValueContainsLetters = parseValueContainLatters(doubleValue);
        if(!isValueContainsLetters) {

            if (doubleValue >= 100) {
                doubleValue -= 1;
                returnValue = Math.ceil(doubleValue);

            } else if (doubleValue < 100 && doubleValue >= 10) {
                doubleValue -= 0.1f;

                DecimalFormat percentFormat = new DecimalFormat("#.#####",
                        new DecimalFormatSymbols(Util.getLocale()));

                String str = percentFormat.format(doubleValue);
                returnValue = Formatters.parseStringToDouble(str.replace(",", "."));

            } else if (doubleValue < 10 && doubleValue >= 1) {
                doubleValue -= 0.01f;

                DecimalFormat percentFormat = new DecimalFormat("#.#####",
                        new DecimalFormatSymbols(Util.getLocale()));

                String str = percentFormat.format(doubleValue);
                returnValue = Formatters.parseStringToDouble(str.replace(",", "."));

            } else if (doubleValue < 1 && doubleValue >= 0.1) {
                doubleValue -= 0.001f;

                DecimalFormat percentFormat = new DecimalFormat("#.#####",
                        new DecimalFormatSymbols(Util.getLocale()));

                String str = percentFormat.format(doubleValue);
                returnValue = Formatters.parseStringToDouble(str.replace(",", "."));

            } else if (doubleValue < 0.1 && doubleValue > 0) {
                doubleValue -= 0.000100f;

                DecimalFormat percentFormat = new DecimalFormat("#.#####",
                        new DecimalFormatSymbols(Util.getLocale()));

                String str = percentFormat.format(doubleValue);
                returnValue = Formatters.parseStringToDouble(str.replace(",", "."));

            }
        }

        return returnValue;
    }

    /**
     * Returns the first case-insensitive name match, or null when none matches.
     */
    public static Coin findCoinByName(String coinName, Vector<Coin> coins){

        for(Coin coin: coins) {
            if(coin.name.equalsIgnoreCase(coinName)) {
                return coin;
            }
        }
        return null;
    }

    public static void saveThirdPartyUser(Context context){
        // Each third-party and widget method uses this same preferences file; apply writes in the
        // background, so a read right after sees the in-memory value.
        final SharedPreferences prefs = context.getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
        final SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("third_party_user", true);
        e.apply();
    }

    public static void saveThirdPartyType(Context context, int type){
        final SharedPreferences prefs = context.getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
        final SharedPreferences.Editor e = prefs.edit();
        e.putInt("third_party_type", type);
        e.apply();
    }

    public static int getThirdPartyType(Context context){
        final SharedPreferences prefs = context.getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
       // -1 means no type was saved or deleteThirdPartyUser has cleared it.
       return prefs.getInt("third_party_type", -1);
    }

    /**
     * Resets the flag and the type together, so doesExistThirdPartyUser and getThirdPartyType
     * agree afterwards.
     */
    public static void deleteThirdPartyUser(Context context){
        final SharedPreferences prefs = context.getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
        final SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("third_party_user", false);
        e.putInt("third_party_type", -1);
        e.apply();
    }

    public static boolean doesExistThirdPartyUser(Context context){
        final SharedPreferences prefs = context.getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
       return prefs.getBoolean("third_party_user", false);
    }


    public static void saveWidgetData(Context context, String value){
        final SharedPreferences prefs = context.getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
        final SharedPreferences.Editor e = prefs.edit();
        e.putString("WIDGET_SYMBOL_DATA", value);
        e.apply();
    }

    public static String getWidgetData(Context context){
        final SharedPreferences prefs = context.getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
        // "" when no widget data has been saved.
        return prefs.getString("WIDGET_SYMBOL_DATA", "");
    }

    public static String getAttributeValue(Attributes attributes, String localName, String defaultString) {
        // Uses the caller's default only when the attribute is absent (null); an empty attribute
        // value is returned as "".
        String result = attributes.getValue(localName);
        if (result != null) {
            return result;
        } else {
            return defaultString;
        }
    }

    public static void hideKeyboard(Activity activity){
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        View view = activity.getCurrentFocus();
        // With no focused view, a new View stands in so there is still an object to take a window
        // token from.
        if (view == null) {
            view = new View(activity);
        }

        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboard(Activity activity, View p_view){
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(p_view.getWindowToken(), 0);
    }

    public static void showKeyboard(EditText editText, Context context){
        // The field takes focus first, so the toggled keyboard types into it.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

    }

    public static String getStringResourceByName(String name, Context context) {
        // Strips brackets and keeps the text before the first '/', so "[coin_name/extra]" looks up
        // coin_name; an unknown name gives resource id 0 and returns "".
        String prepareName = name.replace("[", "");
        prepareName = prepareName.replace("]", "");
        String[] pieces = prepareName.split("/");
        prepareName = pieces[0];
        String packageName = context.getPackageName();
        int resId = context.getResources().getIdentifier(prepareName, "string", packageName);
        if (resId == 0) {
            return "";
        } else {
            return context.getString(resId);
        }

    }

    public static String setValueByUserInput(String value) {
        value.replace(",", "");
        double doubleValue;

        // Parsed and reformatted with 2 decimals, so the input comes back in the standard number
        // format.
        doubleValue = Formatters.parseStandardNumber(value, 2);
        value = Formatters.formatToStandardNumber(doubleValue, 2);

        return value;
    }

    private static boolean startsWithDigit(String value) {
        boolean startsWithNumber = true;
        // True only for a leading ASCII digit; "" gives false.
        if (value.startsWith("0")||value.startsWith("1")||
            value.startsWith("2")||value.startsWith("3")||
            value.startsWith("4")||value.startsWith("5")||
            value.startsWith("6")||value.startsWith("7")||
            value.startsWith("8")||value.startsWith("9"))
            startsWithNumber = true;
            else
            startsWithNumber = false;
        return startsWithNumber;
    }

    /**
     * Turns a coin name into an icon resource name. It trims and lowercases, removes dots and
     * parentheses, and prefixes '_' when the result starts with a digit. Spaces become
     * underscores, and hyphens do too but only when the name contains a space. So "Bitcoin Cash
     * (BCH)" gives "bitcoin_cash_bch", "1inch" gives "_1inch", and "Wrapped-Ether" keeps its
     * hyphen.
     */
    public static String drawableCoinIconNameCorrection(String iconName) {
        try {
            String lowerCaseString = iconName.trim().toLowerCase();
            if (lowerCaseString.contains(" ")) {
                lowerCaseString = lowerCaseString.replace(" ", "_");
                lowerCaseString = lowerCaseString.replace("-", "_");
            }

            if (lowerCaseString.contains(".")) {
                lowerCaseString = lowerCaseString.replace(".", "");
            }

            if (lowerCaseString.contains("(") || lowerCaseString.contains(")")) {
                lowerCaseString = lowerCaseString.replace("(", "");
                lowerCaseString = lowerCaseString.replace(")", "");
            }
            if(startsWithDigit(lowerCaseString)){
                lowerCaseString = "_"+lowerCaseString;
            }

            return lowerCaseString;
        } catch (Exception e) {
            // Any exception returns the input unchanged, so a null name comes back as null.
            return iconName;
        }
    }
}
