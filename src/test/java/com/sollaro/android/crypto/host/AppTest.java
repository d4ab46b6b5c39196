package com.sollaro.android.crypto.host;

import android.app.Application;
import android.content.Intent;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.SplashScreenActivity;
import com.sollaro.android.crypto.details.DetailsActivity;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.util.AppConstants;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** Base of the job tests: stand-ins running with fresh state, the app's process started as the system starts it. */
@RunWith(HostRunner.class)
public abstract class AppTest {

    public static final String USER = "anna@example.com";
    public static final String PASSWORD = "secret12";

    @BeforeClass
    public static void standIns() throws Exception {
        Host.startStandIns();
    }

    @Before
    public void freshProcess() throws Exception {
        StubServer.STATE.reset();
        Host.startProcess();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app from its launcher activity and returns the list screen once the coin list shows. */
    protected static ListActivity startApp() {
        return startApp(new Intent(app(), SplashScreenActivity.class));
    }

    protected static ListActivity startApp(Intent launch) {
        Host.launch(SplashScreenActivity.class, launch);
        ListActivity list = Host.follow(ListActivity.class, 30000);
        Host.waitFor("the coin list", () -> Host.texts(list).contains("Bitcoin"), 30000);
        return list;
    }

    /** Opens the details of BTC/USD (Alpenbit) as a user does: the Pairs tab, then a tap on its row. */
    protected static DetailsActivity openBitcoinDetails() {
        ListActivity list = startApp();
        Host.waitFor("the tabs to react", () -> list.coinsSymbolsDataFetched && list.pairsDataFetched, 15000);
        list.findViewById(R.id.pairs_item).performClick();
        Host.waitFor("the pairs", () -> Host.texts(list).contains("BTC/USD"), 15000);
        Host.tapRowShowing(list.findViewById(R.id.listView), "BTC/USD");
        DetailsActivity details = Host.follow(DetailsActivity.class, 5000);
        Host.waitFor("the pair's details", () -> Host.texts(details).contains("Bitcoin\nAlpenbit"), 15000);
        return details;
    }

    /** Leaves the app signed in as USER, as a finished login leaves it (the user's token stored). */
    protected static String signIn() {
        if (StubServer.STATE.findUser(USER) == null) {
            StubServer.STATE.addUser(USER, PASSWORD, USER, "5550100");
        }
        String token = StubServer.STATE.issueToken(USER, 60);
        AppConstants.setRequestToken(token, app(), false);
        return token;
    }
}
