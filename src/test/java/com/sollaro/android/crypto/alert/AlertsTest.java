/*
 * Robolectric tests of price alerts against the stub server: setting them from a pair's details,
 * listing, editing and deleting them on the alerts screen, the signed-in gate, and the limit
 * fields' input and plus/minus rules. Most tests sign in, seed alerts in StubServer.STATE, drive
 * the app's activities and dialogs, and then check both the screen texts and the stored alert
 * records. The helpers build on each other: addAlertDialog opens BTC/USD's details and its add
 * dialog, openAlertsOnTheMoonAlert seeds one alert and waits for its row, and editTheBitcoinAlert
 * taps that row. Server answers arrive asynchronously, so checks on them go through Host.waitFor
 * with time limits.
 */
package com.sollaro.android.crypto.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.details.DetailsActivity;
import com.sollaro.android.crypto.host.AppTest;
import com.sollaro.android.crypto.host.Host;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.login.LoginActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Store;
import stubs.server.StubServer;

public class AlertsTest extends AppTest {

    /**
     * Pair ids the app and the stub server share; the stored alerts' symbolId is compared against
     * them.
     */
    private static final String BTC_USD = "tts-75667213";
    private static final String ETH_USD = "tts-122745639";

    @Test
    public void setAPriceAlertFromDetails() {
        Dialog dialog = addAlertDialog();
        String last = ((TextView) dialog.findViewById(R.id.symbolLast)).getText().toString();
        TextView upper = dialog.findViewById(R.id.editTextUpperLimit);
        TextView lower = dialog.findViewById(R.id.editTextLowerLimit);
        // Both limits open prefilled with the pair's shown last price.
        assertEquals(last, upper.getText().toString());
        assertEquals(last, lower.getText().toString());
        upper.setText("90000");
        lower.setText("50000.25");
        ((TextView) dialog.findViewById(R.id.editTextComment)).setText("big move");
        dialog.findViewById(R.id.Ok).performClick();
        // OK closes the dialog at once, before the server answers.
        assertTrue(!dialog.isShowing());

        // Two filled limits make two alerts, one per limit.
        Host.waitFor("both limits stored", () -> StubServer.STATE.alertsOf(USER).size() == 2, 15000);
        Host.waitFor("the confirmation", () -> "Alert added".equals(ShadowToast.getTextOfLatestToast()), 15000);
        for (Store.Alert a : StubServer.STATE.alertsOf(USER)) {
            assertEquals(BTC_USD, a.symbolId);
            // The "Limit" alert carries the upper value, 90000; the other carries the lower one,
            // 50000.25.
            assertEquals(a.type.equals("Limit") ? 90000 : 50000.25, Double.parseDouble(a.value), 1e-9);
            assertEquals("big move", a.comment);
            // These values are the same for each alert the dialog creates.
            assertEquals("1", a.status);
            assertEquals("sms", a.notifyId);
            assertEquals("applepush", a.typeExt);
        }
    }

    @Test
    public void alertsScreenListsMyAlerts() {
        signIn();
        // Seeded as user, pair, type, value, active flag and comment; the second alert is
        // inactive.
        StubServer.STATE.addAlert(USER, BTC_USD, "Limit", "70000", true, "moon");
        StubServer.STATE.addAlert(USER, ETH_USD, "Stop", "3000.5", false, "");
        AlertActivity alerts = openAlerts();

        // A row reads name, market, then '>' for a Limit or '<' for a Stop before the value.
        Host.waitFor("the alerts", () -> Host.texts(alerts).contains("Bitcoin\nAlpenbit\n> 70000")
                && Host.texts(alerts).contains("Ethereum\nAlpenbit\n< 3000.5"), 15000);
        assertEquals("Alerts", alerts.getSupportActionBar().getTitle());
        ViewGroup rows = alerts.findViewById(R.id.alertsListView);
        int white = ContextCompat.getColor(alerts, R.color.text_white);
        int gray = ContextCompat.getColor(alerts, R.color.list_text_gray);
        // Active alerts are drawn in white, inactive ones in gray.
        assertEquals(white, ((TextView) Host.withText(rows, "Bitcoin")).getCurrentTextColor());
        assertEquals(gray, ((TextView) Host.withText(rows, "Ethereum")).getCurrentTextColor());
        // With alerts listed, the add button stays hidden.
        assertTrue(!alerts.findViewById(R.id.addNewAlertButton).isShown());
    }

