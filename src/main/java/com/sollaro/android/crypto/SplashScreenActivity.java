/*
 * Shows the launch animation, then runs start-up work on a background task and loads the coin list
 * before opening ListActivity. Control runs in this order: onCreate starts a thread that waits 150
 * ms and posts to a Handler, the Handler starts the frame animation, and when it finishes StartBAT
 * runs getData. getData uses the coin profile cached in shared preferences when it is fresh and
 * parses into more than 10 coins. Otherwise it authenticates if no token exists and then fetches
 * coins. The login-error callback and the fetch-complete callback both end in startMainActivity,
 * which forwards the launch extras.
 */
package com.sollaro.android.crypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.sollaro.android.crypto.authentication.Authentication;
import com.sollaro.android.crypto.authentication.ILoginCaller;
import com.sollaro.android.crypto.customcomponents.TTAsyncTask;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.CoinsProfileDataFetcher;
import com.sollaro.android.crypto.datafetching.CoinsProfileParser;
import com.sollaro.android.crypto.datafetching.ICoinDataConsumer;
import com.sollaro.android.crypto.datafetching.portfoliofetcher.PortfolioExchangeItemFetcher;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.util.AnimationDrawableCallback;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.util.Once;
import com.sollaro.android.crypto.util.SentryWrapper;

import java.util.Date;

public class SplashScreenActivity extends AppCompatActivity implements PortfolioExchangeItemFetcher.IExchangeItemConsumer{

  /**
   * Static, so it lasts for the whole process. setCacheFlag clears it and sets it to true only
   * for a fresh cache.
   */
  public static boolean CACHED_COINS_PROFILE = false;

