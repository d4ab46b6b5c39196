/*
 * Receives push messages and turns the "payload" data value of each one into an alert notification
 * through NotificatorAlert.
 */
package com.sollaro.android.crypto.firebasemessaging.messagelistener;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sollaro.android.crypto.firebasemessaging.alert.NotificatorAlert;
import com.sollaro.android.crypto.util.TTLog;

import java.util.Map;

public class FirebaseMessagesListener extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> data = remoteMessage.getData();
        String payload;

        try {
            // A message without "payload" yields null, so toString throws; the catch logs the
            // exception and no notification is posted.
            payload = data.get("payload").toString();

            new NotificatorAlert().notify(getApplicationContext(), payload);

        } catch (Exception e) {
            TTLog.e("Exception", this.getClass().getSimpleName() + " onMessageRecieved 3 " + e.toString());
        }

    }
}
