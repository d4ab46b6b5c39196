/*
 * Holds the process-wide Application instance and sends content-selection analytics events off the
 * main thread. onCreate stores the instance in a static field that getInstance returns, so
 * getInstance yields null before onCreate has run. logFirebaseAnalytics starts a TrackerBAT task.
 * That task's background step gets the shared FirebaseAnalytics client through the synchronized
 * getter and logs a SELECT_CONTENT event carrying the three given strings.
 */
package com.sollaro.android.crypto;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sollaro.android.crypto.util.TTLog;

public class CryptoApplication extends Application {

  public int currentDetailsfragment = 0;
  private static CryptoApplication singleton;
  private FirebaseAnalytics mFirebaseAnalytics;

  public static CryptoApplication getInstance() {
    return singleton;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    singleton = this;
  }

  /**
   * Synchronized so that background tasks running at the same time create the client at most once;
   * later calls return the cached one.
   */
  public synchronized FirebaseAnalytics getDefaultFirebaseAnalytics() {
    if (mFirebaseAnalytics == null) {
      mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
    return mFirebaseAnalytics;
  }

  public void logFirebaseAnalytics (final String itemName, final String itemId, final String contentType) {
    // An exception from creating or starting the task is swallowed, so an analytics failure does
    // not reach the calling activity or fragment.
    try {
      new TrackerBAT(itemName, itemId, contentType).execute();
    } catch (Exception e) {
      //ignore
    }

  }

  /**
   * An inner (non-static) class, so doInBackground can call the enclosing application's getter;
   * each instance carries the three values of one event.
   */
  class TrackerBAT extends AsyncTask<Void, Void, Void> {

    String itemName;
    String itemId;
    String contentType;

    TrackerBAT(String itemName, String itemId, String contentType) {
      this.itemName = itemName;
      this.itemId = itemId;
      this.contentType = contentType;
    }

    @Override
    protected Void doInBackground(Void... arg) {
      try {
        FirebaseAnalytics firebaseAnalytics = getDefaultFirebaseAnalytics();

        Bundle bundle = new Bundle();
        bundle.putString (FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString (FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString (FirebaseAnalytics.Param.CONTENT_TYPE, contentType);

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

      } catch (Exception e) {
        TTLog.e("Exception", "TTFragment, TrackerBAT,  Google Analytics " + e.toString());
      }
      return null;
    }
  }
}
