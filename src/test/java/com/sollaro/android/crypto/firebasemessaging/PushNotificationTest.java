/*
 * Exercises the app's Firebase Cloud Messaging handling without a real connection: deliver
 * resolves the manifest's MESSAGING_EVENT service and calls its onMessageReceived directly. A data
 * message carrying "payload" must post one notification on the app's channel whose tap opens the
 * splash screen flagged as started from an alert, which leads on to the alerts screen. A message
 * without "payload" posts nothing. A new device token must reach the stub server for the signed-in
 * user, and NotificationAlertActivity must show its alert text in a dialog or finish at once
 * without one.
 */
package com.sollaro.android.crypto.firebasemessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;
import com.sollaro.android.crypto.SplashScreenActivity;
import com.sollaro.android.crypto.alert.AlertActivity;
import com.sollaro.android.crypto.firebasemessaging.alert.NotificationAlertActivity;
import com.sollaro.android.crypto.firebasemessaging.messagelistener.FirebaseMessagesListener;
import com.sollaro.android.crypto.firebasemessaging.serviceregistration.InstanceIDTokenService;
import com.sollaro.android.crypto.host.AppTest;
import com.sollaro.android.crypto.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

import stubs.server.StubServer;

public class PushNotificationTest extends AppTest {

    /**
     * Server symbol id of the BTC/USD pair, used when adding the alert on the stub server.
     */
    private static final String BTC_USD = "tts-75667213";

    @Test
    public void anAlertPushShowsANotificationThatOpensTheAlerts() throws Exception {
        // Signing in stores the user's token, so the alerts screen opened later can load this
        // user's alerts.
        signIn();
        // This alert is what the alerts screen must later list under the pair as "> 70000".
        StubServer.STATE.addAlert(USER, BTC_USD, "Limit", "70000", true, "");

        // The "payload" value becomes the notification's text.
        deliver(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("payload", "BTC/USD is above 70000").build());
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        // Exactly one notification: a duplicate post would fail here.
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("SollaRo Alert", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("BTC/USD is above 70000", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("baha Crypto Markets", notification.getChannelId());
        // Since Android 8 a notification posts only on an existing channel, so the channel itself
        // must have been created.
        assertTrue(notifications().getNotificationChannel("baha Crypto Markets") != null);

        // Firing the content intent is what a tap on the notification does; the activity it starts
        // is then read from the application's shadow.
        notification.contentIntent.send();
        Intent opened = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), opened.getComponent().getClassName());
        // The flag is passed as the string "1", not as a boolean extra.
        assertEquals("1", opened.getStringExtra("STARTED_FROM_ALERT_NOTIFICATION"));
        // Launching from that intent runs the splash screen to the list, which in turn must start
        // the alerts screen because of the flag.
        startApp(opened);
        AlertActivity alerts = Host.follow(AlertActivity.class, 30000);
        // Host.texts gives one line per shown text, so the alert row must show coin name, exchange
        // and condition in that order.
        Host.waitFor("the alerts", () -> Host.texts(alerts).contains("Bitcoin\nAlpenbit\n> 70000"), 15000);
    }

    @Test
    public void aMessageWithoutPayloadShowsNothing() {
        // The data uses the key "text" instead of "payload", which must not produce a
        // notification.
        deliver(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("text", "hello").build());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void aNewDeviceTokenIsRegisteredForTheUser() {
        signIn();
        // nanoTime makes a token that no earlier registration can have stored.
        String token = "fcm-" + System.nanoTime();

        // onNewToken is called on a freshly created service, and registration runs off the main
        // thread, so the server state is polled for up to 15 s.
        Robolectric.buildService(InstanceIDTokenService.class).create().get().onNewToken(token);
        // getOrDefault treats a user with no registered tokens as an empty list instead of null.
        Host.waitFor("the device registered", () -> StubServer.STATE.fcmTokens
                .getOrDefault(USER, Collections.emptyList()).contains(token), 15000);
    }

    @Test
    public void notificationAlertActivityShowsTheAlertText() {
        // The alert text travels in the "alert_to_show" extra.
        Intent intent = new Intent(app(), NotificationAlertActivity.class).putExtra("alert_to_show", "ETH/USD fell below 3000");
        NotificationAlertActivity activity = Host.launch(NotificationAlertActivity.class, intent).get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("ETH/USD fell below 3000", shadowOf(dialog).getMessage().toString());
        assertTrue(!activity.isFinishing());
        // The dialog's positive button finishes the activity; the 100 ms pump lets that click take
        // effect.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump(100);
        assertTrue(activity.isFinishing());

        // without a text it closes at once
        NotificationAlertActivity empty = Host.launch(NotificationAlertActivity.class,
                new Intent(app(), NotificationAlertActivity.class)).get();
        // With no text to show, the activity is already finishing after setup, before any dialog
        // matters.
        assertTrue(empty.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** What FCM does with a data message: the one service of the app that MESSAGING_EVENT resolves to gets it. */
    private static void deliver(RemoteMessage message) {
        // Resolving the action within the app's own package finds the service the manifest
        // declares for it, which must be FirebaseMessagesListener.
        ResolveInfo service = app().getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName()), 0);
        assertEquals(FirebaseMessagesListener.class.getName(), service.serviceInfo.name);
        // A newly created instance of that service gets the message, as FCM would hand it over.
        Robolectric.buildService(FirebaseMessagesListener.class).create().get().onMessageReceived(message);
    }

    private static NotificationManager notifications() {
        // The system NotificationManager; its shadow lists every posted notification and the
        // registered channels.
        return app().getSystemService(NotificationManager.class);
    }
}
