/*
 * Drives the login screen and the list screen's drawer end to end against StubServer, then checks
 * what the app stored after each way in or out. Each test seeds StubServer.STATE with users,
 * tokens or expiry and opens an activity through Host. It clicks real views and waits with
 * Host.waitFor until an activity finishes, a toast appears or a start is recorded. The token the
 * app saved is read back through userOfStoredToken and compared with the server's record. Facebook
 * and Google logins get a hand-built result delivered to LoginActivity instead of running the
 * providers' screens. The expiry tests invalidate a token at the server and then pull to refresh
 * on the pairs tab, so the app's next request is the one that gets rejected.
 */
package com.sollaro.android.crypto.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.host.AppTest;
import com.sollaro.android.crypto.host.Host;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.list.watchlist.watchlistserver.WatchListsFragment;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.util.GlobalSettings;
import com.sollaro.android.crypto.util.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;

import stubs.server.StubServer;

/** Jobs 22, 23, 28 and 29: log in (password, Facebook, Google), an expired session, log out. */
public class LoginTest extends AppTest {

    /** Login state a new process starts without (Host.newProcessState leaves these statics as they are). */
    @Test
    public void logsInFromTheDrawer() {
        // Registers the account the form will type in, so the server accepts exactly this user and
        // password.
        StubServer.STATE.addUser(USER, PASSWORD, USER, "5550100");
        ListActivity list = startApp();
        list.findViewById(R.id.signInContainer).performClick();
        // The drawer click starts the login screen; follow picks that activity up, waiting up to
        // 5000 ms.
        LoginActivity login = Host.follow(LoginActivity.class, 5000);

        ((EditText) login.findViewById(R.id.username_login)).setText(USER);
        ((EditText) login.findViewById(R.id.password_login)).setText(PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        // A finishing activity means the server accepted the login. A refused login keeps the
        // screen open, so a failure shows up as a timeout here rather than as a pass.
        Host.waitFor("the login", login::isFinishing, 15000);

        assertEquals(login.getString(R.string.you_have_succesfully_logged_in), ShadowToast.getTextOfLatestToast());
        // Three records must agree on the user: the saved token as the server resolves it, the
        // in-memory current user, and the email kept in settings.
        assertEquals(USER, userOfStoredToken());
        assertEquals(USER, GlobalSettings.getCurrentUser().email);
        assertEquals(USER, GlobalSettings.getCurrentUserEmail(app()));
        // A login also sets the watch lists fragment to fetch again.
        assertTrue(WatchListsFragment.fetchDataAfterLogin);
    }

    @Test
    public void refusesMissingOrWrongCredentials() {
        // after "session expired" + OK the old user token is still stored while the login form shows
        StubServer.STATE.expireToken(signIn());
        // The SHOW_TOKEN_EXPIRED extra makes the screen open with the session-expired dialog,
        // which has to be dismissed before the form can be used.
        LoginActivity login = Host.launch(LoginActivity.class,
                new Intent(app(), LoginActivity.class).putExtra("SHOW_TOKEN_EXPIRED", true)).get();
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pumping lets the work posted by the OK click run before the dialog's state is checked.
        Host.pump(100);
        assertFalse(expired.isShowing());
        EditText user = login.findViewById(R.id.username_login);
        EditText password = login.findViewById(R.id.password_login);
        View button = login.findViewById(R.id.loginButton);

        // With both fields empty, the user name is checked first. The refusal is local, so its
        // toast can be asserted without waiting.
        button.performClick();
        assertEquals(login.getString(R.string.tt_missing_username), ShadowToast.getTextOfLatestToast());
        user.setText(USER);
        button.performClick();
        assertEquals(login.getString(R.string.tt_missing_password), ShadowToast.getTextOfLatestToast());

        // A wrong password does go to the server, and the refusal arrives asynchronously, hence
        // the wait on the toast. The extra second of pumping makes sure no late finish follows it.
        password.setText("wrong-one");
        button.performClick();
        Host.waitFor("the refusal", () -> login.getString(R.string.invalid_password_or_username)
                .equals(ShadowToast.getTextOfLatestToast()), 10000);
        Host.pump(1000);
        assertFalse(login.isFinishing());
        // The expired user token left by signIn() was still stored when the form opened; after the
        // refused attempt no user token may remain.
        assertFalse(AppConstants.hasUserToken(app()));
    }

    @Test
    public void logsInWithFacebook() throws Exception {
        // Launched without extras, so no expiry dialog stands in front of the buttons.
        LoginActivity login = Host.launch(LoginActivity.class, new Intent(app(), LoginActivity.class)).get();
        // the Facebook SDK's own login screen is not part of this build: let it resolve, and answer for it
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName(app(), "com.facebook.FacebookActivity"));
        login.findViewById(R.id.fb_login_button).performClick();
        // The click must start FacebookActivity for a result. That intent is kept so the answer
        // can be addressed to the same request.
        Intent asked = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", asked.getComponent().getClassName());

        // The SDK packs its login request into the intent's bundle, and the result has to be built
        // from that same request object.
        Object request = asked.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = facebookToken("fb-token-1");
        // createTokenResult is looked up by reflection with the request's runtime class as its
        // parameter type. setAccessible opens it, and the static call passes null as the receiver.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result",
                (android.os.Parcelable) tokenResult.invoke(null, request, token));
        // RESULT_OK with this payload makes the SDK report a login with token fb-token-1. The app
        // then exchanges that token with the server, which finishes the screen.
        shadowOf(login).receiveResult(asked, Activity.RESULT_OK, result);
        Host.waitFor("the Facebook login", login::isFinishing, 15000);

