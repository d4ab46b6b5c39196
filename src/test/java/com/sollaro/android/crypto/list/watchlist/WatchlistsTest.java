/*
 * Robolectric tests that drive the list screen's Watchlist tab against the stub server. Each test
 * signs in, seeds watchlists in StubServer.STATE, and opens the tab or one watchlist through the
 * private helpers. It then taps, types or drags, and waits with Host.waitFor until the shown text
 * or the stored watchlist matches. Tests also change Store.Watchlist objects directly, which acts
 * as an edit made on another device. Tests that don't exercise the upload prompt call
 * uploadDialogAnswered before opening the tab; the prompt shows on first visit in the tests that
 * skip that call.
 */
package com.sollaro.android.crypto.list.watchlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.details.DetailsActivity;
import com.sollaro.android.crypto.host.AppTest;
import com.sollaro.android.crypto.host.Host;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;

import stubs.server.Store;
import stubs.server.StubServer;

public class WatchlistsTest extends AppTest {

    /**
     * Symbol ids as the stub server stores them; the screen shows them as BTC/USD, ETH/USD and
     * SOL/USD pairs, and assertions compare symbolIds lists against these exact strings.
     */
    private static final String BTC_USD = "tts-75667213";
    private static final String ETH_USD = "tts-122745639";
    private static final String SOL_USD = "tts-141200339";

    /**
     * The sandbox keeps the app's static state from the previous test, where a new process would start empty:
     * drop the watchlists an earlier test left in DataConfiguration.
     */
    @Before
    public void noWatchlistsInMemory() {
        // getInstance can still be null if no earlier test created the singleton, so both lists
        // are cleared only when it exists.
        if (DataConfiguration.getInstance() != null) {
            DataConfiguration.getInstance().watchlistSummaries.clear();
            DataConfiguration.getInstance().selectedWatchlistSymbolDetailList.clear();
        }
    }

    @Test
    public void watchlistTabListsMyWatchlists() {
        signIn();
        StubServer.STATE.addWatchlist(USER, "Majors", BTC_USD, ETH_USD);
        StubServer.STATE.addWatchlist(USER, "Empty one");
        uploadDialogAnswered();
        ListActivity list = openWatchlistTab();

        // Host.texts joins the screen's texts with newlines, so this one contains check also
        // proves the two rows appear together in this order; a watchlist with no ids shows "0
        // pairs".
        Host.waitFor("the watchlists", () -> Host.texts(list).contains("Majors\n2 pairs\nEmpty one\n0 pairs"), 15000);
    }

    @Test
    public void firstVisitOffersToUploadTheDeviceWatchlist() {
        // There is no uploadDialogAnswered here, so the stored device watchlist makes the upload
        // question appear as the latest dialog.
        signIn();
        deviceWatchlist(BTC_USD, ETH_USD);
        ListActivity list = openWatchlistTab();

        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.yes).performClick();
        // Answering yes opens a second dialog for the name; the pump lets it show before it is
        // read as the latest dialog.
        Host.pump(100);
        Dialog name = ShadowDialog.getLatestDialog();
        // Clicking with an empty name must only toast and keep the dialog open, so no watchlist is
        // created yet.
        name.findViewById(R.id.createNewWatchlistButton).performClick();
        assertEquals("The watchlist name can not be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(name.isShowing());

        ((TextView) name.findViewById(R.id.inputWatchlistName)).setText("From phone");
        name.findViewById(R.id.createNewWatchlistButton).performClick();
        // Waits for both the single watchlist and its two ids, so the name and contents are read
        // only after the whole upload has landed.
        Host.waitFor("the device watchlist on the server", () -> StubServer.STATE.watchlistsOf(USER).size() == 1
                && StubServer.STATE.watchlistsOf(USER).get(0).symbolIds.size() == 2, 15000);
        Store.Watchlist uploaded = StubServer.STATE.watchlistsOf(USER).get(0);
        assertEquals("From phone", uploaded.name);
        assertTrue(uploaded.symbolIds.containsAll(Arrays.asList(BTC_USD, ETH_USD)));
        Host.waitFor("the uploaded watchlist listed", () -> Host.texts(list).contains("From phone"), 15000);
    }

