/*
 * Robolectric tests of the login screen's sign-up, terms, password-reset and account-edit flows
 * against the stub server. Each test fills fields through fill and clicks a button. It then checks
 * the toast or alert text and what StubServer.STATE stored or left unchanged. The edit tests reach
 * the form through the drawer of a signed-in app and wait for the EditAccountFragment view.
 * resultDialog waits for the first dialog that is not a progress dialog, so a spinner is not taken
 * as the answer.
 */
package com.sollaro.android.crypto.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.host.AppTest;
import com.sollaro.android.crypto.host.Host;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.util.GlobalSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Store;
import stubs.server.StubServer;

/** Jobs 24 to 27: create an account (and its terms), reset a password, edit the account. */
public class AccountTest extends AppTest {

    /**
     * An address the sign-up test registers, then finds in the store.
     */
    private static final String NEW_USER = "ben@example.com";

    /** Login state a new process starts without (Host.newProcessState leaves these statics as they are). */
    @Test
    public void createsAnAccount() {
        LoginActivity login = openLogin();
        // On the login form, this button switches to the sign-up form; the same id then submits
        // that form.
        login.findViewById(R.id.signup_button).performClick();
        Host.waitFor("the sign-up form", () -> login.findViewById(R.id.signup_email) != null, 5000);

        fill(login, R.id.signup_email, NEW_USER);
        fill(login, R.id.signup_phone, "5550199");
        fill(login, R.id.signup_password, "pass1234");
        fill(login, R.id.signup_password_confirm, "pass1234");
        login.findViewById(R.id.signup_button).performClick();
        // The activity finishing is the sign of success; after that, the stored token and the
        // saved e-mail must both point to the new user.
        Host.waitFor("the new account", login::isFinishing, 15000);

        Store.User user = StubServer.STATE.findUser(NEW_USER);
        assertEquals("5550199", user.phone);
        assertEquals("pass1234", user.password);
        assertEquals(NEW_USER, StubServer.STATE.validToken(AppConstants.getRequestToken(app())).userName);
        assertEquals(NEW_USER, GlobalSettings.getCurrentUserEmail(app()));
    }