        // The server records users it creates for third-party tokens under "provider:token". The
        // entry must exist and be the same account as the token the app stored.
        String user = StubServer.STATE.thirdPartyUsers.get("facebook:fb-token-1");
        assertNotNull(user);
        assertEquals(user, userOfStoredToken());
        // The third-party type is 2 after Facebook, 1 after Google and -1 after logout, as these
        // tests assert.
        assertEquals(2, Util.getThirdPartyType(app()));
        assertEquals(login.getString(R.string.you_have_succesfully_logged_in), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logsInWithGoogle() throws Exception {
        LoginActivity login = Host.launch(LoginActivity.class, new Intent(app(), LoginActivity.class)).get();
        // the button the Google library puts inside its SignInButton
        ((android.view.ViewGroup) login.findViewById(R.id.google_login_button)).getChildAt(0).performClick();
        Intent asked = shadowOf(login).getNextStartedActivityForResult().intent;

        // The account comes from the library's zaa JSON factory. expirationTime is in seconds, set
        // one hour ahead (now / 1000 + 3600) so the account is still valid when read.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"20002\",\"tokenId\":\"google-token-1\","
                + "\"email\":\"g@example.com\",\"obfuscatedIdentifier\":\"x\",\"grantedScopes\":[],\"expirationTime\":\""
                + (System.currentTimeMillis() / 1000 + 3600) + "\"}");
        // The result carries the account in the googleSignInAccount extra, the key it is read back
        // from.
        shadowOf(login).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        Host.waitFor("the Google login", login::isFinishing, 15000);

        String user = StubServer.STATE.thirdPartyUsers.get("google:google-token-1");
        assertNotNull(user);
        assertEquals(user, userOfStoredToken());
        assertEquals(1, Util.getThirdPartyType(app()));
    }

    @Test
    public void expiredSessionAsksToLogInAgain() {
        // signIn() returns the user token, so exactly that token can be expired later.
        String token = signIn();
        ListActivity list = startApp();
        openPairs(list);
        // The token is expired only after the pairs are on screen, so the refresh is the first
        // request that gets rejected.
        StubServer.STATE.expireToken(token);
        pullToRefresh(list);

        LoginActivity login = Host.follow(LoginActivity.class, 15000);
        // Both the intent extra and the static flag must record that the login screen came from an
        // expired session.
        assertTrue(login.getIntent().getBooleanExtra("SHOW_TOKEN_EXPIRED", false));
        assertTrue(LoginActivity.WAS_TOKEN_EXPIRED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.session_expired_please_log_in_again), shadowOf(dialog).getMessage().toString());

