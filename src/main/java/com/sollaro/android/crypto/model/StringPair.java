/*
 * A Pair of two strings that Android can parcel; MarketDepth uses it for its rows.
 */
package com.sollaro.android.crypto.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

public class StringPair extends Pair<String, String> implements Parcelable {

    public StringPair(String a, String b) {
        super(a, b);
    }

    /**
     * Java evaluates arguments left to right, so first gets the string written first and second
     * gets the next one, matching writeToParcel.
     */
    public StringPair(Parcel in) {
        super(in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(first);
        dest.writeString(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StringPair> CREATOR = new Creator<StringPair>() {
        @Override
        public StringPair createFromParcel(Parcel in) {
            return new StringPair(in);
        }

        @Override
        public StringPair[] newArray(int size) {
            return new StringPair[size];
        }
    };
}
