/*
 * Keys and values for push ext settings: the field list, the date time format with its JSON and
 * long choices, and the push type with its bar, everything and snapshot values.
 */
package com.sollaro.android.crypto.push;

/**
 * Subscription field constants
 */
public interface ISubscriptionFields {

    public static final String FIDS = "FIDs";

    public static final String DATE_TIME_FORMAT = "DateTimeFormat";

    public static final String DATE_TIME_FORMAT_JSON = "JsonTimeFormat";

    public static final String DATE_TIME_FORMAT_LONG = "LongDateTime";

    public static final String PUSH_TYPE = "PushType";

    public static final String PUSH_TYPE_BAR = "Bar";

    public static final String PUSH_TYPE_EVERYTHING = "Everything";

    public static final String PUSH_TYPE_SNAPSHOT = "Snapshot";
}
