/*
 * Base activity that ties shared behaviour to the lifecycle. onStart binds PushManagerService and
 * sends a view action through ADS. onResume logs a Firebase event and registers a connectivity
 * receiver, which onPause unregisters, and onStop unbinds the service. A push request made before
 * the binding completes can be stored in pendingAction and pendingConsumer; onServiceConnected
 * runs it once and clears it. The receiver and isTablet are static, so all activities in the
 * process share them.
 */
package com.sollaro.android.crypto;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sollaro.android.crypto.datamining.ADS;
import com.sollaro.android.crypto.datamining.Action;
import com.sollaro.android.crypto.network.NetworkChangeReceiver;
import com.sollaro.android.crypto.push.IPushServiceConsumer;
import com.sollaro.android.crypto.push.PushManagerService;
import com.sollaro.android.crypto.push.PushStoppingService;
import com.sollaro.android.crypto.util.TTLog;

import java.util.Date;

public abstract class TTActivity extends AppCompatActivity{

  Toast toast;
  protected boolean doubleBackToExitPressedTwice = false;
  /**
   * Set by the splash screen's start-up task from its layout.
   */
  public static boolean isTablet = false;
  /**
   * Static; created in onResume with the current activity's noConnectionNotification and cleared
   * in onPause.
   */
  protected static NetworkChangeReceiver networkChangeReceiver;
  protected View noConnectionNotification;

  //push service
  public PushManagerService pushManagerService;
  /**
   * mBound reports an established connection, whereas pushBindRequested only records that
   * bindService returned true, which is what unbinding depends on.
   */
  protected boolean mBound = false;
  private boolean pushBindRequested = false;

  /**
   * A queued request runs only if both this field and pendingConsumer are set when the connection
   * arrives.
   */
  public PushManagerService.PushActionType pendingAction;
  public IPushServiceConsumer pendingConsumer;

  protected final ServiceConnection mConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName arg0, IBinder binder) {
      if (binder instanceof PushManagerService.PushManagerServiceBinder) {
        PushManagerService.PushManagerServiceBinder b = (PushManagerService.PushManagerServiceBinder) binder;
        pushManagerService = b.getService();
        mBound = true;

        // Runs the queued request, then clears both fields so that a later reconnect does not
        // repeat it.
        if (pendingAction != null && pendingConsumer != null) {
          pushManagerService.handle(pendingAction, pendingConsumer);

          pendingAction = null;
          pendingConsumer = null;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      mBound = false;

      // Requests a fresh binding so pushManagerService is restored when the service is available
      // again; mBound stays false until then.
      createAndBindPushService();
    }
  };

  @Override
  protected void onCreate(Bundle savedIinstanceState) {
    super.onCreate(savedIinstanceState);
  }

  @Override
  public void onStart() {
    super.onStart();
    createAndBindPushService();
    dataMining();

  }

  @Override
  public void onResume(){
    super.onResume();

    ((CryptoApplication)getApplication()).logFirebaseAnalytics(getClass().getSimpleName(), "-", "activity");

    try {
      // Built on the first resume after a pause, with this activity's noConnectionNotification
      // view. RECEIVER_EXPORTED lets system connectivity broadcasts reach it, and registration
      // failures are logged instead of thrown.
      if (networkChangeReceiver == null) {
        networkChangeReceiver = new NetworkChangeReceiver(noConnectionNotification);
      }
      this.registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_EXPORTED);

    } catch ( Exception e ) {
      TTLog.e("Exception", "TTActivity " + getClass().getName() + " onResume register reciver " + e.toString());
    }


  };

  @Override
  public void onPause() {
    super.onPause();
    try {
      if (null != networkChangeReceiver) {
        unregisterReceiver(networkChangeReceiver);
      }
    } catch ( Exception e ) {
      TTLog.e("Exception", "TTActivity " + getClass().getName() + " onPause unregister receiver" + e.toString());
    }
    // Cleared even when unregistering failed, so the next onResume builds a receiver tied to that
    // activity's notification view.
    networkChangeReceiver = null;

  }

  @Override
  public void onStop() {
    super.onStop();
    unbindPushService();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
  /**
   * The first call arms a two-second window and shows a toast. A second call inside the window
   * cancels the toast, starts PushStoppingService, finishes the activity and exits the process.
   * After the window the flag resets, and the next call starts the sequence over.
   */
  protected void closeApp() {

    if (doubleBackToExitPressedTwice) {
      toast.cancel();
      this.onDestroy();
      this.startService(new Intent(this, PushStoppingService.class));
      this.finish();
      System.exit(0);
    } else {
      this.doubleBackToExitPressedTwice = true;
      toast = Toast.makeText(this, getString(R.string.click_back_again_to_exit), Toast.LENGTH_SHORT);
      toast.show();
      new Handler().postDelayed(new Runnable() {

        @Override
        public void run() {
          doubleBackToExitPressedTwice = false;
        }
      }, 2000);
    }
  }

  protected void createAndBindPushService(){
    Intent intent = new Intent(this, PushManagerService.class);
    // bindService returns false when the service cannot be bound; the flag then stays false and no
    // unbind is attempted later.
    pushBindRequested = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
  }

  /**
   * The bind-request guard matters because unbindService throws IllegalArgumentException for a
   * connection that is not bound.
   */
  protected void unbindPushService(){
    if(pushBindRequested){
      unbindService(mConnection);
      pushBindRequested = false;
      mBound = false;
    }
  }

  public void dataMining () {
    // The action is named after the concrete subclass and stamped with the current time.
    Action action = Action.buildViewAction(this.getClass().getSimpleName());
    action.start = new Date().getTime();
    ADS.send(this, action);
  }
}
