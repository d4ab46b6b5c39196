/*
 * Starts the Sentry client once per process with an Android client factory and forwards exceptions
 * to it. The DSN is the seven constants joined in order.
 */
package com.sollaro.android.crypto.util;

import android.content.Context;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;

public class SentryWrapper {

    public static final String SENTRY_CLIENT_KEY1 = "https";
    public static final String SENTRY_CLIENT_KEY2 = "://";
    public static final String SENTRY_CLIENT_KEY3 = "<SENTRY_PUBLIC_KEY>:<SENTRY_SECRET_KEY>";
    public static final String SENTRY_CLIENT_KEY4 = "@";
    public static final String SENTRY_CLIENT_KEY5 = "sentry";
    public static final String SENTRY_CLIENT_KEY6 = "tracker.example";
    public static final String SENTRY_CLIENT_KEY7 = "/2";

    private SentryWrapper(Context context) {
        try {
            Sentry.init(SENTRY_CLIENT_KEY1 + SENTRY_CLIENT_KEY2 + SENTRY_CLIENT_KEY3 + SENTRY_CLIENT_KEY4 +
                    SENTRY_CLIENT_KEY5 + SENTRY_CLIENT_KEY6 + SENTRY_CLIENT_KEY7, new AndroidSentryClientFactory(context));
        } catch (IllegalArgumentException e) {
            // a DSN that is not a valid URI (such as the placeholder keys) leaves crash reporting off
            TTLog.e("SentryWrapper", e.toString());
        }
    }

    /**
     * Static and independent of getInstance; the class lock lets only one capture run at a time.
     */
    public synchronized static void captureException(final Exception exception) {
        Sentry.capture(exception);
    }

    private static SentryWrapper INSTANCE;

    /**
     * Creates the instance on the first call, so only that call's context reaches the client
     * factory and later contexts are ignored.
     */
    public static SentryWrapper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SentryWrapper(context);
        }

        return INSTANCE;
    }
}
