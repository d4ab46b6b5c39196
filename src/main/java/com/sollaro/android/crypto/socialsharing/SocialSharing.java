/*
 * Builds a share menu for one article from the apps installed on the device, and starts the share
 * the user picks. The constructor queries once for every activity that accepts a plain-text
 * ACTION_SEND. For each of five named networks it keeps either an intent aimed at the first
 * matching package or null. getItems and getIcons turn those results into two parallel arrays of
 * labels and icons, always ending with a catch-all entry. shareWith takes an index into the label
 * array and lets the matching NetworkIntent subclass fill the stored intent's extras before
 * starting it, or opens the system chooser for the last entry.
 */
package com.sollaro.android.crypto.socialsharing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.model.TrendingArticle;
import com.sollaro.android.crypto.socialsharing.socialnetworks.FacebookNetworkIntent;
import com.sollaro.android.crypto.socialsharing.socialnetworks.GMailNetworkIntent;
import com.sollaro.android.crypto.socialsharing.socialnetworks.LinkedInNetworkIntent;
import com.sollaro.android.crypto.socialsharing.socialnetworks.NetworkIntent;
import com.sollaro.android.crypto.socialsharing.socialnetworks.TwitterNetworkIntent;
import com.sollaro.android.crypto.socialsharing.socialnetworks.YahooMailNetworkIntent;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class SocialSharing {
    private Activity activity;
    /**
     * For TRENDING_SHARING_TYPE, element 0 must be a TrendingArticle, because shareWith and the
     * NetworkIntent subclasses cast it without a type check.
     */
    private Object[] sharingObject;
    public static final int TRENDING_SHARING_TYPE = 1;
    /**
     * Only TRENDING_SHARING_TYPE adds any text to an outgoing intent; with any other value the
     * intent is started with no extras.
     */
    private int sharingType;
    /**
     * Holds every activity resolved for a plain-text ACTION_SEND at construction time, so apps
     * installed later are not seen by this instance.
     */
    private List<ResolveInfo> allSharingIntentsInfo;

    /**
     * Each network intent stays null when no resolved activity matched its search term, and that
     * null is what the matching Exists method tests.
     */
    private Intent facebookIntent = null;
    /**
     * Search terms are matched against lower-cased names, so they must stay lower case. The dot in
     * the mail term is matched literally.
     */
    private String facebooName = "facebook";
    private Intent twitterIntent = null;
    private String twitterName = "twitter";
    private Intent linkedInIntent = null;
    private String linkedinName = "linkedin";
    private Intent gmailIntent = null;
    private String gmailName = "gmail";
    private Intent yahooMailIntent = null;
    private String yahooMailName = "yahoo.mail";

    public static final String FACEBOOK = "Facebook";
    public static final String TWITTER = "Twitter";
    public static final String LINKEDIN = "LinkedIn";
    public static final String YAHOO_MAIL = "Yahoo Mail";
    public static final String GMAIL = "Gmail";
    public static final String OTHER = "OTHER";


    public SocialSharing(Activity activity, Object[] sharingObject, int sharingType) {
        this.activity = activity;
        this.sharingObject = sharingObject;
        this.sharingType = sharingType;
        // Must run before any Exists, getItems, getIcons or shareWith call, since they all read
        // the intents it sets.
        foundSharingIntents();
    }

    private void foundSharingIntents() {
        // get all Intents
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        allSharingIntentsInfo = activity.getPackageManager().queryIntentActivities(sendIntent, 0);

        // found the needed Intents
        facebookIntent = foundSharingIntent(facebooName);
        twitterIntent = foundSharingIntent(twitterName);
        linkedInIntent = foundSharingIntent(linkedinName);
        gmailIntent = foundSharingIntent(gmailName);
        yahooMailIntent = foundSharingIntent(yahooMailName);
    }

    public boolean facebookExists() {
        return facebookIntent != null;
    }

    public boolean twitterExists() {
        return twitterIntent != null;
    }

    public boolean linkedInExists() {
        return linkedInIntent != null;
    }

    public boolean gmailExists() {
        return gmailIntent != null;
    }

    public boolean yahooMailExists() {
        return yahooMailIntent != null;
    }

    /**
     * The order of checks must match getIcons so that index i of both arrays describes the same
     * entry, and shareWith reads these labels. With only Twitter and Gmail found, for example, the
     * result is Twitter, Gmail and the localized other label, three items.
     */
    public String[] getItems() {
        Vector<String> items = new Vector<String>();
        if (facebookExists()) {
            items.addElement(FACEBOOK);
        }
        if (twitterExists()) {
            items.addElement(TWITTER);
        }
        if (linkedInExists()) {
            items.addElement(LINKEDIN);
        }
        if (gmailExists()) {
            items.addElement(GMAIL);
        }
        if (yahooMailExists()) {
            items.addElement(YAHOO_MAIL);
        }
        // The catch-all entry is always appended last, so the array never has fewer than one
        // element, and shareWith recognizes it by that position.
        items.addElement(activity.getString(R.string.other));
        String[] normalItems = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            normalItems[i] = items.elementAt(i);
        }
        return normalItems;
    }

    /**
     * Mirrors getItems entry for entry. The Twitter-and-Gmail case gives twitter_ss, gmail_ss and
     * action_share.
     */
    public Integer[] getIcons() {
        Vector<Integer> icons = new Vector<Integer>();
        if (facebookExists()) {
            icons.addElement(R.drawable.fb_ss);
        }
        if (twitterExists()) {
            icons.addElement(R.drawable.twitter_ss);
        }
        if (linkedInExists()) {
            icons.addElement(R.drawable.linkedin_ss);
        }
        if (gmailExists()) {
            icons.addElement(R.drawable.gmail_ss);
        }
        if (yahooMailExists()) {
            icons.addElement(R.drawable.yahoo_ss);
        }
        icons.addElement(R.drawable.action_share);
        Integer[] normalIcons = new Integer[icons.size()];
        for (int i = 0; i < icons.size(); i++) {
            normalIcons[i] = icons.elementAt(i);
        }
        return normalIcons;
    }

    /**
     * Returns a new plain-text ACTION_SEND intent bound to the package of the first resolved
     * activity whose lower-cased package or class name contains shareName, or null when none does.
     * When several apps match, the query's result order decides the winner, and an empty query
     * result returns null at once.
     */
    private Intent foundSharingIntent(String shareName) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        if (allSharingIntentsInfo.isEmpty()) {
            return null;
        }

        boolean foundNetwork = false;
        for (final ResolveInfo app : allSharingIntentsInfo) {
            // Either name may carry the term. A class name such as SomeTwitterShareActivity
            // matches twitter even when its package name does not.
            if (app.activityInfo.packageName.toLowerCase().contains(shareName) || app.activityInfo.name.toLowerCase().contains(shareName)) {
                sharingIntent.setPackage(app.activityInfo.packageName);
                foundNetwork = true;
                break;
            }
        }

        if (!foundNetwork)
            return null;

        return sharingIntent;
    }

    /**
     * which is an index into the array from getItems, and the label at that index is compared to
     * the English label constants. The chosen network's stored intent is filled in place and then
     * started, so repeated shares write into the same intent object.
     */
    public void shareWith(int which, String[] items) {
        if (items[which].equals(FACEBOOK)) {
            NetworkIntent facebookNetworkIntent = new FacebookNetworkIntent(activity);
            facebookNetworkIntent.setObjectToShare(facebookIntent, sharingObject, sharingType);
            activity.startActivity(facebookIntent);
        } else if (items[which].equals(TWITTER)) {
            NetworkIntent twitterNetworkIntent = new TwitterNetworkIntent(activity);
            twitterNetworkIntent.setObjectToShare(twitterIntent, sharingObject, sharingType);
            activity.startActivity(twitterIntent);
        } else if (items[which].equals(LINKEDIN)) {
            NetworkIntent linkedInNetworkIntent = new LinkedInNetworkIntent(activity);
            linkedInNetworkIntent.setObjectToShare(linkedInIntent, sharingObject, sharingType);
            activity.startActivity(linkedInIntent);
        } else if (items[which].equals(GMAIL)) {
            NetworkIntent gmailNetworkIntent = new GMailNetworkIntent(activity);
            gmailNetworkIntent.setObjectToShare(gmailIntent, sharingObject, sharingType);
            activity.startActivity(gmailIntent);
        } else if (items[which].equals(YAHOO_MAIL)) {
            NetworkIntent yahooMailNetworkIntent = new YahooMailNetworkIntent(activity);
            yahooMailNetworkIntent.setObjectToShare(yahooMailIntent, sharingObject, sharingType);
            activity.startActivity(yahooMailIntent);
        } else if (which == items.length - 1 || items[which].equals(OTHER)) {
            // Clears the preferred-activity mappings registered for this app's own package before
            // the chooser opens.
            activity.getPackageManager().clearPackagePreferredActivities("com.sollaro.android.crypto");
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");

            if (sharingType == TRENDING_SHARING_TYPE) {
                // Only the article's location travels with the generic share, unlike the
                // title-bearing text the network classes build.
                TrendingArticle trendingArticleToShare = (TrendingArticle) sharingObject[0];
                if (trendingArticleToShare != null) {
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, trendingArticleToShare.location);
                }
            }
            // Wrapping the intent in a chooser makes the system list every matching app, under an
            // empty title.
            Intent shareIntent = Intent.createChooser(sharingIntent, "");
            activity.startActivity(shareIntent);
        }
    }
}