  ImageView animationImageView;
  public static final String SELECTED_WIDGET_LIST_ITEM_KEY = "SELECTED_WIDGET_LIST_ITEM_KEY";
  public static final String STARTED_FROM_ALERT_NOTIFICATION = "STARTED_FROM_ALERT_NOTIFICATION";
  /**
   * These "-1" defaults are forwarded to ListActivity when the launch intent lacks the matching
   * extras; StartBAT overwrites them before getData runs.
   */
  private String widgetSelectedSymbolTTSId = "-1";
  private String startedFromAlertNotification = "-1";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.splash_screen);
    getSupportActionBar().hide();
    startInitialThread();
  }

  private void startInitialThread() {

    // Created here on the main thread, so handleMessage, and with it the view lookup and the
    // animation start, runs on the main thread even though readThread sends the message.
    final UpdateUIHandler updateUIHandler = new UpdateUIHandler();

    Thread readThread = new Thread() {
      @Override
      public void run() {
        try {
          Thread.sleep(150);
        } catch (Exception e) {

        }

        Message m = new Message();
        updateUIHandler.sendMessage(m);
      }
    };
    readThread.start();
  }

  public class UpdateUIHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      doTheAnimation();
    }
  }

  private void doTheAnimation() {
    animationImageView = (ImageView) findViewById(R.id.splashImage);

    startSplashAnimation();
  }

  private void startSplashAnimation() {
    // The finish callback drives the next step: it stops the animation and starts StartBAT in
    // parallel, so the start-up work begins only after the splash has played.
    AnimationDrawableCallback animation = new AnimationDrawableCallback((AnimationDrawable) getResources().getDrawable(R.drawable.splash_screen_animation)) {
      @Override
      public void onAnimationStart() {
      }

      @SuppressLint("NewApi")
      @Override
      public void onAnimationFinish() {
        this.stop();
        new StartBAT().executeParallel();
      }
    };
    animationImageView.setBackground(animation);

    animation.start();
  }

  /**
   * Forwards both launch values, suppresses the transition animation and finishes the splash so
   * that Back does not return to it.
   */
  private void startMainActivity() {
    Intent i = new Intent(SplashScreenActivity.this, ListActivity.class);
    i.putExtra(SELECTED_WIDGET_LIST_ITEM_KEY, widgetSelectedSymbolTTSId);
    i.putExtra(STARTED_FROM_ALERT_NOTIFICATION, startedFromAlertNotification);

    startActivity(i);
    overridePendingTransition(0, 0);
    finish();
  }

  protected void runAppCenterFunctionality(){
    AppCenter.start(getApplication(), "YOUR_APP_CENTER_SECRET",
            Analytics.class, Crashes.class);
  }

  /**
   * Chooses between the cache and the network. Example: a fresh cached profile that parses into 11
   * coins opens the list at once. One that parses into 10 or fewer falls through to login and a
   * new fetch, as does a missing or stale cache.
   */
  private void getData() {

    setCacheFlag();

    if (CACHED_COINS_PROFILE) {

      SharedPreferences sharedPreferences = this.getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
      String cachedCoinsProfileListString = sharedPreferences.getString("CACHED_COINS_PROFILE", "");

      // Parses into the shared DataConfiguration coin collection, the same collection that
      // getCoins later hands to the fetcher.
      CoinsProfileParser.parseCoinsProfile(cachedCoinsProfileListString, DataConfiguration.getInstance().coins);

      if (DataConfiguration.getInstance().coins.size() > 10) {
        startMainActivity();
      } else {
        login();
      }
    } else {
      login();
    }
  }

  /**
   * Authentication runs only when AppConstants reports no token; LoginCaller then continues to
   * getCoins on success, or straight to the list on error.
   */
  private void login(){
    if(!AppConstants.hasAnyToken(this)) {
      Authentication authentication = new Authentication();
      authentication.doAuthentication(getApplicationContext(), new LoginCaller());
    } else {
      getCoins();
    }
  }

  class LoginCaller implements ILoginCaller{

    @Override
    public void onTokenFetched() {
      getCoins();
    }

    @Override
    public void onLoginError() {
      // On a login error the list still opens, without fetching coins.
      startMainActivity();
    }
  }

  class CoinDataConsumer implements ICoinDataConsumer{
    @Override
    public void coinsFetched(boolean sollaroCoinList) {
      startMainActivity();
    }
  }

  private void getCoins(){
    CoinsProfileDataFetcher fetcher = new CoinsProfileDataFetcher();
    fetcher.fetchData(new CoinDataConsumer(), this, DataConfiguration.getInstance().coins, false, "SplashScreenActivity.getCoinMarketCap");
  }


  /**
   * The flag is reset first so that a true left over from an earlier call in the same process
   * cannot survive. It becomes true only if the stored profile string is non-empty, a timestamp
   * exists and is not -1, and the age (now minus that time) is below AppConstants._24_HOURS.
   */
  private void setCacheFlag(){
    CACHED_COINS_PROFILE = false;
    SharedPreferences sharedPreferences = this.getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);

    String cachedCoinsProfileListString = sharedPreferences.getString("CACHED_COINS_PROFILE", "");

    if (!cachedCoinsProfileListString.isEmpty() && sharedPreferences.contains("CACHED_COINS_PROFILE_TIME")) {

      long cachedTime = sharedPreferences.getLong("CACHED_COINS_PROFILE_TIME", -1);

      // cached profile is valid for one day
      if (cachedTime > -1 && (new Date().getTime() - cachedTime < AppConstants._24_HOURS)) {
        CACHED_COINS_PROFILE = true;
      }
    }
  }

  /**
   * Start-up work runs here, off the main thread. The extras must be read before getData, because
   * startMainActivity forwards the fields they fill.
   */
  class StartBAT extends TTAsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... arg) {

      // Sets the static flag read through TTActivity; the splash layout decides it by whether it
      // contains a view with id tablet.
      TTActivity.isTablet = findViewById(R.id.tablet) != null;

      //App center - Analystics - Crashes
      runAppCenterFunctionality();

      // only opens the SentryWrapper instance
      SentryWrapper.getInstance(getApplicationContext());

      Bundle bundle = SplashScreenActivity.this.getIntent().getExtras();

      if (bundle != null) {

        try {
          // The widget selection arrives under EXTRA_ITEM but is forwarded under
          // SELECTED_WIDGET_LIST_ITEM_KEY.
          widgetSelectedSymbolTTSId = bundle.getString("EXTRA_ITEM", "-1");
          startedFromAlertNotification = bundle.getString(STARTED_FROM_ALERT_NOTIFICATION, "-1");
        } catch (Exception e){
          e.printStackTrace();
        }
      }

      Once.doItOnce(getApplicationContext());

      getData();

      return null;
    }

  }

   @Override
   public void exchangeItemResult(String string) {
   }

}
