/*
 * Fills a share intent for a trending article with a breaking-news subject and a body holding only
 * a see-more line and the location, leaving the title to the subject.
 */
package com.sollaro.android.crypto.socialsharing.socialnetworks;

import android.app.Activity;

public class GMailNetworkIntent extends NetworkIntent {

    public GMailNetworkIntent(Activity activity) {
        super(activity);
    }

    @Override
    public void prepareTrendingNews() {
        mIntent.setType("text/plain");
        mIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Breaking News: " + trendingArticleToShare.title);
        mIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\nSee more on...  \n" + trendingArticleToShare.location);
    }
}
