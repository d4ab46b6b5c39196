/*
 * Base for the per-network builders that write share text into an intent supplied by the caller.
 * setObjectToShare stores that intent. Only for the trending type does it take the article from
 * element 0 and call prepareTrendingNews, which subclasses implement by setting the type and
 * extras on that same intent.
 */
package com.sollaro.android.crypto.socialsharing.socialnetworks;

import android.app.Activity;
import android.content.Intent;

import com.sollaro.android.crypto.model.TrendingArticle;
import com.sollaro.android.crypto.socialsharing.SocialSharing;

public abstract class NetworkIntent {
    protected Intent mIntent;
    protected Activity mActivity;
    protected TrendingArticle trendingArticleToShare;

    public Activity getmActivity() {
        return mActivity;
    }

    public NetworkIntent(Activity activity) {
        this.mActivity = activity;
    }

    public void setObjectToShare(Intent intent, Object[] sharingObject, int type) {
        this.mIntent = intent;
        if (type == SocialSharing.TRENDING_SHARING_TYPE) {
            trendingArticleToShare = (TrendingArticle) sharingObject[0];
            prepareTrendingNews();
        }

    }

    public abstract void prepareTrendingNews();
}
