/*
 * Posts a high-importance, auto-cancelling notification for an alert message on the "baha Crypto
 * Markets" channel, with a custom sound and expandable text. Tapping it opens SplashScreenActivity
 * with a STARTED_FROM_ALERT_NOTIFICATION extra. notify fixes the ticker and title to "SollaRo".
 */
package com.sollaro.android.crypto.firebasemessaging.alert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.SplashScreenActivity;

public class NotificatorAlert {

    public NotificatorAlert() {

    }

    public void notify(Context context, String message) {
        sendNotification("SollaRo", "SollaRo", message, context);
    }

    private void sendNotification(CharSequence ticker, CharSequence title, CharSequence text, Context context) {
        // The clock cast to int serves as notification ID and as request code, so alerts posted in
        // different milliseconds appear side by side instead of replacing one another.
        int notificationID = (int) System.currentTimeMillis();

        String CHANNEL_ID = "baha Crypto Markets";
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();

        // The channel is registered before the notification is built for it, and re-creating an
        // existing channel ID does not add a second channel. On Android 8 and later the channel's
        // sound, not the builder's, is the one played.
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
        mChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notif), null);
        mChannel.setDescription("baha Crypto Markets Alerts");
        notificationManager.createNotificationChannel(mChannel);


        Intent notificationIntent;
        notificationIntent = new Intent(context, SplashScreenActivity.class);
        notificationIntent.putExtra("STARTED_FROM_ALERT_NOTIFICATION", "1");
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_IMMUTABLE stops holders of the pending intent from altering its intent, and Android
        // 12 and later require a mutability flag to be given.
        int PENDING_INTENT_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID,
                notificationIntent, //This is the intent that will open the Activity
                PENDING_INTENT_FLAGS);

        // BigTextStyle lets a long message be read in full when the notification is expanded,
        // beyond the single-line content text.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_silhouette)
                .setContentIntent(pendingIntent)
                .setTicker(ticker)
                .setWhen(when)
                .setAutoCancel(true)
                .setContentTitle(title + " Alert")
                .setContentText(text)
                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notif))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(text));

        Notification notification = notificationBuilder.build();
        notificationManager.notify(notificationID, notification);
    }

}