    @Test
    public void createAnAlertFromTheAlertsScreen() {
        signIn();
        AlertActivity alerts = openAlerts();
        View add = alerts.findViewById(R.id.addNewAlertButton);
        Host.pump(1000);
        // With no alerts, the add button shows once the empty list has loaded.
        assertTrue(add.isShown());

        add.performClick();
        Host.pump(300);
        Dialog picker = ShadowDialog.getLatestDialog();
        View coins = picker.getWindow().getDecorView();
        assertTrue(Host.withText(coins, "Bitcoin") != null);
        ((TextView) picker.findViewById(R.id.editText)).setText("eth");
        Host.pump(300);
        // Typing "eth" filters Bitcoin out of the coin picker.
        assertTrue(Host.withText(coins, "Bitcoin") == null);
        ((View) Host.withText(coins, "Ethereum").getParent()).performClick();
        assertTrue(!picker.isShowing());

        // Picking a coin closes the picker and opens the add dialog for that coin.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Ethereum", ((TextView) dialog.findViewById(R.id.symbolName)).getText().toString());
        ((TextView) dialog.findViewById(R.id.editTextUpperLimit)).setText("4000");
        ((TextView) dialog.findViewById(R.id.editTextLowerLimit)).setText("3000");
        dialog.findViewById(R.id.Ok).performClick();

        Host.waitFor("the new alerts listed", () -> Host.texts(alerts).contains("> 4000")
                && Host.texts(alerts).contains("< 3000"), 15000);
        assertEquals("Alert added", ShadowToast.getTextOfLatestToast());
        // Both limits were filled, so two alerts are stored, the first for ETH.
        assertEquals(2, StubServer.STATE.alertsOf(USER).size());
        assertEquals(ETH_USD, StubServer.STATE.alertsOf(USER).get(0).symbolId);
        // The new alerts fill the list, so the add button hides again.
        assertTrue(!add.isShown());
    }

    @Test
    public void editAnAlert() {
        AlertActivity alerts = openAlertsOnTheMoonAlert();
        Store.Alert alert = StubServer.STATE.alertsOf(USER).get(0);
        // what Cancel closes is not kept
        Dialog cancelled = editTheBitcoinAlert(alerts);
        ((TextView) cancelled.findViewById(R.id.editTextUpperLimit)).setText("75000");
        ((TextView) cancelled.findViewById(R.id.editTextComment)).setText("later");
        // Toggles the active box before the dialog is cancelled.
        cancelled.findViewById(R.id.activeCheckBox).performClick();
        cancelled.findViewById(R.id.Cancel).performClick();

        // Reopening shows the stored values, proving the cancelled changes were dropped.
        Dialog dialog = editTheBitcoinAlert(alerts);
        assertEquals("Edit alert", ((TextView) dialog.findViewById(R.id.add_alert_title)).getText().toString());
        // A Limit alert's edit dialog shows only the upper limit.
        assertTrue(!dialog.findViewById(R.id.lowerLimit).isShown());
        View shown = dialog.getWindow().getDecorView();
        assertTrue(Host.withText(shown, "Upper limit") != null && Host.withText(shown, "Lower limit") == null);
        TextView upper = dialog.findViewById(R.id.editTextUpperLimit);
        assertEquals("70000", upper.getText().toString());
        assertEquals("moon", ((TextView) dialog.findViewById(R.id.editTextComment)).getText().toString());
        CheckBox active = dialog.findViewById(R.id.activeCheckBox);
        assertTrue(active.isChecked());
        upper.setText("75000");
        // Unchecking active is stored as status "0", and the row turns gray.
        active.performClick();
        dialog.findViewById(R.id.Ok).performClick();

        Host.waitFor("the changed alert listed", () -> Host.texts(alerts).contains("> 75000"), 15000);
        assertEquals(75000, Double.parseDouble(alert.value), 1e-9);
        assertEquals("Limit", alert.type);
        assertEquals("0", alert.status);
        assertEquals("moon", alert.comment);
        assertEquals(ContextCompat.getColor(alerts, R.color.list_text_gray),
                ((TextView) Host.withText(alerts.findViewById(R.id.alertsListView), "Bitcoin")).getCurrentTextColor());

        // an edit the server refuses (the alert was deleted elsewhere) is not kept either
        StubServer.STATE.alertsOf(USER).clear();
        Dialog refused = editTheBitcoinAlert(alerts);
        TextView field = refused.findViewById(R.id.editTextUpperLimit);
        // The value shown before the refused edit, which must still show afterwards.
        String stored = field.getText().toString();
        field.setText("80000");
        refused.findViewById(R.id.Ok).performClick();
        Host.pump(2000);
        // Reopened, the dialog still shows the old value, not 80000.
        assertEquals(stored, ((TextView) editTheBitcoinAlert(alerts).findViewById(R.id.editTextUpperLimit)).getText().toString());
    }