    @Test
    public void declinedUploadJustListsTheServerWatchlists() {
        signIn();
        deviceWatchlist(BTC_USD);
        StubServer.STATE.addWatchlist(USER, "Majors", BTC_USD);
        ListActivity list = openWatchlistTab();

        // Declines the upload, so the server keeps only the seeded watchlist, as the count below
        // checks.
        ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
        Host.waitFor("the server watchlists", () -> Host.texts(list).contains("Majors\n1 pairs"), 15000);
        assertEquals(1, StubServer.STATE.watchlistsOf(USER).size());
        // asked once only
        list.findViewById(R.id.coins_item).performClick();
        Host.pump(300);
        Dialog before = ShadowDialog.getLatestDialog();
        list.findViewById(R.id.watchlist_item).performClick();
        Host.pump(300);
        // Identity comparison: if a new dialog had been created on return, the latest dialog would
        // differ from the one captured before.
        assertTrue(before == ShadowDialog.getLatestDialog());
    }

    @Test
    public void openingAWatchlistShowsItsPairsWithLivePrices() {
        signIn();
        StubServer.STATE.addWatchlist(USER, "Majors", BTC_USD, SOL_USD);
        uploadDialogAnswered();
        ListActivity list = openWatchlistTab();
        Host.waitFor("the watchlists", () -> Host.texts(list).contains("Majors"), 15000);

        // A real touch sequence, not performClick, because the row's click handling is reached
        // through the RecyclerView's touch dispatch.
        tapRow(list.findViewById(R.id.watchlistSummaryRecyclerView), "Majors");
        // Each pair row shows the pair and its exchange name on consecutive lines, so both pairs
        // must be listed with their exchanges.
        Host.waitFor("the watchlist's pairs", () -> Host.texts(list).contains("BTC/USD\nAlpenbit")
                && Host.texts(list).contains("SOL/USD\nMeridian"), 15000);
        assertEquals("Majors", list.getSupportActionBar().getTitle());
        ViewGroup rows = list.findViewById(R.id.listView);
        // The price text is captured once. The wait then holds until a later push changes it; the
        // long 150000 ms limit leaves room for the stub server's next price.
        String first = ((TextView) Host.rowShowing(rows, "BTC/USD").findViewById(R.id.lastValue)).getText().toString();
        Host.waitFor("a pushed price", () -> !first.equals(
                ((TextView) Host.rowShowing(rows, "BTC/USD").findViewById(R.id.lastValue)).getText().toString()), 150000);
    }

    @Test
    public void pullingAWatchlistDownRefreshesIt() throws Exception {
        signIn();
        Store.Watchlist majors = StubServer.STATE.addWatchlist(USER, "Majors", BTC_USD);
        uploadDialogAnswered();
        ListActivity list = openWatchlist("Majors");
        Host.waitFor("the pair", () -> Host.texts(list).contains("BTC/USD"), 15000);
        // Changing the stored object directly plays an edit made elsewhere; the app only sees
        // ETH/USD after the pull-to-refresh below.
        majors.symbolIds.add(ETH_USD);

        SwipeRefreshLayout pull = pullDown(list);
        Host.waitFor("the added pair", () -> Host.texts(list).contains("ETH/USD"), 15000);
        // After extra pumping, the refresh must have kept the old pair and stopped the spinner.
        Host.pump(1000);
        assertTrue(Host.texts(list).contains("BTC/USD"));
        assertFalse(pull.isRefreshing());

        // emptied elsewhere: the pull still ends
        majors.symbolIds.clear();
        pullDown(list);
        Host.waitFor("the spinner to stop", () -> !pull.isRefreshing(), 15000);
    }

    /**
     * The system re-creates the list screen (a setting changed, or the process came back) on a watchlist's edit
     * screen, then on its add screen: each time the app goes on from the coin list.
     */
    @Test
    public void aRecreatedEditOrAddScreenGoesOnFromTheCoinList() {
        signIn();
        StubServer.STATE.addWatchlist(USER, "Majors", BTC_USD);
        uploadDialogAnswered();
        ListActivity list = openWatchlist("Majors");
        shadowOf(list).clickMenuItem(R.id.action_watchlist_edit);
        Host.pump(300);
        // The controller that built the activity, so recreate() acts as the system re-creating it
        // rather than a new launch.
        ActivityController<?> system = Host.controllerOf(list);

        system.recreate();
        ListActivity again = (ListActivity) system.get();
        // "Bitcoin" only appears on the coin list, so seeing it proves the recreated screen fell
        // back there.
        Host.waitFor("the coin list", () -> Host.texts(again).contains("Bitcoin"), 15000);

        // The floating button on an open watchlist leads to its add screen, the second case that
        // is re-created.
        openWatchlist(again, "Majors").findViewById(R.id.floatActionButton).performClick();
        Host.pump(300);
        system.recreate();
        Host.waitFor("the coin list", () -> Host.texts((Activity) system.get()).contains("Bitcoin"), 15000);
    }

