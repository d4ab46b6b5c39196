/*
 * Stops push delivery on a worker thread. It sets isStopping, then, holding
 * PushSettings.pushSemaphore, calls PushManagerService.stop, hides the push icon and notifies one
 * waiter. It then clears the flag and stops PushManagerService, so a start task waiting on that
 * lock resumes afterwards.
 */
package com.sollaro.android.crypto.push;

import android.app.IntentService;
import android.content.Intent;

public class PushStoppingService extends IntentService {
    private static PushStoppingService currentPSS = null;
    public static boolean isStopping = false;

    public PushStoppingService() {
        super(PushStoppingService.class.getSimpleName());

        // Constructing a new instance stops the previous one, so currentPSS always holds the
        // latest.
        if (currentPSS != null) {
            currentPSS.stopSelf();
        }

        currentPSS = this;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PushStoppingService.isStopping = true;

        synchronized (PushSettings.pushSemaphore) {
            try {
                PushManagerService.stop();
                PushSettings.showPushIcon = false;

                PushSettings.pushSemaphore.notify();

                PushStoppingService.isStopping = false;

                stopService(new Intent(this, PushManagerService.class));
            } catch (Exception ex) {
                PushStoppingService.isStopping = false;
            }
        }
    }
}
