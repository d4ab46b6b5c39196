/*
 * Static helpers shared by the trending-news screens: a process-wide table of read article keys,
 * image URL correction, and common ListView settings.
 */
package com.sollaro.android.crypto.trendingnews;

import android.content.Context;
import android.widget.ListView;

import com.sollaro.android.crypto.R;

import java.util.Hashtable;

public class TrendingUtil {


    /**
     * Holds TrendingArticle.getKey values. Only presence matters, and the value stored is always
     * "" in these screens. The table lives as long as the class stays loaded.
     */
    public static Hashtable<String, String> readTrendingNewsHashtable = new Hashtable<String, String>();


    /*Prefixes urls that don't start with http with "http:"*/
    public static String correctImageUrl(String url) {
        if (!(url.startsWith("http"))) {
            return "http:" + url;
        }
        return url;
    }


    /**
     * Turns off the scrolling cache and the fading edge, and sets the shared divider drawable and
     * its height.
     */
    public static void setListView(Context context, ListView listViewObject) {
        listViewObject.setScrollingCacheEnabled(false);
        listViewObject.setVerticalFadingEdgeEnabled(false);
        listViewObject.setSoundEffectsEnabled(true);
        listViewObject.setDivider(context.getResources().getDrawable(R.drawable.list_divider));
        listViewObject.setDividerHeight(context.getResources().getDimensionPixelOffset(R.dimen.list_view_divider_height));
    }


}
