/*
 * A WebView that, on each invalidate, checks whether the rendered content height is over 1000.
 * Once it is, the view turns its background white and asks the dialog given through
 * setDialogParent to hide its progress bar.
 */
package com.sollaro.android.crypto.trendingnews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebView;

public class TrendingNewsWebView extends WebView {

    private TrendingNewsDetailsDialog trendingNewskDetailsDialog;

    public TrendingNewsWebView(Context context) {
        super(context);
    }

    public TrendingNewsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrendingNewsWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDialogParent(TrendingNewsDetailsDialog trendingNewskDetailsDialog) {
        this.trendingNewskDetailsDialog = trendingNewskDetailsDialog;
    }

    @Override
    public void invalidate() {
        super.invalidate();

        // Once enough content has rendered, switch to a white background and hide the progress bar
        if (getContentHeight() > 1000) {
            setBackgroundColor(Color.parseColor("#ffffff"));

            if (trendingNewskDetailsDialog != null) {
                trendingNewskDetailsDialog.removeProgressBar();
            }
        }
    }
}