    @Test
    public void createAWatchlistFromTheMenu() {
        signIn();
        uploadDialogAnswered();
        ListActivity list = openWatchlistTab();
        // Lets the tab load before the menu action, which is only handled once the tab has
        // settled.
        Host.pump(1000);

        shadowOf(list).clickMenuItem(R.id.add_new_watchlist);
        Host.pump(300);
        // Unlike the upload path, the name field here sits in the activity's own layout, not in a
        // dialog.
        TextView name = list.findViewById(R.id.inputWatchlistName);
        assertTrue(name.isShown());
        // A name of spaces only is rejected with the same toast as an empty one.
        name.setText("   ");
        list.findViewById(R.id.createNewWatchlistButton).performClick();
        assertEquals("The watchlist name can not be empty", ShadowToast.getTextOfLatestToast());

        name.setText("Long term");
        list.findViewById(R.id.createNewWatchlistButton).performClick();
        Host.waitFor("the new watchlist listed", () -> Host.texts(list).contains("Long term\n0 pairs"), 15000);
        // With no seeded watchlists, the created one is the server's first and only entry.
        assertEquals("Long term", StubServer.STATE.watchlistsOf(USER).get(0).name);
    }

    @Test
    public void addASymbolByLiveSearchAndMainSearch() {
        signIn();
        Store.Watchlist majors = StubServer.STATE.addWatchlist(USER, "Majors", BTC_USD);
        uploadDialogAnswered();
        ListActivity list = openWatchlist("Majors");

        list.findViewById(R.id.floatActionButton).performClick();
        Host.pump(300);
        // The search field only becomes visible after the search image is tapped.
        list.findViewById(R.id.searchImage).performClick();
        TextView search = list.findViewById(R.id.editTextSearch);
        assertTrue(search.isShown());
        ViewGroup suggestions = list.findViewById(R.id.recyclerViewLiveSearch);
        // A term that matches nothing must leave the suggestion list empty even after 2000 ms.
        search.setText("zzzz");
        Host.pump(2000);
        assertEquals(0, suggestions.getChildCount());

        search.setText("Sol");
        // Waits for SOL/EUR so the suggestions for "Sol" are filled before SOL/USD is tapped;
        // tapping a suggestion runs the main search.
        Host.waitFor("the suggestions", () -> Host.withText(suggestions, "SOL/EUR") != null, 15000);
        tapRow(suggestions, "SOL/USD");
        ViewGroup results = list.findViewById(R.id.recyclerViewMainSearch);
        Host.waitFor("the search results", () -> Host.withText(results, "Meridian") != null, 15000);
        // Tapping a main-search result adds the pair and goes back to the watchlist.
        tapRow(results, "Meridian");

        Host.waitFor("back on the watchlist", () -> list.findViewById(R.id.floatActionButton) != null
                && Host.texts(list).contains("SOL/USD\nMeridian"), 15000);
        assertEquals("SOL/USD was successfully added", ShadowToast.getTextOfLatestToast());
        // List equality checks the new id was appended after BTC_USD, not inserted ahead of it.
        assertEquals(Arrays.asList(BTC_USD, SOL_USD), majors.symbolIds);
    }

