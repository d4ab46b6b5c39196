/*
 * Posts a high-importance system notification carrying a message text, whose tap opens a given
 * activity with that text in the "alert_to_show" extra. notify fixes the target to
 * NotificationAlertActivity and the ticker and title to "SollaRo"; sendNotification builds the tap
 * intent, the notification and its channel, then posts it. getComplexNotificationView separately
 * binds a title, a message and the launcher icon into the notification_layout RemoteViews.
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
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.sollaro.android.crypto.R;

public class AlertNotificator {

    public void notify(Context context, String message) {
        sendNotification(NotificationAlertActivity.class, "SollaRo", "SollaRo", message, context);
    }

    public static void sendNotification(Class<?> someClass, CharSequence ticker, CharSequence title, CharSequence text, Context context) {

        // Casting the millisecond clock to int keeps only its low 32 bits, so the ID can be
        // negative. It is used both as notification ID and as pending-intent request code, so
        // calls made in different milliseconds neither replace each other's notification nor share
        // one PendingIntent whose extras FLAG_UPDATE_CURRENT would overwrite.
        int notificationID = (int) System.currentTimeMillis();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();


        Intent notificationIntent = new Intent(context, someClass);

        notificationIntent.putExtra("alert_to_show", text);

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent
                .getActivity(context, notificationID, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // The app name string is both channel ID and channel name, so the ID set on the builder
        // matches the channel created below.
        CharSequence str = context.getString(com.sollaro.android.crypto.R.string.tt_main_app_name_android);
        CharSequence ch_name = str;

        // The shown title is the given title, a space and the tt_limit string, e.g. "SollaRo"
        // followed by that text.
        Notification notification = new NotificationCompat.Builder(context)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_silhouette)
                .setTicker(ticker)
                .setWhen(when)
                .setAutoCancel(true)
                .setContentTitle(title + " " + context.getString(com.sollaro.android.crypto.R.string.tt_limit))
                .setContentText(text)
                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notif))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setChannelId(str.toString())

                .build();

        NotificationChannel mChannel = new NotificationChannel(str.toString(), ch_name.toString(),
                NotificationManager.IMPORTANCE_HIGH);

        notificationManager.createNotificationChannel(mChannel);


        notificationManager.notify(notificationID, notification);
    }

    private static RemoteViews getComplexNotificationView(Context context, String notificationTitle,
                                                   String notificationMsg) {
        // Using RemoteViews to bind custom layouts into Notification
        RemoteViews notificationView = new RemoteViews(
                context.getPackageName(),
                R.layout.notification_layout
        );

        // Locate and set the Image into the notification_layout ImageView
        notificationView.setImageViewResource(R.id.imagenotileft,
                R.mipmap.ic_launcher);

        // Locate and set the Text into the notification_layout TextViews
        notificationView.setTextViewText(R.id.title,notificationTitle);
        notificationView.setTextViewText(R.id.text,notificationMsg);


        return notificationView;
    }
}