    /** Leaving the alerts before the server answers an edit: the answer and the refetch find no screen, and nothing breaks. */
    @Test
    public void leavingBeforeAnEditIsAnsweredIsQuiet() {
        AlertActivity alerts = openAlertsOnTheMoonAlert();
        Store.Alert alert = StubServer.STATE.alertsOf(USER).get(0);
        Dialog dialog = editTheBitcoinAlert(alerts);
        ((TextView) dialog.findViewById(R.id.editTextUpperLimit)).setText("75000");
        dialog.findViewById(R.id.Ok).performClick();

        // The screen is destroyed while the edit is in flight; the store must still receive it.
        Host.controllerOf(alerts).pause().stop().destroy();
        Host.waitFor("the edit stored", () -> Double.parseDouble(alert.value) == 75000, 15000);
        // Time for late answers and the refetch to arrive; the test passes if nothing throws.
        Host.pump(2000);
    }

    /** The system re-creates the alerts screen (a setting changed, or the process came back): the alerts show again. */
    @Test
    public void aRecreatedAlertsScreenShowsTheAlertsAgain() {
        ActivityController<?> system = Host.controllerOf(openAlertsOnTheMoonAlert());

        // Recreation gives a new activity instance, read through the controller.
        system.recreate();
        Host.waitFor("the alert", () -> Host.texts((Activity) system.get()).contains("> 70000"), 15000);
    }

