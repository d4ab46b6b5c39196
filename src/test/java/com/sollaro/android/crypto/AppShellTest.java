package com.sollaro.android.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.sollaro.android.crypto.host.AppTest;
import com.sollaro.android.crypto.host.Host;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.push.PushStoppingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/** The app shell: leaving the app, the no-connection notice, the notification permission (jobs 2-4). */
public class AppShellTest extends AppTest {

    /** Job 2: Back on the coin list asks for a second Back; the second one stops push and ends the process. */
    @Test
    public void backTwiceLeavesTheApp() {
        ListActivity list = startApp();
        drainStartedServices();

        assertNull("the first Back ends nothing", pressBack(list));
        assertEquals(app().getString(R.string.click_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedService());

        assertEquals("the process ends with status 0", Integer.valueOf(0), pressBack(list));
        Intent stop = shadowOf(app()).getNextStartedService();
        assertEquals(PushStoppingService.class.getName(), stop.getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    /** Job 2's window: a second Back after 2 s only asks again. */
    @Test
    public void backWindowExpiresAfterTwoSeconds() {
        ListActivity list = startApp();
        drainStartedServices();

        assertNull(pressBack(list));
        Host.pump(2100);
        assertNull("a late second Back does not end the app", pressBack(list));
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(app()).getNextStartedService());
        assertFalse(list.isFinishing());
    }

    /** Job 3: losing the network shows the notice on the list, getting it back hides it. */
    @Test
    public void noConnectionNoticeFollowsTheNetwork() {
        TTActivity.networkChangeReceiver = null; // a fresh process: the static receiver is made by the first screen
        ListActivity list = startApp();
        View notice = list.findViewById(R.id.noConnectionNotification);
        assertEquals(View.INVISIBLE, notice.getVisibility());

        setNetwork(false);
        assertEquals(View.VISIBLE, notice.getVisibility());

        setNetwork(true);
        assertEquals(View.INVISIBLE, notice.getVisibility());
    }

    /** Job 3's rule: Wi-Fi alone counts as connected, without mobile data. */
    @Test
    public void wifiAloneCountsAsConnected() {
        TTActivity.networkChangeReceiver = null;
        ListActivity list = startApp();
        View notice = list.findViewById(R.id.noConnectionNotification);
        setNetwork(false);

        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, true));
        broadcastConnectivity();
        assertEquals(View.INVISIBLE, notice.getVisibility());
    }

    /** Job 4: the list asks for POST_NOTIFICATIONS when it is created, and not when it is granted already. */
    @Test
    public void notificationPermissionAskedAtCreateUnlessGranted() {
        ListActivity list = startApp();
        ShadowActivity.PermissionsRequest asked = shadowOf(list).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        assertEquals(1, asked.requestCode);

        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ListActivity again = Robolectric.buildActivity(ListActivity.class, list.getIntent()).create().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    private static void drainStartedServices() {
        while (shadowOf(app()).getNextStartedService() != null) {
            // only what happens from here on counts
        }
    }

    /**
     * Presses Back; returns the status the app exits with, or null when it did not exit. System.exit would end the
     * test JVM, so the exit is caught for the press and turned into the returned status.
     */
    @SuppressWarnings("removal")
    private static Integer pressBack(ListActivity list) {
        SecurityManager trap = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }
        };
        System.setSecurityManager(trap);
        try {
            list.onBackPressed();
            return null;
        } catch (ExitCalled e) {
            return e.status;
        } finally {
            System.setSecurityManager(null);
        }
    }

    private static final class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }

    /** What the system does when the device goes on or offline: the mobile network changes, and it broadcasts. */
    private static void setNetwork(boolean connected) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, false));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, connected));
        broadcastConnectivity();
    }

    private static NetworkInfo info(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @SuppressWarnings("deprecation")
    private static void broadcastConnectivity() {
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.pump(100);
    }
}