    @Test
    public void reorderSymbolsByDragging() {
        signIn();
        Store.Watchlist majors = StubServer.STATE.addWatchlist(USER, "Majors", BTC_USD, ETH_USD, SOL_USD);
        uploadDialogAnswered();
        ListActivity list = openWatchlist("Majors");
        shadowOf(list).clickMenuItem(R.id.action_watchlist_edit);
        Host.pump(300);
        ViewGroup rows = list.findViewById(R.id.lv_edit);
        Host.waitFor("the rows to edit", () -> rows.getChildCount() == 3, 5000);

        // hold the last row, then drag it to the top
        float x = rows.getWidth() / 2f;
        // Touch points: x is the list's horizontal centre, from is the centre of the third row,
        // and to is 2 px below the top of the first row.
        float from = rows.getChildAt(2).getTop() + rows.getChildAt(2).getHeight() / 2f;
        float to = rows.getChildAt(0).getTop() + 2;
        long t = SystemClock.uptimeMillis();
        // Down, then 1000 ms of pumping with the finger still, so the list treats it as a long
        // press that starts a drag; move and up follow at t+1100 and t+1200.
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        Host.pump(1000);
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, x, to, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x, to, 0));

        // Moving the last row to the top gives SOL, BTC, ETH on the server; the pump after lets
        // the screen redraw before the text order is compared.
        Host.waitFor("the new order on the server", () -> majors.symbolIds.equals(Arrays.asList(SOL_USD, BTC_USD, ETH_USD)), 15000);
        Host.pump(300);
        assertTrue(Host.texts(list).indexOf("SOL/USD") < Host.texts(list).indexOf("BTC/USD"));
    }

    @Test
    public void removeASymbol() {
        signIn();
        Store.Watchlist majors = StubServer.STATE.addWatchlist(USER, "Majors", BTC_USD, ETH_USD);
        uploadDialogAnswered();
        ListActivity list = openWatchlist("Majors");
        shadowOf(list).clickMenuItem(R.id.action_watchlist_edit);
        Host.pump(300);
        ViewGroup rows = list.findViewById(R.id.lv_edit);
        Host.waitFor("the rows to edit", () -> rows.getChildCount() == 2, 5000);

        View ethRow = Host.withText(rows, "ETH/USD");
        // Climbs from the matched text view to the row that is a direct child of the list, so the
        // delete icon is looked up in that row and not in the first row.
        while (ethRow.getParent() != rows) {
            ethRow = (View) ethRow.getParent();
        }
        ethRow.findViewById(R.id.deleteRowImage).performClick();
        Host.waitFor("the row removed", () -> !Host.texts(list).contains("ETH/USD"), 15000);
        assertEquals(Arrays.asList(BTC_USD), majors.symbolIds);
        assertTrue(Host.texts(list).contains("BTC/USD"));
    }

    @Test
    public void deleteAnEmptyWatchlistFromItsEditScreen() {
        signIn();
        StubServer.STATE.addWatchlist(USER, "Majors", BTC_USD);
        StubServer.STATE.addWatchlist(USER, "Old");
        uploadDialogAnswered();
        // "Old" has no ids, so its edit screen shows the empty message and the delete-watchlist
        // button.
        ListActivity list = openWatchlist("Old");
        shadowOf(list).clickMenuItem(R.id.action_watchlist_edit);
        Host.pump(300);
        assertTrue(Host.texts(list).contains("This watchlist is empty"));

        list.findViewById(R.id.deleteWatchlistButton).performClick();
        // After deleting, the app returns to the watchlist summaries, where only Majors with its
        // one pair is left.
        Host.waitFor("back on the watchlists", () -> Host.texts(list).contains("Majors\n1 pairs"), 15000);
        assertEquals("Successfully deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(!Host.texts(list).contains("Old"));
        assertEquals(1, StubServer.STATE.watchlistsOf(USER).size());
    }

    @Test
    public void deleteAWatchlistFromTheWatchlistsEditScreen() {
        signIn();
        StubServer.STATE.addWatchlist(USER, "Majors", BTC_USD);
        StubServer.STATE.addWatchlist(USER, "Old", ETH_USD);
        uploadDialogAnswered();
        ListActivity list = editWatchlists();

        View oldRow = Host.rowShowing(list.findViewById(R.id.lv_edit), "Old");
        // Each row in the watchlists edit screen has its own wiper icon; tapping Old's removes it
        // on the server and on screen.
        oldRow.findViewById(R.id.wiperImage).performClick();
        Host.waitFor("the row removed", () -> !Host.texts(list).contains("Old"), 15000);
        assertTrue(Host.texts(list).contains("Majors"));
        assertEquals(1, StubServer.STATE.watchlistsOf(USER).size());
        assertEquals("Majors", StubServer.STATE.watchlistsOf(USER).get(0).name);
    }

    @Test
    public void renameAWatchlist() {
        signIn();
        Store.Watchlist majors = StubServer.STATE.addWatchlist(USER, "Majors", BTC_USD);
        uploadDialogAnswered();
        ListActivity list = editWatchlists();

        Host.rowShowing(list.findViewById(R.id.lv_edit), "Majors").findViewById(R.id.editWatchlistNameImage).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        TextView name = rename.findViewById(R.id.inputWatchlistNameEditText);
        // The rename dialog opens filled with the current name.
        assertEquals("Majors", name.getText().toString());
        // An empty name is rejected with a toast, and the dialog stays open for another try.
        name.setText("");
        rename.findViewById(R.id.ok).performClick();
        assertEquals("The watchlist name can not be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());

        name.setText("Core coins");
        rename.findViewById(R.id.ok).performClick();
        Host.waitFor("the new name shown", () -> Host.texts(list).contains("Core coins"), 15000);
        assertEquals("Core coins", majors.name);
    }

    @Test
    public void addTheShownPairToAWatchlistFromDetails() {
        signIn();
        StubServer.STATE.addWatchlist(USER, "Majors", ETH_USD);
        Store.Watchlist alts = StubServer.STATE.addWatchlist(USER, "Alts", SOL_USD);
        // The details screen needs no answered upload prompt, since it never opens the Watchlist
        // tab.
        DetailsActivity details = openBitcoinDetails();

        shadowOf(details).clickMenuItem(R.id.action_add_to_watchlist);
        // The picker dialog only shows once the watchlists are loaded, so the wait covers that
        // fetch.
        Host.waitFor("the watchlists to pick from", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 15000);
        Dialog pick = ShadowDialog.getLatestDialog();
        // The picker rows are found by text inside the dialog's whole view tree.
        Host.withText(pick.getWindow().getDecorView(), "Alts").performClick();
        pick.findViewById(R.id.ok).performClick();

        Host.waitFor("the pair added", () -> alts.symbolIds.contains(BTC_USD), 15000);
        Host.waitFor("the dialog closed", () -> !pick.isShowing(), 15000);
        // The toast text is compared exactly, the leading space included.
        assertEquals(" successfully added", ShadowToast.getTextOfLatestToast());
        // Majors, the first stored watchlist, must keep only ETH_USD; the pair went only to the
        // picked one.
        assertEquals(Arrays.asList(ETH_USD), StubServer.STATE.watchlistsOf(USER).get(0).symbolIds);

        // OK with nothing picked only closes the dialog
        shadowOf(details).clickMenuItem(R.id.action_add_to_watchlist);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != pick && again.isShowing());
        again.findViewById(R.id.ok).performClick();
        assertTrue(!again.isShowing());
        assertEquals(Arrays.asList(SOL_USD, BTC_USD), alts.symbolIds);
    }

    @Test
    public void detailsAsksToLogInBeforeAddingToAWatchlist() {
        // Without signIn, the add action must toast and then open LoginActivity.
        DetailsActivity details = openBitcoinDetails();

        shadowOf(details).clickMenuItem(R.id.action_add_to_watchlist);
        assertEquals("You must be logged in to use this feature", ShadowToast.getTextOfLatestToast());
        Host.follow(LoginActivity.class, 5000);
    }

    @Test
    public void loggedOutWatchlistTabOffersSignInAndSignUp() {
        ListActivity list = openWatchlistTab();

        assertTrue(list.findViewById(R.id.loggedInBox).isShown());
        assertTrue(!list.findViewById(R.id.watchlistSummaryRecyclerView).isShown());
        // No upload prompt appears while logged out.
        assertTrue(ShadowDialog.getLatestDialog() == null);
        list.findViewById(R.id.signInButton).performClick();
        Intent signIn = shadowOf(list).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        // Both buttons open LoginActivity; only sign-up carries the CREATE_ACCOUNT__FRAGMENT
        // extra.
        assertTrue(!signIn.hasExtra("CREATE_ACCOUNT__FRAGMENT"));
        list.findViewById(R.id.signup_button).performClick();
        Intent signUp = shadowOf(list).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), signUp.getComponent().getClassName());
        assertTrue(signUp.hasExtra("CREATE_ACCOUNT__FRAGMENT"));
    }

    @Test
    public void withoutWatchlistsAPlusButtonLeadsToCreatingOne() {
        signIn();
        uploadDialogAnswered();
        ListActivity list = openWatchlistTab();

        View plus = list.findViewById(R.id.addNewWatchlistButton);
        // With no watchlists, the plus button appears once the empty list is known; tapping it
        // swaps the tab for the name form.
        Host.waitFor("the plus button", plus::isShown, 15000);
        plus.performClick();
        Host.pump(300);
        assertTrue(list.findViewById(R.id.inputWatchlistName).isShown());
        assertTrue(!list.findViewById(R.id.watchlist_item).isShown());
    }

    // ------------------------------------------------------------------ helpers

    /** The watchlist an earlier version of the app kept on the device. */
    private static void deviceWatchlist(String... ids) {
        // Writes the ids joined by ";" with a leading ";", so (BTC_USD, ETH_USD) becomes
        // ";tts-75667213;tts-122745639". commit() writes at once, so the value is there before the
        // app starts; mode 0 is private.
        app().getSharedPreferences("com.sollaro.android.crypto", 0).edit()
                .putString("current_crypto_watchlist", ";" + String.join(";", ids)).commit();
    }

    private static void uploadDialogAnswered() {
        WatchListSymbolsUtility.startWatchlistVersionCodeDialog(app(), true);
    }

    /** Starts the app and taps the Watchlist tab once the tabs react. */
    private static ListActivity openWatchlistTab() {
        return openWatchlistTab(startApp());
    }

    /** Taps the list screen's Watchlist tab once the tabs react. */
    private static ListActivity openWatchlistTab(ListActivity list) {
        // Waits for both flags, since the existing doc says the tabs only react once both fetches
        // are done; a tap before that could be missed.
        Host.waitFor("the tabs to react", () -> list.coinsSymbolsDataFetched && list.pairsDataFetched, 15000);
        list.findViewById(R.id.watchlist_item).performClick();
        Host.pump(300);
        return list;
    }

    /** Starts the app signed in, opens the Watchlist tab and the watchlist of that name. */
    private static ListActivity openWatchlist(String name) {
        return openWatchlist(startApp(), name);
    }

    /** On the list screen, opens the Watchlist tab and the watchlist of that name. */
    private static ListActivity openWatchlist(ListActivity list, String name) {
        openWatchlistTab(list);
        Host.waitFor("the watchlists", () -> Host.texts(list).contains(name), 15000);
        tapRow(list.findViewById(R.id.watchlistSummaryRecyclerView), name);
        // Waits for the title and the floating button together; the button only exists on an open
        // watchlist's screen.
        Host.waitFor("the watchlist " + name, () -> name.equals(list.getSupportActionBar().getTitle())
                && list.findViewById(R.id.floatActionButton) != null, 15000);
        Host.pump(300);
        return list;
    }

    /** The Watchlist tab's edit screen (menu action_watchlist_edit). */
    private static ListActivity editWatchlists() {
        ListActivity list = openWatchlistTab();
        // Waits for at least one summary row, so the edit action has watchlists to show.
        Host.waitFor("the watchlists", () -> list.findViewById(R.id.watchlistSummaryRecyclerView) != null
                && ((ViewGroup) list.findViewById(R.id.watchlistSummaryRecyclerView)).getChildCount() > 0, 15000);
        shadowOf(list).clickMenuItem(R.id.action_watchlist_edit);
        Host.pump(300);
        assertEquals("Edit Watchlists", list.getSupportActionBar().getTitle());
        return list;
    }

    /** A finger pulls the open watchlist down. */
    private static SwipeRefreshLayout pullDown(ListActivity list) throws Exception {
        // Simulates a drag from y=20 in ten moves of 40 px, one every 20 ms, to y=420, then lifts
        // at t+250; finishAnimations then lets the refresh run and the spinner settle.
        SwipeRefreshLayout pull = list.findViewById(R.id.swipe_container);
        float x = pull.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int i = 1; i <= 10; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 20 + i * 40, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, 420, 0));
        finishAnimations(pull);
        return pull;
    }

    /**
     * Robolectric draws no frames, so a view animation never ends by itself: run the children's to their end as
     * the frames drawing them would (the last frame calls the view's onAnimationEnd).
     */
    private static void finishAnimations(ViewGroup parent) throws Exception {
        // Reflection is needed because View.onAnimationEnd is protected.
        Method ended = View.class.getDeclaredMethod("onAnimationEnd");
        ended.setAccessible(true);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            Animation animation = child.getAnimation();
            if (animation != null) {
                long now = AnimationUtils.currentAnimationTimeMillis();
                // The first call starts the animation at now; the second, 10000 ms later, is past
                // the end of any of these animations, so it applies the final frame before
                // onAnimationEnd runs.
                animation.getTransformation(now, new Transformation());
                animation.getTransformation(now + 10000, new Transformation());
                ended.invoke(child);
            }
        }
        // Lets callbacks posted by the ended animations run.
        Host.pump(100);
    }

    /** A finger tap on the row of the list that shows the text. */
    private static void tapRow(ViewGroup list, String text) {
        View view = Host.rowShowing(list, text);
        // The centre of the row in its parent's coordinates, as getX and getY give them;
        // dispatching to list assumes that parent is list.
        float x = view.getX() + view.getWidth() / 2f;
        float y = view.getY() + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        // Up comes 60 ms after down, short enough to count as a tap rather than a long press.
        MotionEvent up = MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0);
        list.dispatchTouchEvent(down);
        list.dispatchTouchEvent(up);
        Host.pump(100);
    }
}
