package com.sollaro.android.crypto.host;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.sollaro.android.crypto.SplashScreenActivity;
import com.sollaro.android.crypto.TTActivity;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.ChartDataCache;
import com.sollaro.android.crypto.details.DetailsActivity;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.list.watchlist.watchlistserver.WatchListsFragment;
import com.sollaro.android.crypto.login.LoginActivity;
import com.sollaro.android.crypto.push.PushManagerService;
import com.sollaro.android.crypto.util.GlobalSettings;
import com.facebook.AccessToken;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric: starts the stand-in servers, lets time pass on the main looper while
 * the app's background threads work, and starts the activities that the app asks for.
 */
public final class Host {

    private static volatile Throwable crash;
    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

    private Host() {
    }

    public static void startStandIns() throws Exception {
        warmUpJvmTls();
        stubs.server.StubServer.start();
        stubs.push.PushServer.start();
    }

    /**
     * The stand-in serves TLS with the JVM's own provider, whose first use builds its tables of named curves through
     * the most preferred security provider; Robolectric puts Conscrypt first, which can't build them. So the JVM's TLS
     * is set up once with Conscrypt stepped aside.
     */
    private static void warmUpJvmTls() throws Exception {
        java.security.Provider[] providers = java.security.Security.getProviders();
        int at = 0;
        while (at < providers.length && !providers[at].getClass().getName().startsWith("org.conscrypt")) {
            at++;
        }
        if (at < providers.length) {
            java.security.Security.removeProvider(providers[at].getName());
        }
        try {
            javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(null, null, null);
            tls.createSSLEngine();
        } finally {
            if (at < providers.length) {
                java.security.Security.insertProviderAt(providers[at], at + 1);
            }
        }
    }

    /**
     * What the system does when it starts the app's process: the app's static state is new, the content providers the
     * manifest declares are installed, and a bindService of the app's push service gets its binder.
     */
    @SuppressWarnings("unchecked")
    public static void startProcess() throws Exception {
        newProcessState();
        PushManagerService service = Robolectric.buildService(PushManagerService.class).create().get();
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), PushManagerService.class);
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
        // this device has no Google Play services: binding to their advertising-id service fails
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        crash = null;
        // the system kills the app's process on an uncaught exception; here the test fails with it instead
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            crash = e;
        });
        android.content.Context app = RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PROVIDERS);
        for (android.content.pm.ProviderInfo provider : info.providers) {
            Robolectric.setupContentProvider((Class<android.content.ContentProvider>) Class.forName(provider.name),
                    provider.authority);
        }
        AccessToken.setCurrentAccessToken(null); // the Facebook SDK keeps it for the JVM
    }

    /**
     * Robolectric runs every test in one JVM, where the app's statics outlive a test; a new process starts with them
     * as the classes declare them. (The app's configuration is made at once, so that answers still arriving for an
     * earlier test find one.)
     */
    public static void newProcessState() {
        PushManagerService.stop();
        Object serial = AsyncTask.SERIAL_EXECUTOR;
        synchronized (serial) {
            ReflectionHelpers.<ArrayDeque<?>>getField(serial, "mTasks").clear();
            ReflectionHelpers.setField(serial, "mActive", null);
        }
        ReflectionHelpers.setStaticField(DataConfiguration.class, "mInstance", null);
        DataConfiguration.getInstance(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(ChartDataCache.class, "thisInstance", null);
        ReflectionHelpers.setStaticField(ListActivity.class, "APP_IN_FOREGROUND", false);
        ReflectionHelpers.setStaticField(TTActivity.class, "networkChangeReceiver", null);
        SplashScreenActivity.CACHED_COINS_PROFILE = false;
        ListActivity.listenersVector = new Vector<>();
        DetailsActivity.pushListenersVector = new Vector<>();
        ReflectionHelpers.setStaticField(GlobalSettings.class, "currentUser", null);
        LoginActivity.WAS_TOKEN_EXPIRED = false;
        WatchListsFragment.fetchDataAfterLogin = false;
    }

    /** Runs the main looper for about ms milliseconds of app time, giving the background threads real time too. */
    public static void pump(long ms) {
        for (long t = 0; t < ms; t += 50) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds; fails after timeoutMs of app time. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        for (long t = 0; t < timeoutMs; t += 100) {
            if (crash != null) {
                throw new AssertionError("the app crashed", crash);
            }
            if (condition.getAsBoolean()) {
                return;
            }
            pump(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Creates, starts, resumes and shows the activity that the intent names. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller;
    }

    /** The system's hold on an activity that launch started, to re-create or destroy it. */
    public static ActivityController<?> controllerOf(Activity activity) {
        return controllers.get(activity);
    }

    /** Waits for the app to start an activity of the given type, then launches it as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Class<T> type, long timeoutMs) {
        final Intent[] next = new Intent[1];
        waitFor("start of " + type.getSimpleName(), () -> {
            Intent i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                next[0] = i;
            }
            return next[0] != null;
        }, timeoutMs);
        return launch(type, next[0]).get();
    }

    /** The texts of the shown TextViews in the activity's window, one a line. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The shown TextView under root whose text is exactly text, or null. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list's row (its direct child) that shows the text. */
    public static View rowShowing(ViewGroup list, String text) {
        View view = withText(list, text);
        if (view == null) {
            throw new AssertionError("a row showing " + text);
        }
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the list's row that shows the text, as the list's item click does. */
    public static void tapRowShowing(ListView rows, String text) {
        View row = rowShowing(rows, text);
        int position = rows.getPositionForView(row);
        rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
    }
}