    @Test
    public void checksTheSignUpForm() {
        // The extra makes the login screen open straight on the sign-up form.
        LoginActivity login = Host.launch(LoginActivity.class,
                new Intent(app(), LoginActivity.class).putExtra("CREATE_ACCOUNT__FRAGMENT", "CREATE_ACCOUNT__FRAGMENT")).get();
        TextView done = login.findViewById(R.id.signup_button);

        // the e-mail rule
        for (String bad : new String[]{"", "ben", "ben@example", "ben@@example.com", "ben@example.c", "b en@example.com"}) {
            // Resetting the toasts first stops a toast from the previous address satisfying the
            // check; the bad address is the assertion message.
            ShadowToast.reset();
            fill(login, R.id.signup_email, bad);
            done.performClick();
            assertEquals(bad, login.getString(R.string.tt_youmustentere_mail), ShadowToast.getTextOfLatestToast());
        }
        // An address with dots, a hyphen, an underscore and a multi-part domain passes the rule,
        // so the next check, the missing password, is reached.
        fill(login, R.id.signup_email, "ben.o-k_1@mail.example.info");
        done.performClick();
        assertEquals(login.getString(R.string.tt_missing_password), ShadowToast.getTextOfLatestToast());

        // confirmation differs from the password
        fill(login, R.id.signup_password, "pass1234");
        fill(login, R.id.signup_password_confirm, "pass12345");
        done.performClick();
        // A mismatched confirmation is reported in an alert dialog, not a toast.
        AlertDialog mismatch = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.tt_passwordsdontmatch), shadowOf(mismatch).getMessage().toString());
        mismatch.dismiss();

        // an e-mail already registered
        fill(login, R.id.signup_email, "demo@example.com");
        fill(login, R.id.signup_password_confirm, "pass1234");
        done.performClick();
        Host.waitFor("the refusal", () -> login.getString(R.string.user_already_exist)
                .equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(login.isFinishing());
        assertNull(StubServer.STATE.findUser("ben.o-k_1@mail.example.info"));
        assertEquals("demo1234", StubServer.STATE.findUser("demo@example.com").password);
    }

    @Test
    public void showsTheTermsFromTheSignUpForm() {
        LoginActivity login = Host.launch(LoginActivity.class,
                new Intent(app(), LoginActivity.class).putExtra("CREATE_ACCOUNT__FRAGMENT", "CREATE_ACCOUNT__FRAGMENT")).get();
        TextView terms = login.findViewById(R.id.terms_conditions_text);
        Spanned text = (Spanned) terms.getText();
        int end = text.length();
        // only the last 20 characters are the link
        assertEquals(0, text.getSpans(0, end - 21, ClickableSpan.class).length);
        ClickableSpan[] link = text.getSpans(end - 20, end, ClickableSpan.class);
        assertEquals(1, link.length);
        assertEquals(end - 20, text.getSpanStart(link[0]));

        // Calls the span's handler directly instead of touching the text; the adview id is the
        // WebView that loads the terms URL.
        link[0].onClick(terms);
        Host.waitFor("the terms", () -> login.findViewById(R.id.adview) != null, 5000);
        WebView page = login.findViewById(R.id.adview);
        assertEquals(login.getString(R.string.tt_information_urlTerms), shadowOf(page).getLastLoadedUrl());

        // Closing the terms must bring back the sign-up form and remove the WebView.
        login.findViewById(R.id.close_fragment_icon).performClick();
        Host.waitFor("the sign-up form again", () -> login.findViewById(R.id.signup_email) != null
                && login.findViewById(R.id.adview) == null, 5000);
    }

    @Test
    public void resetsAPassword() {
        StubServer.STATE.addUser(USER, PASSWORD, USER, "5550100");
        LoginActivity login = openLogin();
        login.findViewById(R.id.forgot_password_button).performClick();
        Host.waitFor("the reset form", () -> login.findViewById(R.id.forgot_pass_ok_button) != null, 5000);

        fill(login, R.id.username, USER);
        login.findViewById(R.id.forgot_pass_ok_button).performClick();
        // The reset request is recorded on the server, and the answer comes back as an alert.
        AlertDialog answer = resultDialog(login);
        assertEquals(login.getString(R.string.password_reset), shadowOf(answer).getMessage().toString());
        assertTrue(StubServer.STATE.passwordResets.contains(USER));

        // Back leaves the reset form for the login form
        answer.dismiss();
        // Back from the reset form goes to the login form, not out of the activity.
        login.onBackPressed();
        Host.waitFor("the login form", () -> login.findViewById(R.id.loginButton) != null, 5000);
        assertFalse(login.isFinishing());

        // the screen gone before the answer comes: the answer finds no form, and nothing breaks
        login.findViewById(R.id.forgot_password_button).performClick();
        Host.waitFor("the reset form", () -> login.findViewById(R.id.forgot_pass_ok_button) != null, 5000);
        fill(login, R.id.username, USER);
        login.findViewById(R.id.forgot_pass_ok_button).performClick();
        // Destroys the screen while the second request is in flight. The count of 2 shows it was
        // sent, and the pump lets the late answer arrive with no form there; the test passes if
        // nothing throws.
        Host.controllerOf(login).pause().stop().destroy();
        Host.waitFor("the second reset", () -> StubServer.STATE.passwordResets.size() == 2, 5000);
        Host.pump(1000);
    }

    @Test
    public void tellsWhyAResetFailed() {
        // The user exists but is unverified, which gives a second failure case besides an unknown
        // name.
        StubServer.STATE.addUser(USER, PASSWORD, USER, "5550100").verified = false;
        LoginActivity login = openLogin();
        login.findViewById(R.id.forgot_password_button).performClick();
        Host.waitFor("the reset form", () -> login.findViewById(R.id.forgot_pass_ok_button) != null, 5000);

        fill(login, R.id.username, "nobody@example.com");
        login.findViewById(R.id.forgot_pass_ok_button).performClick();
        AlertDialog unknown = resultDialog(login);
        assertEquals(login.getString(R.string.wrong_username), shadowOf(unknown).getMessage().toString());
        unknown.dismiss();

        fill(login, R.id.username, USER);
        login.findViewById(R.id.forgot_pass_ok_button).performClick();
        AlertDialog unverified = resultDialog(login);
        assertEquals(login.getString(R.string.email_not_verified), shadowOf(unverified).getMessage().toString());
        // Neither failed request may be recorded as a reset.
        assertTrue(StubServer.STATE.passwordResets.isEmpty());
    }

    @Test
    public void editsTheAccountFromTheDrawer() {
        LoginActivity edit = openEditFromDrawer();
        // The edit form opens filled with the stored e-mail and phone.
        assertEquals(USER, ((EditText) edit.findViewById(R.id.edit_email)).getText().toString());
        assertEquals("5550100", ((EditText) edit.findViewById(R.id.edit_phone)).getText().toString());

        fill(edit, R.id.edit_phone, "5550111");
        fill(edit, R.id.edit_password, PASSWORD);
        fill(edit, R.id.edit_new_password, "newpass1");
        fill(edit, R.id.edit_confirm_password, "newpass1");
        edit.findViewById(R.id.buttonEditDone).performClick();
        Host.waitFor("the saved account", edit::isFinishing, 15000);

        Store.User user = StubServer.STATE.findUser(USER);
        assertEquals("5550111", user.phone);
        assertEquals("newpass1", user.password);
        // A saved edit must also update the phone of the app's current user, not only the server's
        // record.
        assertEquals("5550111", GlobalSettings.getCurrentUser().phoneNumber);
    }

    @Test
    public void refusesAccountEditsThatDoNotCheckOut() {
        LoginActivity edit = openEditFromDrawer();
        fill(edit, R.id.edit_phone, "5550111");

        // A wrong current password is reported with tt_passwordsdontmatch, a different string from
        // the new-password mismatch below.
        fill(edit, R.id.edit_password, "not-my-password");
        edit.findViewById(R.id.buttonEditDone).performClick();
        AlertDialog wrong = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(edit.getString(R.string.tt_passwordsdontmatch), shadowOf(wrong).getMessage().toString());
        wrong.dismiss();

        fill(edit, R.id.edit_password, PASSWORD);
        fill(edit, R.id.edit_new_password, "newpass1");
        fill(edit, R.id.edit_confirm_password, "newpass2");
        edit.findViewById(R.id.buttonEditDone).performClick();
        AlertDialog mismatch = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog must appear for the second error, not the first one left over.
        assertTrue(mismatch != wrong);
        assertEquals(edit.getString(R.string.passwordsdontmatch), shadowOf(mismatch).getMessage().toString());
        mismatch.dismiss();

        // An address without "@" fails with a toast before anything is sent.
        fill(edit, R.id.edit_email, "anna-at-example.com");
        edit.findViewById(R.id.buttonEditDone).performClick();
        assertEquals(edit.getString(R.string.tt_youmustentere_mail), ShadowToast.getTextOfLatestToast());

        // After pumping, the screen is still open and the server still has the old phone and
        // password.
        Host.pump(1000);
        assertFalse(edit.isFinishing());
        assertEquals("5550100", StubServer.STATE.findUser(USER).phone);
        assertEquals(PASSWORD, StubServer.STATE.findUser(USER).password);
    }

    /** The login screen as the drawer's sign-in entry opens it. */
    private static LoginActivity openLogin() {
        LoginActivity login = Host.launch(LoginActivity.class, new Intent(app(), LoginActivity.class)).get();
        // With no extra, the screen opens on the login form.
        assertNotNull(login.findViewById(R.id.loginButton));
        return login;
    }

    /** Signed in, the drawer's account entry; the edit form once the user's profile is known. */
    private static LoginActivity openEditFromDrawer() {
        signIn();
        // The saved e-mail lets the drawer's account entry open the edit form for USER.
        GlobalSettings.saveCurrentUserEmail(app(), USER);
        ListActivity list = startApp();
        list.findViewById(R.id.optionAccount).performClick();
        LoginActivity edit = Host.follow(LoginActivity.class, 5000);
        Host.waitFor("the edit form", () -> {
            Fragment f = edit.getSupportFragmentManager().findFragmentByTag("EditAccountFragment");
            return f != null && f.getView() != null;
        }, 10000);
        return edit;
    }

    private static AlertDialog resultDialog(LoginActivity login) {
        Host.waitFor("the answer", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is an AlertDialog subclass, so it is skipped; otherwise a spinner
            // shown during the request would be returned as the answer.
            return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog);
        }, 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The id must belong to an EditText, or the cast fails.
     */
    private static void fill(LoginActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
