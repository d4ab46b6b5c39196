/*
 * An image view that keeps URLImageView's behaviour but replaces its fetch step with a
 * GetImageFromTrendingURL task, started through executeParallel.
 */
package com.sollaro.android.crypto.trendingnews;

import android.content.Context;
import android.util.AttributeSet;

import com.sollaro.android.crypto.customcomponents.URLImageView;

public class TrendingURLImageView extends URLImageView {

    public TrendingURLImageView(final Context context) {
        super(context);
    }

    public TrendingURLImageView(final Context context, final AttributeSet attr) {
        super(context, attr);
    }


    /**
     * Each call starts a new task; no earlier task is reused or checked.
     */
    @Override
    protected void fetchTheImage(){
        GetImageFromTrendingURL task = new GetImageFromTrendingURL();
        task.executeParallel(new Void[0]);
    }
}
