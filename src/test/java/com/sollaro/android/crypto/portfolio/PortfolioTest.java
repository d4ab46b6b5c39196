/*
 * Drives the portfolio list screen through Robolectric against the server store in
 * StubServer.STATE. A signed-out user sees the sign-in box, and its button starts LoginActivity.
 * Once the user is signed in, seeded portfolios appear with their balances. Other tests create a
 * portfolio through the form and two dialogs, rename and delete rows from the edit list after
 * confirmation, and drag rows to reorder them. Each test checks both the rows on screen and what
 * the store then holds, and each seeds the store before the list is fetched.
 */
package com.sollaro.android.crypto.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.host.Host;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.login.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.server.Store;
import stubs.server.StubServer;

/** Jobs 57 to 59: the list of portfolios, creating, renaming, deleting and reordering them. */
public class PortfolioTest extends PortfolioAppTest {

    @Test
    public void seeMyPortfoliosOrTheSignInBox() {
        // The app starts signed out here, so the portfolio fragment must show the sign-in box
        // instead of the rows.
        ListActivity list = startApp();
        list.replaceFragment(list.getPortfolioFragment(), false);
        Host.pump(500);
        assertEquals(View.VISIBLE, list.findViewById(R.id.loggedInBox).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.portfolioRecyclerView).getVisibility());
        list.findViewById(R.id.signInButton).performClick();
        // Robolectric records the intent of the click rather than launching it, so the test reads
        // the requested activity from the shadow application.
        Intent login = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        signIn();
        long now = System.currentTimeMillis();
        // Savings has a capital of 10000 and was created five days ago; the income of 250 booked
        // one day ago is what the balance check below expects.
        Store.Portfolio savings = StubServer.STATE.addPortfolio(USER, "Savings", "USD", 10000, false, now - 5 * DAY);
        StubServer.STATE.cash(savings, "Income", 250, now - DAY, "");
        StubServer.STATE.addPortfolio(USER, "Trading", "USD", 500, false, now - 5 * DAY);
        // A fresh fragment is shown so the portfolios are fetched after sign-in and seeding; the
        // first one was built while signed out.
        list.replaceFragment(PortfolioFragment.newInstance(), false);
        // Waits up to 15000 ms for the Trading row; Savings is checked only after the list has
        // arrived.
        Host.waitFor("the portfolio rows", () -> Host.texts(list).contains("Trading"), 15000);
        String texts = Host.texts(list);
        assertEquals(View.GONE, list.findViewById(R.id.loggedInBox).getVisibility());
        // no positions: worth of positions 0, the income is all of the total balance
        assertTrue(texts, texts.contains("Savings\n$ 0.00\n"));
        // The change is the income against the capital: 250 / 10000 = 0.025, shown as "250.00
        // (2.50%)".
        assertTrue(texts, texts.contains("250.00 (2.50%)"));
    }

    @Test
    public void createPortfolio() {
        // No portfolio is seeded, so the one created here must be the only one stored.
        ListActivity list = portfolios();
        shadowOf(list).clickMenuItem(R.id.action_add_portfolio);
        Host.pump(500);
        EditText name = list.findViewById(R.id.inputPortfolioName);
        EditText capital = list.findViewById(R.id.inputInvestedCapital);
        name.setText("My Coins");
        // Only the name is filled in, so creating is refused with the portfolio_can_not toast and
        // the form stays open.
        list.findViewById(R.id.createNewPortfolioButton).performClick();
        assertEquals(app().getString(R.string.portfolio_can_not), ShadowToast.getTextOfLatestToast());

        // The capital typed here is read back below from the stored book as exactly 5000.
        capital.setText("5000");
        list.findViewById(R.id.pickCurrencyImage).performClick();
        AlertDialog currency = ShadowAlertDialog.getLatestAlertDialog();
        // The EUR radio button, confirmed with ok, is what makes the stored currency "EUR".
        currency.findViewById(R.id.radioEur).performClick();
        currency.findViewById(R.id.ok).performClick();
        list.findViewById(R.id.pickPortfolioTypeImage).performClick();
        AlertDialog type = ShadowAlertDialog.getLatestAlertDialog();
        // radioGroupAll in the type dialog is what sets the stored aggregate flag to true.
        type.findViewById(R.id.radioGroupAll).performClick();
        type.findViewById(R.id.ok).performClick();
        list.findViewById(R.id.createNewPortfolioButton).performClick();

        // Both conditions are needed: the name alone could be matched while the form is still
        // shown, and the recycler view exists only once the list is back.
        Host.waitFor("the new portfolio in the list", () -> Host.texts(list).contains("My Coins")
                && list.findViewById(R.id.portfolioRecyclerView) != null, 15000);
        List<Store.Portfolio> stored = StubServer.STATE.portfoliosOf(USER);
        assertEquals(1, stored.size());
        assertEquals("My Coins", stored.get(0).name);
        assertEquals("EUR", stored.get(0).currency);
        assertTrue("grouped positions", stored.get(0).aggregate);
        // Delta 0 makes this an exact comparison of the capital.
        assertEquals(5000, StubServer.STATE.book(stored.get(0), Long.MAX_VALUE).capital, 0);
    }

    @Test
    public void renameAndDeleteAfterConfirmation() {
        long now = System.currentTimeMillis();
        // Both portfolios are seeded before the list opens, so the edit rows start as Alpha at
        // index 0 and Beta at index 1.
        Store.Portfolio alpha = StubServer.STATE.addPortfolio(USER, "Alpha", "USD", 1000, false, now - DAY);
        Store.Portfolio beta = StubServer.STATE.addPortfolio(USER, "Beta", "USD", 1000, false, now - DAY);
        ListActivity list = portfolios("Alpha", "Beta");
        // The edit menu item replaces the list with lv_edit, whose rows carry the rename and
        // delete images.
        shadowOf(list).clickMenuItem(R.id.action_edit_portfolio);
        Host.pump(500);
        ListView rows = list.findViewById(R.id.lv_edit);

        rows.getChildAt(0).findViewById(R.id.editPortfolioNameImage).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText newName = rename.findViewById(R.id.inputPortfoliotName);
        // The rename dialog opens prefilled with the current name.
        assertEquals("Alpha", newName.getText().toString());
        // An empty name is refused with a toast, and the dialog stays open, so the same EditText
        // is used for the second try.
        newName.setText("");
        rename.findViewById(R.id.ok).performClick();
        assertEquals(app().getString(R.string.portfolio_name_can_not_be_empty), ShadowToast.getTextOfLatestToast());
        newName.setText("Alpha coins");
        rename.findViewById(R.id.ok).performClick();
        Host.waitFor("the renamed row", () -> Host.texts(list).contains("Alpha coins"), 15000);
        // The seeded Store object itself carries the new name, showing the rename reached the
        // store.
        assertEquals("Alpha coins", alpha.name);
        // The dialog closes only after a rename that was accepted.
        assertFalse(rename.isShowing());

        rows.getChildAt(1).findViewById(R.id.wiperImage).performClick();
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation quotes the name of the row being deleted before anything is removed.
        assertEquals("\"Beta\"", ((TextView) delete.findViewById(R.id.portfolioName)).getText().toString());
        delete.findViewById(R.id.ok).performClick();
        Host.waitFor("the row removed", () -> !Host.texts(list).contains("Beta"), 15000);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Beta"));
        // One portfolio is left, and looking up Beta's id now gives null.
        assertEquals(1, StubServer.STATE.portfoliosOf(USER).size());
        assertTrue(StubServer.STATE.portfolio(beta.id) == null);
    }

    @Test
    public void reorderedPortfoliosKeepTheirOrder() {
        long now = System.currentTimeMillis();
        StubServer.STATE.addPortfolio(USER, "Alpha", "USD", 1000, false, now - DAY);
        Store.Portfolio beta = StubServer.STATE.addPortfolio(USER, "Beta", "USD", 1000, false, now - DAY);
        StubServer.STATE.addPortfolio(USER, "Gamma", "USD", 1000, false, now - DAY);
        ListActivity list = portfolios("Alpha", "Beta", "Gamma");
        shadowOf(list).clickMenuItem(R.id.action_edit_portfolio);
        Host.pump(500);
        ListView rows = list.findViewById(R.id.lv_edit);

        // Moving the row at index 0 onto index 2 turns Alpha, Beta, Gamma into Beta, Gamma, Alpha.
        drag(rows, 0, 2);
        assertEquals("Beta\nGamma\nAlpha\n", names(rows));

        // a rename fetches the portfolios again; the saved order is applied to them
        rows.getChildAt(0).findViewById(R.id.editPortfolioNameImage).performClick();
        // After the drag, row 0 is Beta, so the rename dialog must open with "Beta".
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText newName = rename.findViewById(R.id.inputPortfoliotName);
        assertEquals("Beta", newName.getText().toString());
        newName.setText("Beta coins");
        rename.findViewById(R.id.ok).performClick();
        Host.waitFor("the renamed row", () -> Host.texts(list).contains("Beta coins"), 15000);
        assertEquals("Beta coins", beta.name);
        // The order from the drag survives the refetch, and only the renamed row's text changes.
        assertEquals("Beta coins\nGamma\nAlpha\n", names(rows));
    }

    /** A portfolio made after a reorder has no saved place and still gets a row; its name is sent whole. */
    @Test
    public void aPortfolioMadeAfterAReorderIsListed() {
        long now = System.currentTimeMillis();
        StubServer.STATE.addPortfolio(USER, "Alpha", "USD", 1000, false, now - DAY);
        StubServer.STATE.addPortfolio(USER, "Beta", "USD", 1000, false, now - DAY);
        ListActivity list = portfolios("Alpha", "Beta");
        shadowOf(list).clickMenuItem(R.id.action_edit_portfolio);
        Host.pump(500);
        // A drag from index 0 to 1 saves the order Beta, Alpha before the new portfolio exists.
        drag(list.findViewById(R.id.lv_edit), 0, 1);
        // Back leaves the edit list so the add menu item works on the normal list.
        list.onBackPressed();
        Host.pump(500);

        shadowOf(list).clickMenuItem(R.id.action_add_portfolio);
        Host.pump(500);
        ((EditText) list.findViewById(R.id.inputPortfolioName)).setText("Gold & Silver");
        ((EditText) list.findViewById(R.id.inputInvestedCapital)).setText("100");
        list.findViewById(R.id.createNewPortfolioButton).performClick();
        Host.waitFor("the new portfolio in the list", () -> Host.texts(list).contains("Gold & Silver")
                && list.findViewById(R.id.portfolioRecyclerView) != null, 15000);
        String texts = Host.texts(list);
        // The saved order still holds with the new, unplaced portfolio present: Beta comes before
        // Alpha.
        assertTrue(texts, texts.indexOf("Beta") < texts.indexOf("Alpha"));
        // The new portfolio is the third stored, and the name must arrive with its ampersand and
        // everything after it.
        assertEquals("Gold & Silver", StubServer.STATE.portfoliosOf(USER).get(2).name);
    }

    /**
     * Joins the portfolioName text of each laid-out child, each followed by '\n', e.g.
     * "Beta\nGamma\nAlpha\n". Only children currently drawn count, not every adapter item.
     */
    private static String names(ListView rows) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            out.append(((TextView) rows.getChildAt(i).findViewById(R.id.portfolioName)).getText()).append('\n');
        }
        return out.toString();
    }

    /** Holds a row until the drag starts, moves it onto another row and lets go. */
    private static void drag(ListView rows, int from, int to) {
        // Touches go through the horizontal middle of the list.
        float x = rows.getWidth() / 2f;
        // Vertical centres of the source and target rows, taken from their current layout.
        float y0 = rows.getChildAt(from).getTop() + rows.getChildAt(from).getHeight() / 2f;
        float y1 = rows.getChildAt(to).getTop() + rows.getChildAt(to).getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        // Waits longer than the system long-press timeout, plus 200 ms, so the press turns into a
        // drag before the move.
        Host.pump(ViewConfiguration.getLongPressTimeout() + 200);
        t = SystemClock.uptimeMillis();
        // The move and the release both happen at the target row's centre; the release is stamped
        // 50 ms later.
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y1, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y1, 0));
        // Gives the drop time to be handled and the rows time to be laid out again before the
        // caller reads them.
        Host.pump(300);
    }
}