    @Test
    public void deleteAnAlertBySwiping() {
        signIn();
        StubServer.STATE.addAlert(USER, BTC_USD, "Limit", "70000", true, "");
        StubServer.STATE.addAlert(USER, ETH_USD, "Stop", "3000", true, "");
        AlertActivity alerts = openAlerts();
        Host.waitFor("the alerts", () -> Host.texts(alerts).contains("< 3000"), 15000);
        ViewGroup rows = alerts.findViewById(R.id.alertsListView);

        // Deleting the Ethereum row leaves the Bitcoin alert alone on the server.
        swipeLeftAndTapTheButton(rows, Host.rowShowing(rows, "Ethereum"));
        Host.waitFor("the row removed", () -> !Host.texts(alerts).contains("Ethereum"), 15000);
        assertEquals("Successfully deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, StubServer.STATE.alertsOf(USER).size());
        assertEquals(BTC_USD, StubServer.STATE.alertsOf(USER).get(0).symbolId);
        assertTrue(!alerts.findViewById(R.id.addNewAlertButton).isShown());

        // the last one gone, the add button shows
        swipeLeftAndTapTheButton(rows, Host.rowShowing(rows, "Bitcoin"));
        Host.waitFor("the add button", () -> alerts.findViewById(R.id.addNewAlertButton).isShown(), 15000);
        assertTrue(StubServer.STATE.alertsOf(USER).isEmpty());
    }

    /** ETH/BTC is quoted with eight decimals, more than a limit takes: the dialog opens with empty fields. */
    @Test
    public void anAlertOnAPairQuotedFinerThanALimitStartsEmpty() {
        signIn();
        ListActivity list = startApp();
        // Both data sets must be fetched before the tabs react to a tap.
        Host.waitFor("the tabs to react", () -> list.coinsSymbolsDataFetched && list.pairsDataFetched, 15000);
        list.findViewById(R.id.pairs_item).performClick();
        Host.waitFor("the pairs", () -> Host.texts(list).contains("BTC/USD"), 15000);
        shadowOf(list).clickMenuItem(R.id.action_search_symbol);
        ((TextView) list.findViewById(R.id.editTextSearch)).setText("eth/btc");
        Host.waitFor("the pair", () -> Host.texts(list).contains("ETH/BTC"), 15000);
        Host.tapRowShowing(list.findViewById(R.id.listView), "ETH/BTC");
        DetailsActivity details = Host.follow(DetailsActivity.class, 5000);
        Host.waitFor("the pair's details", () -> Host.texts(details).contains("Ethereum\nAlpenbit"), 15000);

        shadowOf(details).clickMenuItem(R.id.action_add_allert);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // For BTC/USD both fields start at the last price; here they start empty.
        assertEquals("", ((TextView) dialog.findViewById(R.id.editTextUpperLimit)).getText().toString());
        assertEquals("", ((TextView) dialog.findViewById(R.id.editTextLowerLimit)).getText().toString());
    }

    @Test
    public void detailsAsksToLogInBeforeSettingAnAlert() {
        DetailsActivity details = openBitcoinDetails();

        shadowOf(details).clickMenuItem(R.id.action_add_allert);
        // Signed out, the menu item shows a toast and opens the login screen.
        assertEquals("You must be logged in to use this feature", ShadowToast.getTextOfLatestToast());
        Host.follow(LoginActivity.class, 5000);
    }

    @Test
    public void theAlertsEntryIsOnlyForSignedInUsers() {
        ListActivity list = startApp();
        View entry = list.findViewById(R.id.optionAlert);
        // The entry is hidden when signed out; it is clicked anyway to check that no alerts screen
        // starts.
        assertEquals(View.GONE, entry.getVisibility());
        entry.performClick();
        assertEquals("You must be logged in to use this feature", ShadowToast.getTextOfLatestToast());
        // Every started activity is checked; an intent without a component counts as not the
        // alerts screen.
        for (Intent started; (started = shadowOf(list).getNextStartedActivity()) != null; ) {
            assertTrue(!AlertActivity.class.getName().equals(started.getComponent() == null ? null
                    : started.getComponent().getClassName()));
        }
    }

    @Test
    public void anEmptyLimitHidesOkAndOneLimitMakesOneAlert() {
        Dialog dialog = addAlertDialog();
        TextView upper = dialog.findViewById(R.id.editTextUpperLimit);
        TextView lower = dialog.findViewById(R.id.editTextLowerLimit);
        View ok = dialog.findViewById(R.id.Ok);

        // An emptied upper field hides OK; typing a value shows it again.
        upper.setText("");
        assertTrue(!ok.isShown());
        upper.setText("80000");
        assertTrue(ok.isShown());
        lower.setText("");
        // Emptying the lower field hides OK; a new upper value then shows it although the lower
        // field is still empty.
        assertTrue(!ok.isShown());
        upper.setText("81000");
        assertTrue(ok.isShown());
        ok.performClick();

        Host.waitFor("the confirmation", () -> "Alert added".equals(ShadowToast.getTextOfLatestToast()), 15000);
        // Only the filled upper limit is sent, so one "Limit" alert of 81000 is stored.
        assertEquals(1, StubServer.STATE.alertsOf(USER).size());
        Store.Alert alert = StubServer.STATE.alertsOf(USER).get(0);
        assertEquals("Limit", alert.type);
        assertEquals(81000, Double.parseDouble(alert.value), 1e-9);
    }

    @Test
    public void limitFieldsTakeSevenDigitsBeforeAndSixAfterThePoint() {
        EditText upper = addAlertDialog().findViewById(R.id.editTextUpperLimit);

        upper.setText("1234567");
        // An 8th digit before the point is refused.
        upper.getText().append("8");
        assertEquals("1234567", upper.getText().toString());
        upper.getText().append(".123456");
        assertEquals("1234567.123456", upper.getText().toString());
        // A 7th decimal is refused.
        upper.getText().append("7");
        assertEquals("1234567.123456", upper.getText().toString());
        // Inserting a digit in front would make eight before the point, so it is refused too.
        upper.getText().insert(0, "9");
        assertEquals("1234567.123456", upper.getText().toString());
    }

    @Test
    public void plusAndMinusStepTheLimits() {
        Dialog dialog = addAlertDialog();
        TextView upper = dialog.findViewById(R.id.editTextUpperLimit);
        TextView lower = dialog.findViewById(R.id.editTextLowerLimit);

        // The step depends on the value's size: 250.4 up gives 252 and 12.3 down gives 12.2.
        assertEquals("252", step(dialog, upper, R.id.upperLimitPlus, "250.4"));
        assertEquals("12.2", step(dialog, lower, R.id.lowerLimitMinus, "12.3"));
        lower.setText("0.5");
        for (int i = 0; i < 3; i++) {
            dialog.findViewById(R.id.lowerLimitMinus).performClick();
        }
        // Three steps down from 0.5 move by 0.001 each: 0.499, 0.498, 0.497.
        assertEquals("0.497", lower.getText().toString());
        // Near 0.05 the step is 0.0001 each way.
        assertEquals("0.0501", step(dialog, upper, R.id.upperLimitPlus, "0.05"));
        assertEquals("0.0499", step(dialog, lower, R.id.lowerLimitMinus, "0.05"));
        upper.setText("");
        dialog.findViewById(R.id.upperLimitPlus).performClick();
        // Plus on an empty field leaves it empty.
        assertEquals("", upper.getText().toString());
    }

    @Test
    public void plusAndMinusStepTheLimitsOnTheAlertsScreen() {
        signIn();
        StubServer.STATE.addAlert(USER, BTC_USD, "Stop", "60000", true, "");
        AlertActivity alerts = openAlerts();
        Host.waitFor("the alert", () -> Host.texts(alerts).contains("< 60000"), 15000);
        Dialog dialog = editTheBitcoinAlert(alerts);
        TextView lower = dialog.findViewById(R.id.editTextLowerLimit);

        dialog.findViewById(R.id.lowerLimitPlus).performClick();
        // At 60000 the step is 1: plus gives 60001, then two minus steps give 59999.
        assertEquals(60001, Double.parseDouble(lower.getText().toString()), 1e-9);
        dialog.findViewById(R.id.lowerLimitMinus).performClick();
        dialog.findViewById(R.id.lowerLimitMinus).performClick();
        assertEquals(59999, Double.parseDouble(lower.getText().toString()), 1e-9);
        lower.setText("");
        // An empty limit hides OK in the edit dialog as well.
        assertTrue(!dialog.findViewById(R.id.Ok).isShown());
    }

    // ------------------------------------------------------------------ helpers

    /** Types a limit, presses one of the dialog's plus or minus buttons and gives what the field then shows. */
    private static String step(Dialog dialog, TextView field, int button, String typed) {
        field.setText(typed);
        dialog.findViewById(button).performClick();
        return field.getText().toString();
    }

    /** Signed in, opens BTC/USD's details and its add-alert dialog. */
    private static Dialog addAlertDialog() {
        signIn();
        // Signed in, the details menu opens the add dialog, which is then the latest dialog.
        shadowOf(openBitcoinDetails()).clickMenuItem(R.id.action_add_allert);
        return ShadowDialog.getLatestDialog();
    }

    /** Signed in with one alert, BTC/USD above 70000 ("moon"), opens the alerts and waits for its row. */
    private static AlertActivity openAlertsOnTheMoonAlert() {
        signIn();
        StubServer.STATE.addAlert(USER, BTC_USD, "Limit", "70000", true, "moon");
        AlertActivity alerts = openAlerts();
        Host.waitFor("the alert", () -> Host.texts(alerts).contains("> 70000"), 15000);
        return alerts;
    }

    /** Taps the Bitcoin row of the alerts and returns the edit dialog it opens. */
    private static Dialog editTheBitcoinAlert(AlertActivity alerts) {
        Host.tapRowShowing(alerts.findViewById(R.id.alertsListView), "Bitcoin");
        return ShadowDialog.getLatestDialog();
    }

    /** Starts the app and opens the alerts from the drawer. */
    private static AlertActivity openAlerts() {
        ListActivity list = startApp();
        // The entry is shown only when signed in, so callers must sign in first.
        assertEquals(View.VISIBLE, list.findViewById(R.id.optionAlert).getVisibility());
        list.findViewById(R.id.optionAlert).performClick();
        return Host.follow(AlertActivity.class, 5000);
    }

    /** Slides the row to the left by a finger until its menu shows, then taps the menu's button. */
    private static void swipeLeftAndTapTheButton(ViewGroup list, View row) {
        // The gesture starts 10 px inside the list's right edge at the row's vertical middle.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves of 60 px each, 20 ms apart, then the finger lifts 300 px left of the start at
        // 120 ms.
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * 60, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 300, y, 0));
        Host.pump(100);
        // The row's first shown, clickable ImageView, searched depth-first.
        View button = shownButton(row);
        assertTrue("the row's delete button", button != null);
        button.performClick();
        Host.pump(500);
    }

    private static View shownButton(View view) {
        // A hidden view and everything under it are skipped, so buttons of a closed menu are not
        // found.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof ImageView && view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownButton(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