        // Cancel: go on without an account, with a fresh anonymous token, on a restarted list
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel restarts the list with FLAG_ACTIVITY_CLEAR_TASK, dropping the stacked screens.
        // The start is only recorded, so it is launched by hand below.
        Intent restart = nextStarted(ListActivity.class, 10000);
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(dialog.isShowing());
        // Cancel must leave an anonymous token that the server still accepts, not leave the app
        // without a token.
        assertFalse(AppConstants.hasUserToken(app()));
        assertNull(userOfStoredToken());
        assertNotNull(StubServer.STATE.validToken(AppConstants.getRequestToken(app())));
        // The coin list loading on the relaunched screen shows the new token works.
        ListActivity again = Host.launch(ListActivity.class, restart).get();
        Host.waitFor("the coin list", () -> Host.texts(again).contains("Bitcoin"), 15000);
    }

    @Test
    public void expiredAnonymousSessionRenewsItself() {
        // No signIn() here, so the stored token is anonymous from the start.
        ListActivity list = startApp();
        openPairs(list);
        String old = AppConstants.getRequestToken(app());
        StubServer.STATE.expireToken(old);
        pullToRefresh(list);

        // With an anonymous token there is no login screen. The token is replaced without asking
        // and the list restarts.
        Intent restart = nextStarted(ListActivity.class, 15000);
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        String renewed = AppConstants.getRequestToken(app());
        assertNotEquals(old, renewed);
        // The renewed token must differ from the expired one and still be anonymous.
        assertTrue(StubServer.STATE.validToken(renewed).isAnonymous());
        ListActivity again = Host.launch(ListActivity.class, restart).get();
        Host.waitFor("the coin list", () -> Host.texts(again).contains("Bitcoin"), 15000);
    }

    @Test
    public void logsOutFromTheDrawer() {
        String token = signIn();
        // The saved email and the widget's watch list id (1001) give logout something to clear.
        GlobalSettings.saveCurrentUserEmail(app(), USER);
        app().getSharedPreferences("WidgetSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("USER_WIDGET_WATCHLIST_ID", "1001").putInt("SELECTED_WATCHLIST_POSITION", 0).commit();
        ListActivity list = startApp();
        TextView logout = list.findViewById(R.id.optionLogout);
        // While a user token is stored, the drawer shows the logout option and the user's name as
        // its label.
        assertEquals(View.VISIBLE, logout.getVisibility());
        assertEquals(USER, ((TextView) list.findViewById(R.id.signInLabel)).getText().toString());

        logout.performClick();
        // Pumping 200 ms lets the drawer update and the toast appear.
        Host.pump(200);
        assertEquals(list.getString(R.string.you_have_succesfully_logged_out), ShadowToast.getTextOfLatestToast());
        assertFalse(AppConstants.hasUserToken(app()));
        assertEquals("", GlobalSettings.getCurrentUserEmail(app()));
        assertEquals(View.GONE, logout.getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.optionAccount).getVisibility());
        assertEquals(list.getString(R.string.sign_in_header), ((TextView) list.findViewById(R.id.signInLabel)).getText().toString());
        // Logout writes an empty string under the widget key rather than removing it, so the
        // lookup returns "" and not the null default.
        assertEquals("", app().getSharedPreferences("WidgetSharedPreferences", Context.MODE_PRIVATE)
                .getString("USER_WIDGET_WATCHLIST_ID", null));
        // no server call: the token itself stays valid at the server
        assertNotNull(StubServer.STATE.validToken(token));
    }

    /**
     * A Facebook user has no account entry, and logging out also clears the Facebook SDK's current
     * token.
     */
    @Test
    public void facebookUserHasNoAccountEntryAndLogsOutOfFacebook() {
        // as a finished Facebook login leaves the app
        signIn();
        // Marks the session as third-party with type 2, as after Facebook.
        Util.saveThirdPartyUser(app());
        Util.saveThirdPartyType(app(), 2);
        // A current Facebook token is set so logout has one to clear.
        AccessToken.setCurrentAccessToken(facebookToken("fb-token-2"));
        ListActivity list = startApp();
        assertEquals(View.GONE, list.findViewById(R.id.optionAccount).getVisibility());

        list.findViewById(R.id.optionLogout).performClick();
        // Logout must clear the SDK token, the third-party marker and type, and the user token.
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(Util.doesExistThirdPartyUser(app()));
        assertEquals(-1, Util.getThirdPartyType(app()));
        assertFalse(AppConstants.hasUserToken(app()));
    }

    /**
     * Builds a Facebook token under the app's own facebook_app_id with the email permission. It
     * was issued now and expires in 3600000 ms, one hour.
     */
    private static AccessToken facebookToken(String value) {
        return new AccessToken(value, app().getString(R.string.facebook_app_id), "10001",
                Collections.singleton("email"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600000), new Date(), null);
    }

    /**
     * Waits up to 30 s for both coin and pairs data, opens the pairs tab, then waits for
     * OverviewListFragment to be resumed. pullToRefresh finds that fragment by tag and casts it,
     * so it must exist first; the 500 ms pump lets its first load settle.
     */
    private static void openPairs(ListActivity list) {
        Host.waitFor("coins and pairs loaded", () -> list.coinsSymbolsDataFetched && list.pairsDataFetched, 30000);
        list.findViewById(R.id.pairs_item).performClick();
        Host.waitFor("the pairs", () -> list.getSupportFragmentManager().findFragmentByTag("OverviewListFragment") != null
                && list.getSupportFragmentManager().findFragmentByTag("OverviewListFragment").isResumed(), 10000);
        Host.pump(500);
    }

    /** Pull to refresh on the Pairs tab: a fetch with the stored token. */
    private static void pullToRefresh(ListActivity list) {
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener)
                list.getSupportFragmentManager().findFragmentByTag("OverviewListFragment")).onRefresh();
    }

    /**
     * A one-slot array carries the match out of the lambda. Each poll removes the next recorded
     * start from the application's queue, so starts of other activities before the match are
     * dropped.
     */
    private static Intent nextStarted(Class<?> type, long timeoutMs) {
        final Intent[] next = new Intent[1];
        Host.waitFor("start of " + type.getSimpleName(), () -> {
            Intent i = shadowOf((android.app.Application) app()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                next[0] = i;
            }
            return next[0] != null;
        }, timeoutMs);
        return next[0];
    }

    /** The user name the stand-in holds for the token the app stored, or null (anonymous or unknown). */
    private static String userOfStoredToken() {
        stubs.server.Store.Token t = StubServer.STATE.validToken(AppConstants.getRequestToken(app()));
        // A valid anonymous token still resolves, so its null comes from userName and not from the
        // lookup (see the cancel case above).
        return t == null ? null : t.userName;
    }
}
