package com.sollaro.android.crypto;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.SharedPreferences;

import com.sollaro.android.crypto.host.AppTest;
import com.sollaro.android.crypto.host.Host;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.util.AppConstants;

import org.junit.Test;
import org.robolectric.Shadows;

import stubs.server.StubServer;

public class StartTest extends AppTest {

    @Test
    public void splashLeadsToTheCoinList() {
        startApp();
    }

    /** A coin list cached less than a day ago lets the splash go straight to the list; an older one is fetched anew. */
    @Test
    public void cachedCoinListIsUsedForOneDay() {
        startApp();
        SharedPreferences prefs = app().getSharedPreferences("com.sollaro.android.crypto", 0);
        assertEquals("token-free start with a fresh cache", false, relaunchHasToken(prefs, System.currentTimeMillis() - 3600000L));
        assertEquals("login before the list with a day-old cache", true, relaunchHasToken(prefs, System.currentTimeMillis() - 90000000L));
    }

    /** Offline and without a token, the failed sign-in still leads on to the list. */
    @Test
    public void offlineStartGoesOnToTheList() throws Exception {
        startApp();
        StubServer.stop();
        try {
            assertEquals(false, relaunchHasToken(app().getSharedPreferences("com.sollaro.android.crypto", 0), 0L));
        } finally {
            StubServer.start();
        }
    }

    /** Starts the app again with no token and the cache time given; says whether a token existed when the list started. */
    private static boolean relaunchHasToken(SharedPreferences prefs, long cachedAt) {
        while (Shadows.shadowOf(app()).getNextStartedActivity() != null) {
            // drop what the earlier start asked for
        }
        prefs.edit().remove("anonymous_user_token").remove("user_token").putLong("CACHED_COINS_PROFILE_TIME", cachedAt).commit();
        Host.launch(SplashScreenActivity.class, new Intent(app(), SplashScreenActivity.class));
        final Boolean[] hadToken = new Boolean[1];
        Host.waitFor("the list to start", () -> {
            Intent next = Shadows.shadowOf(app()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && ListActivity.class.getName().equals(next.getComponent().getClassName())) {
                hadToken[0] = AppConstants.hasAnyToken(app());
            }
            return hadToken[0] != null;
        }, 30000);
        return hadToken[0];
    }
}
