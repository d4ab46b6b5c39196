/*
 * Robolectric tests of the drawer options that lead to three sister apps, and of the info page. A
 * sister-app option starts the app when its package is installed; otherwise it shows an install
 * dialog whose positive button opens the store page. install registers a package with a launcher
 * activity, so the app treats it as present. Helpers drain the shadow application's
 * started-activity queue before a click, so only the intent that click causes is checked. The info
 * test opens InfoFragment and reads the URL loaded into the WebView of the latest dialog.
 */
package com.sollaro.android.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;

import com.sollaro.android.crypto.host.AppTest;
import com.sollaro.android.crypto.host.Host;
import com.sollaro.android.crypto.information.InfoFragment;
import com.sollaro.android.crypto.list.ListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The drawer's way to the sister apps and the information pages (jobs 53-56). */
public class SisterAppsTest extends AppTest {

    /**
     * The sister apps' package names, checked against the started component's package and the
     * store URL's id.
     */
    private static final String STOCK_MARKETS = "com.sollaro.android";
    private static final String NEWS = "com.sollaro.android.rnews";
    private static final String CONVERTER = "com.sollaro.android.currencyconverter";

    /** Jobs 53-55: with the sister app missing, its drawer option offers it in the store. */
    @Test
    public void missingSisterAppIsOfferedForInstall() {
        ListActivity list = startApp();
        // No package is registered in this test, so each option must offer the store.
        assertInstallOffered(list, R.id.optionStockMarkets, R.string.screens_app_stock_markets, STOCK_MARKETS);
        assertInstallOffered(list, R.id.option_Breaking_The_News, R.string.screens_app_breaking_the_news, NEWS);
        assertInstallOffered(list, R.id.optionCurrencyConverter, R.string.screens_app_currency_converter, CONVERTER);
    }

    /** Jobs 53-55: an installed sister app is started; Stock Markets in a fresh task, with the symbols if any are given. */
    @Test
    public void installedSisterAppIsStarted() {
        // All three packages are registered before startApp, before any option is clicked.
        install(STOCK_MARKETS);
        install(NEWS);
        install(CONVERTER);
        ListActivity list = startApp();

        Intent stock = clickAndGetStarted(list, R.id.optionStockMarkets);
        assertEquals(STOCK_MARKETS, stock.getComponent().getPackageName());
        // Masks the flags so only NEW_TASK and CLEAR_TASK are compared; any other flags on the
        // intent are ignored.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                stock.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertFalse("the drawer passes no symbols", stock.hasExtra("SYMBOLS_ID_STRING"));
        assertEquals(NEWS, clickAndGetStarted(list, R.id.option_Breaking_The_News).getComponent().getPackageName());
        assertEquals(CONVERTER, clickAndGetStarted(list, R.id.optionCurrencyConverter).getComponent().getPackageName());

        // Called directly with a ';'-separated string, because the drawer passes no symbols.
        list.startStockMarketsApp("tts-1;tts-2");
        Intent withSymbols = shadowOf(app()).getNextStartedActivity();
        assertEquals("tts-1;tts-2", withSymbols.getStringExtra("SYMBOLS_ID_STRING"));
        // The default of 0 tells an absent extra apart from the -1 the app sets.
        assertEquals(-1, withSymbols.getIntExtra("STARTED_FROM_CRYPTO_MARKETS", 0));
        assertEquals(-1, withSymbols.getIntExtra("STARTED_FROM_BREAKING_THE_NEWS", 0));
        assertNull("no install dialog", ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Job 56: the info page opens the terms of use and the data protection policy (in the app's language); Back leaves it. */
    @Test
    public void infoPageOpensTermsAndDataProtection() {
        ListActivity list = startApp();
        list.findViewById(R.id.optionInfo).performClick();
        Host.pump(200);
        InfoFragment info = (InfoFragment) list.getSupportFragmentManager().findFragmentByTag("InfoFragment");
        assertTrue(info.isVisible());
        // The info page hides the bottom navigation; Back must bring it back.
        assertEquals(View.GONE, list.bottomNavigationView.getVisibility());

        info.getView().findViewById(R.id.screens_info_terms_of_use).performClick();
        assertEquals(app().getString(R.string.tt_information_urlTerms), shownPage());

        info.getView().findViewById(R.id.screens_info_data_protection).performClick();
        String language = com.sollaro.android.crypto.util.GlobalSettings.getCurrentLanguageCode(app());
        // The policy URL's placeholder is replaced by the current language code, and none of it
        // may be left.
        assertEquals(app().getString(R.string.data_protection_policy_url).replace("__LANGUAGE_HOLDER__", language), shownPage());
        assertFalse(shownPage().contains("__LANGUAGE_HOLDER__"));

        list.onBackPressed();
        Host.pump(200);
        assertFalse(info.isVisible());
        assertEquals(View.VISIBLE, list.bottomNavigationView.getVisibility());
    }

    /**
     * The latest dialog must be showing; the result is the last URL loaded into its WebView with
     * id adview.
     */
    private static String shownPage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = dialog.findViewById(R.id.adview);
        return shadowOf(page).getLastLoadedUrl();
    }

    /**
     * Asserts that the dialog's title is the app's name, then checks the store intent sent when
     * its positive button is pressed.
     */
    private static void assertInstallOffered(ListActivity list, int option, int appName, String pkg) {
        list.findViewById(option).performClick();
        Host.pump(200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(appName), shadowOf(dialog).getTitle().toString());
        // Draining just before the button press makes the store intent the next started activity.
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // only the store page counts
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump(100);
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + pkg, store.getDataString());
        // Dismissing leaves no dialog open before the next option is clicked.
        dialog.dismiss();
    }

    /**
     * Returns the next started activity after the click, or null if the click started nothing.
     */
    private static Intent clickAndGetStarted(ListActivity list, int option) {
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // only what the option starts counts
        }
        list.findViewById(option).performClick();
        Host.pump(100);
        return shadowOf(app()).getNextStartedActivity();
    }

    /** A sister app on the device: its package with a launcher activity. */
    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app().getPackageManager()).installPackage(info);
        // The launcher activity and its MAIN/LAUNCHER filter let a launch intent resolve for the
        // package, not just the package be known.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
    }
}
