/*
 * Fixes or releases an activity's screen orientation through setRequestedOrientation.
 * lockOrientation freezes whichever orientation the configuration reports now, and the lock holds
 * until unlockOrientation or another lock call replaces it.
 */
package com.sollaro.android.crypto.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class OrientationUtils {
    private OrientationUtils() {

    }

    public static void lockOrientationLandscape(AppCompatActivity activity) {
        // The sensor variant lets the screen turn between both landscape directions while staying
        // landscape.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public static void lockOrientationPortrait(AppCompatActivity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * For each of the four rotations, the choice rests only on the configuration orientation:
     * portrait locks to portrait, and landscape locks to the non-reversed landscape. An undefined
     * orientation, or a rotation outside the four cases, leaves the requested orientation
     * unchanged.
     */
    public static void lockOrientation(AppCompatActivity activity) {

        int orientation = activity.getResources().getConfiguration().orientation;
        int rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_90:
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
            case Surface.ROTATION_180:
            case Surface.ROTATION_270:
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
        }
    }

    public static void unlockOrientation(AppCompatActivity activity) {
        // Hands control back to the sensor, so all four rotations are followed again.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
}
