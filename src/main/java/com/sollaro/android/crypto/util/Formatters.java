/*
 * Converts between numbers or dates and display strings, using locale-aware DecimalFormat and
 * DateFormat objects cached in static fields. buildDecimalFormaters fills the cache from
 * Util.getLocale(). Most methods call it, or build a single formatter, when the entry they need is
 * still null, so a locale change takes effect only after a rebuild. setFormatters must run before
 * the date-only and time-only details methods, because those two formats are set nowhere else.
 * Nearly every method is synchronized on the class, since the shared format objects keep mutable
 * state, and most failures are logged through TTLog and answered with fallback values such as 0,
 * "" or "-" instead of exceptions.
 */
package com.sollaro.android.crypto.util;

import android.content.Context;

import com.sollaro.android.crypto.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Formatters {

	/**
	 * The index is the number of fraction digits, 0 to 10, and each pattern groups thousands; an
	 * index outside that range throws inside the callers' try blocks, so those format methods
	 * return "" for it.
	 */
	public static DecimalFormat[] standardDecimalFormatters = new DecimalFormat[11];
	/**
	 * Uses the same digit counts as the standard array but prints the integer part without
	 * grouping, so 1234.5 at index 1 gives "1234.5".
	 */
	public static DecimalFormat[] noThousandsSeparatorDecimalFormatters = new DecimalFormat[11];
	private static DecimalFormat percentDecimalFormater = null;
	private static DecimalFormat longDecimalFormater = null;
	private static DecimalFormat fullDoubleDecimalFormater = null;
	private static SimpleDateFormat dateFormatFull = null;
	private static SimpleDateFormat dateFormatISO = null;
	private static SimpleDateFormat dateFormatISOwoSeconds = null;
	private static SimpleDateFormat dateFormatTime = null;
	private static SimpleDateFormat dateFormatChartHistory = null;
	private static SimpleDateFormat shortDateFormatTime = null;
	/**
	 * Set only by setFormatters, from the Context configuration locale, and used by the details
	 * methods with no null check.
	 */
	private static DateFormat timeOnlyDetailsFormat = null;
	private static DateFormat dateOnlyDetailsFormat = null;
	private static DateFormat dateFormatShort = null;
	private static DateFormat dateFormatLong = null;
	private static DateFormat dayInWeekFormat = null;
	private static DateFormat monthDayDateFormat = null;


	/**
	 * Rebuilds the shared cache, then takes MEDIUM date and time styles from the Context's
	 * configuration locale, which may differ from the Util.getLocale() used for numbers.
	 */
	public synchronized static void setFormatters(Context context) {
		buildDecimalFormaters();
		dateOnlyDetailsFormat =  DateFormat.getDateInstance(java.text.SimpleDateFormat.MEDIUM, context.getResources().getConfiguration().locale);
		timeOnlyDetailsFormat = DateFormat.getTimeInstance(java.text.SimpleDateFormat.MEDIUM, context.getResources().getConfiguration().locale);
	}

	/**
	 * Replaces every cached formatter at once, so calling it after a locale change makes later
	 * calls use the new symbols. All number formats share one DecimalFormatSymbols from
	 * Util.getLocale(), while the fixed-pattern SimpleDateFormats use the JVM default locale.
	 */
	public synchronized static void buildDecimalFormaters() {
		standardDecimalFormatters = new DecimalFormat[11];
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(Util.getLocale());
		standardDecimalFormatters = new DecimalFormat[11];
		standardDecimalFormatters[0] = new DecimalFormat("###,##0",dfs);
		standardDecimalFormatters[1] = new DecimalFormat("###,##0.0",dfs);
		standardDecimalFormatters[2] = new DecimalFormat("###,##0.00",dfs);
		standardDecimalFormatters[3] = new DecimalFormat("###,##0.000",dfs);
		standardDecimalFormatters[4] = new DecimalFormat("###,##0.0000",dfs);
		standardDecimalFormatters[5] = new DecimalFormat("###,##0.00000",dfs);
		standardDecimalFormatters[6] = new DecimalFormat("###,##0.000000",dfs);
		standardDecimalFormatters[7] = new DecimalFormat("###,##0.0000000",dfs);
		standardDecimalFormatters[8] = new DecimalFormat("###,##0.00000000",dfs);
		standardDecimalFormatters[9] = new DecimalFormat("###,##0.000000000",dfs);
		standardDecimalFormatters[10] = new DecimalFormat("###,##0.0000000000",dfs);
		// the same but withOUT thousand separator
		noThousandsSeparatorDecimalFormatters = new DecimalFormat[11];
		noThousandsSeparatorDecimalFormatters[0] = new DecimalFormat("#####0",dfs);
		noThousandsSeparatorDecimalFormatters[1] = new DecimalFormat("#####0.0",dfs);
		noThousandsSeparatorDecimalFormatters[2] = new DecimalFormat("#####0.00",dfs);
		noThousandsSeparatorDecimalFormatters[3] = new DecimalFormat("#####0.000",dfs);
		noThousandsSeparatorDecimalFormatters[4] = new DecimalFormat("#####0.0000",dfs);
		noThousandsSeparatorDecimalFormatters[5] = new DecimalFormat("#####0.00000",dfs);
		noThousandsSeparatorDecimalFormatters[6] = new DecimalFormat("#####0.000000",dfs);
		noThousandsSeparatorDecimalFormatters[7] = new DecimalFormat("#####0.0000000",dfs);
		noThousandsSeparatorDecimalFormatters[8] = new DecimalFormat("#####0.00000000",dfs);
		noThousandsSeparatorDecimalFormatters[9] = new DecimalFormat("#####0.000000000",dfs);
		noThousandsSeparatorDecimalFormatters[10] = new DecimalFormat("#####0.0000000000",dfs);
		// The % suffix makes DecimalFormat multiply by 100, so 0.125 prints as "12.50%" in a
		// dot-decimal locale.
		percentDecimalFormater = new DecimalFormat("###0.00%",dfs);
		longDecimalFormater = new DecimalFormat("###,###,###,##0",dfs);
		fullDoubleDecimalFormater = new DecimalFormat("###,###,###,###,##0.########",dfs);
		dateFormatFull = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		dateFormatISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); // e.g. 2014-05-08T20:59:53
		dateFormatTime = new SimpleDateFormat("HH:mm:ss");
		dateFormatChartHistory = new SimpleDateFormat("yyyy-MM-dd-HH-mm"); // 2014-05-08-20-53
		shortDateFormatTime = new SimpleDateFormat("HH:mm");
		dateFormatShort = DateFormat.getDateInstance(DateFormat.SHORT, Util.getLocale());
		dateFormatLong = DateFormat.getDateInstance(DateFormat.MEDIUM, Util.getLocale());
		dayInWeekFormat = new SimpleDateFormat("EEEE, ");
		monthDayDateFormat = new SimpleDateFormat("MMM,dd yyyy hh:mm:ssa");
		dateFormatISOwoSeconds = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
	}

	/**
	 * Empty input is read as zero and a lone "-" passes through unchanged. Anything else goes
	 * through Double.parseDouble, so grouped text such as "1,234" becomes 0 and prints as "0" with
	 * the requested decimals.
	 */
	public synchronized static String parseAndFormatNumber(String stringValue, int decimals) {
		if(stringValue.isEmpty() == true) {
			stringValue = "0";
		}
		if(stringValue.equals("-")) {
			return stringValue;
		}
		double doubleValue = parseStringToDouble(stringValue);
		return formatToStandardNumber(doubleValue, decimals);
	} 

	/**
	 * Unlike parseAndFormatNumber, empty input reaches Double.parseDouble, which fails and yields
	 * 0.0 before formatting.
	 */
	public synchronized static String parseAndFormatDoubleNumber(String stringValue, int decimals) {
		if(stringValue.equals("-")) {
			return stringValue;
		}
		Double doubleValue = parseStringToDouble(stringValue);
		return formatToStandardDoubleNumber(doubleValue, decimals);
	} 

	public synchronized static String parseAndFormatNumberAddPercent(String stringValue, int decimals) {
		if(stringValue.equals("-")) {
			return stringValue;
		}
		if(stringValue.equals("")) {
			return stringValue;
		}
		// The result always has two decimals whatever decimals was passed, so "7.1" becomes
		// "7.10%".
		String formatedNumber = parseAndFormatNumber(stringValue, 2);
		return formatedNumber + "%";
	}

	/**
	 * The value is not divided here. It is parsed with the locale's separators, rounded to a whole
	 * number and given the million suffix from resources, so "1234.7" gives "1,235" plus the
	 * suffix in an English locale.
	 */
	public synchronized static String parseAndFormatNumberToMillion(String stringValue, Context context) {
		if(stringValue.equals("-")) {
			return stringValue;
		}
		if(stringValue.equals("")) {
			return stringValue;
		}
		double doubleValue = parseStandardNumber(stringValue, 0);
		stringValue = formatToStandardNumber(doubleValue, 0);
		return stringValue + " "+context.getString(R.string.million_suffix);
	}
	
	public synchronized static String parseAndFormatDoubleNumberDevidedByMillion(String stringValue, Context context) {
		if(stringValue.equals("-")) {
			return stringValue;
		}
		if(stringValue.equals("")) {
			return stringValue;
		}
		double doubleValue = parseStandardDoubleNumber(stringValue, 0);
		// The input is in units, so 3700000 becomes 3.7, which prints as "4" with zero decimals
		// before the suffix.
		doubleValue /= 1000000;
		stringValue = formatToStandardDoubleNumber(doubleValue, 0);
		return stringValue + " "+context.getString(R.string.million_suffix);
	}

	public synchronized static String parseAndFormatNumberDividedByMillion(String stringValue, Context context) {
		if(stringValue.equals("-")) {
			return stringValue;
		}
		if(stringValue.equals("")) {
			return stringValue;
		}
		double doubleValue = parseStandardNumber(stringValue, 0);
		// Two decimals are kept here, so "2500000" prints as "2.50" before the suffix in a
		// dot-decimal locale.
		doubleValue /= 1000000;
		stringValue = formatToStandardNumber(doubleValue, 2);
		return stringValue + " "+context.getString(R.string.million_suffix);
	}

	/**
	 * Zero, negative values and NaN all fail the test and print as "-".
	 */
	public synchronized static String formatToStandardNumberForVolume(double value, int decimals) {
		if(value > 0) {
			return formatToStandardNumber(value, decimals);
		}
		else {
			return "-";
		}
	} 

	public synchronized static String formatToStandardNumber(double value, int decimals) {
		try {
			// A null entry means the cache was never built, so this builds all formatters on first
			// use.
			if(standardDecimalFormatters[decimals] ==  null) {
				buildDecimalFormaters();
			}
			return standardDecimalFormatters[decimals].format(value);
		}
		catch(Exception e) {
			TTLog.e("Exception", "com.sollaro.android.util.Formatters formatToStandardNumber  " + e.toString());
		}
		return "";
	}

	public synchronized static String formatToStandardNumberNoThousandSeparator(double value, int decimals) {
		try {
			if(noThousandsSeparatorDecimalFormatters[decimals] ==  null) {
				buildDecimalFormaters();
			}
			return noThousandsSeparatorDecimalFormatters[decimals].format(value);
		}
		catch(Exception e) {
			TTLog.e("Exception", "com.sollaro.android.util.Formatters formatToStandardNumberNoThousandSeparator  " + e.toString());
		}
		return "";
	}

	public synchronized static String formatToStandardNumber(String stringValue, int decimals) {
		// Commas are taken as thousands separators and removed so that Double.parseDouble accepts
		// the text; "1,234.5" with two decimals becomes "1,234.50" in an English locale.
		if(stringValue.contains(",")) {
			stringValue = stringValue.replace(",", "");
		}
		try {
			double doubleValue = parseStringToDouble(stringValue);
			if(standardDecimalFormatters[decimals] ==  null) {
				buildDecimalFormaters();
			}
			return standardDecimalFormatters[decimals].format(doubleValue);
		}
		catch(Exception e) {
			TTLog.e("Exception", "com.sollaro.android.util.Formatters formatToStandardNumber  " + e.toString());
		}
		return "";
	}

	public synchronized static String numberFormat(String stringInt, int roundToDecimals) {
		if(stringInt.contains(",")) {
			stringInt = stringInt.replace(",", "");
		}
		try {
			double doubleValue = parseStringToDouble(stringInt);
			String value = NumberFormat.getNumberInstance(Locale.US).format(doubleValue)+"000";
			return value;
		}
		catch(Exception e) {
			TTLog.e("Exception", "com.sollaro.android.util.Formatters formatToStandardNumber  " + e.toString());
		}
		return "";
	}

	/**
	 * Gives the same output as formatToStandardNumber(double, int), using the same grouped
	 * formatter array.
	 */
	public synchronized static String formatToStandardDoubleNumber(double value, int decimals) {
		try {
			if(standardDecimalFormatters[decimals] ==  null) {
				buildDecimalFormaters();
			}
			return standardDecimalFormatters[decimals].format(value);
		}
		catch(Exception e) {
			TTLog.e("Exception", "com.sollaro.android.util.Formatters formatToStandardDoubleNumber  " + e.toString());
		}
		return "";
	}

	/**
	 * Parses text written in the Util.getLocale() style. "null", "" and unparseable text all give
	 * 0.0. decimals must not be negative, because a negative index throws
	 * ArrayIndexOutOfBoundsException out of this method.
	 */
	public synchronized static Double parseStandardNumber(String stringValue, int decimals) {
		if(stringValue.equals("null")) {
			return 0.0;
		}
		if(stringValue.equals("")) {
			return 0.0;
		}
		// These patterns have no positive prefix, so a leading plus would make parse fail at
		// position zero; it is stripped first.
		if(stringValue.startsWith("+")) {
			stringValue = stringValue.substring(1, stringValue.length());
		}
		// Parsing does not round to the pattern's digit count, so the index only picks which
		// instance supplies the symbols, and capping it at 6 keeps it inside the array.
		if(decimals > 6) {
			decimals = 6;
		}
		try {
			if(standardDecimalFormatters[decimals] ==  null) {
				buildDecimalFormaters();
			}
			// In a comma-decimal locale, text without commas is taken to use a dot as the decimal
			// point, so "12.5" becomes "12,5" and parses as 12.5. Text that already has a comma is
			// left as is, so a dot in it is read as grouping.
			if(Character.toString(standardDecimalFormatters[decimals].getDecimalFormatSymbols().getDecimalSeparator()).equals(",")) {
				if(stringValue.contains(",") == false) {
					stringValue = stringValue.replace(".", ",");
				}
			}
			// parse reads the longest valid prefix and ignores trailing text, so "12abc" gives
			// 12.0.
			return standardDecimalFormatters[decimals].parse(stringValue).doubleValue();
		}
		catch(ParseException pe) {
			TTLog.e("Exception", "com.sollaro.android.util.Formatters parseStandardNumber  " + pe.toString());
		}
		return 0.0;
	} 

	/**
	 * Works like parseStandardNumber but without the "null" and empty checks; empty text fails to
	 * parse and gives 0.0.
	 */
	public synchronized static Double parseStandardDoubleNumber(String stringValue, int decimals) {
		if(decimals > 6) {
			decimals = 6;
		}
		if(stringValue.startsWith("+")) {
			stringValue = stringValue.substring(1, stringValue.length());
		}
		try {
			if(standardDecimalFormatters[decimals] ==  null) {
				buildDecimalFormaters();
			}
			if(Character.toString(standardDecimalFormatters[decimals].getDecimalFormatSymbols().getDecimalSeparator()).equals(",")) {
				if(stringValue.contains(",") == false) {
					stringValue = stringValue.replace(".", ",");
				}
			}
			return standardDecimalFormatters[decimals].parse(stringValue).doubleValue();
		}
		catch(ParseException pe) {
			TTLog.e("Exception", "com.sollaro.android.util.Formatters parseStandardDoubleNumber  " + pe.toString());
		}
		return 0.0;
	}

	/**
	 * Any failure, including a null argument or grouped text, is logged and answered with 0.
	 */
	public synchronized static Double parseStringToDouble(String value) {
		try {
			return Double.parseDouble(value);
		}
		catch(Exception e) {
			TTLog.e("Exception", "com.sollaro.android.util.Formatters parseStringToDouble  " + e.toString());
		}
		return 0d;
	}

	/**
	 * Float counterpart of parseStringToDouble, also returning 0 on any failure.
	 */
	public synchronized static Float parseStringToFloat(String value) {
		try {
			return Float.parseFloat(value);
		}
		catch(Exception e) {
			TTLog.e("Exception", "com.sollaro.android.util.Formatters parseStringToFloat  " + e.toString());
		}
		return 0f;
	}

	public synchronized static String parseAndFormatToPercent(String value, int decimals) {
		try {
			// The input is in percent units. Dividing by 100 undoes the multiplication that the %
			// pattern applies, so "12.5" prints as "12.50%".
			double doubleValue = parseStandardDoubleNumber(value, decimals);
			return formatToPercent(doubleValue/100);
		}
		catch(Exception e) {
			TTLog.e("Exception", "com.sollaro.android.util.Formatters parseStandardDoubleNumber  " + e.toString());
		}
		return formatToPercent(0);
	}

	public synchronized static String formatToPercent(double value) {
		// Built lazily with the same pattern as in buildDecimalFormaters, so this works even if
		// the cache was never filled.
		if(percentDecimalFormater ==  null) {
			DecimalFormatSymbols dfs = new DecimalFormatSymbols(Util.getLocale());
			percentDecimalFormater = new DecimalFormat("###0.00%",dfs);
		}
		return percentDecimalFormater.format(value);
	} 

	/**
	 * Prints up to eight fraction digits and drops trailing zeros, so 1234.5 gives "1,234.5" in an
	 * English locale.
	 */
	public synchronized static String formatFullDouble(double value) {
		if(fullDoubleDecimalFormater ==  null) {
			DecimalFormatSymbols dfs = new DecimalFormatSymbols(Util.getLocale());
			fullDoubleDecimalFormater = new DecimalFormat("###,###,###,###,##0.########",dfs);
		}
		return fullDoubleDecimalFormater.format(value);
	} 

	public synchronized static Double parseFullDouble(String value) {
		if(fullDoubleDecimalFormater ==  null) {
			DecimalFormatSymbols dfs = new DecimalFormatSymbols(Util.getLocale());
			fullDoubleDecimalFormater = new DecimalFormat("###,###,###,###,##0.########",dfs);
		}
		try {
			// The parsed value is returned at full double precision: "123456789" comes back as
			// 123456789.0.
			return new Double(fullDoubleDecimalFormater.parse(value).doubleValue());
		}
		catch(Exception e1) {
			// The second attempt uses a fresh formatter from the current Util.getLocale(), so a
			// cached one built for an earlier locale does not decide the outcome; if both attempts
			// fail, 0 is returned.
			try {
				DecimalFormatSymbols dfs = new DecimalFormatSymbols(Util.getLocale());
				DecimalFormat fullDoubleDecimalFormater2 = new DecimalFormat("###,###,###,###,##0.########",dfs);
				return new Double(fullDoubleDecimalFormater2.parse(value).doubleValue());
			}
			catch(Exception e2) {
				TTLog.e("Exception", "Exception in parseFullFloat for " + value  + e1 + " " + e2);
			}
		}
		return new Double(0);
	}

	/**
	 * Not synchronized, because it touches no shared state. Every dot is replaced by the locale's
	 * decimal separator, so "1.5" becomes "1,5" in a comma-decimal locale, and any failure returns
	 * the input unchanged.
	 */
	public static String changeDecimalSeparator(String value, Context context) {
		try {
			DecimalFormatSymbols dfs = new DecimalFormatSymbols(Util.getLocale());
			String signSeparatorString = Character.toString(dfs.getDecimalSeparator());
			if(signSeparatorString.equals(".") == false) {
				value = value.replace(".", signSeparatorString);
			}
		}
		catch(Exception e) {
		}
		return value;
	}

	/**
	 * A null date gives " " and a formatting failure gives "-". The pattern uses a 12-hour clock,
	 * month names and markers come from the default locale, and AM or PM is lowercased after
	 * formatting.
	 */
	public synchronized static String formatToThreeLetterMonthString(Date date) {
		String returnValue = "-";
		try {
			if(date == null) {
				return " ";
			}
			if(monthDayDateFormat == null) {
				monthDayDateFormat = new SimpleDateFormat("MMM,dd yyyy hh:mm:ssa");
			}
			returnValue = monthDayDateFormat.format(date).replace("AM", "am").replace("PM", "pm");
			return returnValue;
		}
		catch(Exception e) {
		}
		return returnValue;
	}
	
	public synchronized static String formatToDateOnlyDetailsFormat(Date date) {
		String returnValue = "-";
		try {
			if(date == null) {
				return " ";
			}
			// If setFormatters has not run, this throws NullPointerException, which is caught
			// below, so the method then returns "-".
			returnValue = dateOnlyDetailsFormat.format(date);
			return returnValue;
		}
		catch(Exception e) {
		}
		return returnValue;
	}
	
	public synchronized static String formatToTimeOnlyDetailsFormat(Date date) {
		String returnValue = "-";
		try {
			if(date == null) {
				return " ";
			}
			// Depends on setFormatters in the same way as the date-only method, and lowercases AM
			// and PM as formatToThreeLetterMonthString does.
			returnValue = timeOnlyDetailsFormat.format(date).replace("AM", "am").replace("PM", "pm");
			return returnValue;
		}
		catch(Exception e) {
		}
		return returnValue;
	}

	/**
	 * Expects day.month.year with 24-hour time. Unlike the format methods, a bad string raises
	 * ParseException to the caller, and SimpleDateFormat's default leniency lets out-of-range
	 * fields roll over.
	 */
	public synchronized static Date parseFullDateTimeString(String dateString) throws ParseException {
		if(dateFormatFull == null) {
			dateFormatFull = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		}
		return dateFormatFull.parse(dateString);
	}

	public synchronized static Date parseISODateTimeString(String dateString) throws ParseException {
		if(dateFormatISO == null) {
			dateFormatISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		}
		return dateFormatISO.parse(dateString);
	}
	
	public synchronized static Date parseChartHistoryTimeString(String dateString) throws ParseException {
		if(dateFormatChartHistory == null) {
			dateFormatChartHistory = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
		}
		return dateFormatChartHistory.parse(dateString);
	}

	/**
	 * A null date gives " " and a formatting failure gives "n/a".
	 */
	public synchronized static String formatToISODateTimeString(Date date) {
		try {
			if(date == null) {
				return " ";
			}
			if(dateFormatISO == null) {
				dateFormatISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			}
			return dateFormatISO.format(date);
		}
		catch(Exception e) {
			return "n/a";
		}
	}

	public synchronized static String formatToTimeString(Date date) {
		if(date == null) {
			return " ";
		} 
		if(dateFormatTime == null) {
			dateFormatTime = new SimpleDateFormat("HH:mm:ss");
		}
		return dateFormatTime.format(date);
	}

	public synchronized static String formatToShortTimeString(Date date) {
		if(date == null) {
			return " ";
		} 
		if(shortDateFormatTime == null) {
			shortDateFormatTime = new SimpleDateFormat("HH:mm");
		}
		return shortDateFormatTime.format(date);
	}

	/**
	 * When built lazily here, the default locale is used, while buildDecimalFormaters uses
	 * Util.getLocale(), so the result depends on which ran first.
	 */
	public synchronized static String formatToShortDateString(Date date) {
		if(date == null) {
			return " ";
		} 
		if(dateFormatShort == null) {
			dateFormatShort = DateFormat.getDateInstance(DateFormat.SHORT);
		}
		return dateFormatShort.format(date);
	}

	public synchronized static String formatToLongDateString(Date date) {
		if(date == null) {
			return " ";
		} 
		if(dateFormatLong == null) {
			dateFormatLong = DateFormat.getDateInstance(DateFormat.MEDIUM);
		}
		return dateFormatLong.format(date);
	}

	/**
	 * Joins the default-locale weekday name, a comma and a space, and then the medium-style date;
	 * dateFormatLong has the same locale dependency as the short form.
	 */
	public synchronized static String formatToVeryLongDateString(Date date) {
		if(date == null) {
			return " ";
		} 
		if(dayInWeekFormat == null) {
			dayInWeekFormat = new SimpleDateFormat("EEEE, ");
		}
		if(dateFormatLong == null) {
			dateFormatLong = DateFormat.getDateInstance(DateFormat.MEDIUM);
		}
		String dateString = dayInWeekFormat.format(date) + dateFormatLong.format(date);
		return dateString;
	}

	/**
	 * Uses the same class lock as the synchronized methods, written as a block; non-numeric,
	 * out-of-range or null text gives 0.
	 */
	public static long parseLong(String longString) {
		synchronized (Formatters.class) {
			try {
				return Long.valueOf(longString);
			}
			catch(Exception e) {
				TTLog.e("Exception", "com.sollaro.android.util.Formatters parseLong  " + e.toString());
			}
			return 0l;
		}
	} 

	/**
	 * A DecimalFormat() built lazily here uses the default locale's pattern, while after
	 * buildDecimalFormaters the grouped pattern with Util.getLocale() symbols is used. On failure
	 * the plain digits are returned.
	 */
	public synchronized static String formatLong(long value) {
		try {
			if(longDecimalFormater ==  null) {
				longDecimalFormater = new DecimalFormat();
			}
			return longDecimalFormater.format(value);
		}
		catch(Exception e) {
			TTLog.e("Exception", "com.sollaro.android.util.Formatters formatLong  " + e.toString());
			return String.valueOf(value);
		}
	}

	/**
	 * Works like parseISODateTimeString but with minutes as the last field, and ParseException
	 * likewise reaches the caller.
	 */
	public synchronized static Date parseISOwoSecondsDateTimeString(String dateString) throws ParseException {
		if(dateFormatISOwoSeconds == null) {
			dateFormatISOwoSeconds = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
		}
		return dateFormatISOwoSeconds.parse(dateString);
	}

}
