/*
 * Holds a news article made of string fields and moves it between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must handle the same ten strings in the
 * same order, or the fields come back shifted. shownMore and similarNewsVector are not parcelled,
 * so after a round trip shownMore is false and similarNewsVector is null. getKey builds an
 * identity string from the title and part of the text.
 */
package com.sollaro.android.crypto.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Vector;

public class TrendingArticle implements Parcelable {
    public String id;
    public String location;
    public String title;
    public String text;
    public String wordCount;
    public String picture;
    public String publicationDate;
    public String source;
    public String topicId;
    public String similarCount;
    public boolean shownMore;
    /**
     * Never written to the parcel, so articles rebuilt from a Parcel lose their similar-news list.
     */
    public Vector<TrendingArticle> similarNewsVector;

    public TrendingArticle() {
        shownMore = false;
    }


    /**
     * Each read must line up with the matching writeString in writeToParcel. Adding a field means
     * adding it at the same position in both methods.
     */
    protected TrendingArticle(Parcel in) {
        shownMore = false;
        id = in.readString();
        location = in.readString();
        title = in.readString();
        text = in.readString();
        wordCount = in.readString();
        picture = in.readString();
        publicationDate = in.readString();
        source = in.readString();
        topicId = in.readString();
        similarCount = in.readString();
    }


    public String getKey() {
        // substring(50) skips the first 50 characters. A 60-character text contributes its last
        // 10. Text shorter than 50 characters contributes all of it; null text contributes nothing.
        return this.title + (this.text == null ? "" : this.text.length() >= 50 ? this.text.substring(50) : this.text);
    }

    /**
     * Android uses this factory to rebuild articles and arrays of articles from a Parcel.
     */
    public static final Creator<TrendingArticle> CREATOR = new Creator<TrendingArticle>() {
        @Override
        public TrendingArticle createFromParcel(Parcel in) {
            return new TrendingArticle(in);
        }

        @Override
        public TrendingArticle[] newArray(int size) {
            return new TrendingArticle[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because only strings are written and no file descriptors are carried.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(location);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(wordCount);
        dest.writeString(picture);
        dest.writeString(publicationDate);
        dest.writeString(source);
        dest.writeString(topicId);
        dest.writeString(similarCount);
    }
}
