/*
 * Fills a share intent for a trending article with a breaking-news subject and a body made of the
 * title, a blank line, a see-more line and the article location.
 */
package com.sollaro.android.crypto.socialsharing.socialnetworks;

import android.app.Activity;

public class TwitterNetworkIntent extends NetworkIntent {

    public TwitterNetworkIntent(Activity activity) {
        super(activity);
    }

    @Override
    public void prepareTrendingNews() {
        mIntent.setType("text/plain");
        mIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Breaking News: " + trendingArticleToShare.title);
        mIntent.putExtra(android.content.Intent.EXTRA_TEXT, "" + trendingArticleToShare.title
                + "\n\nSee more on...  \n" + trendingArticleToShare.location);
    }
}
