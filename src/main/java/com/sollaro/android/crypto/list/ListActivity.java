/*
 * Runs the app's main screen: a drawer, a toolbar and a bottom navigation bar that swap fragments
 * into one content frame, along with the startup data loading and live push wiring behind them.
 * onCreate builds the views and calls getData, which fetches coin and pair data through fetcher
 * callbacks; those callbacks set the pairsDataFetched flag that gates most bottom tabs, and they
 * may open the details or alerts screen the activity was launched for. Fragments change only
 * through replaceFragment, which tags each one with its class's simple name so onBackPressed can
 * find the visible one and decide where back leads. onResume and onPause pair up the broadcast
 * receiver registration and the push subscription, and a static handler fans push messages out to
 * listenersVector.
 */
package com.sollaro.android.crypto.list;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sollaro.android.charting.chartengine.LicenseManager;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.SplashScreenActivity;
import com.sollaro.android.crypto.TTActivity;
import com.sollaro.android.crypto.alert.AlertActivity;
import com.sollaro.android.crypto.applink.InstallBreakingTheNewsDialogFragment;
import com.sollaro.android.crypto.applink.InstallCurrencyConverterDialogFragment;
import com.sollaro.android.crypto.applink.InstallStockMarketsDialogFragment;
import com.sollaro.android.crypto.authentication.Authentication;
import com.sollaro.android.crypto.authentication.ILoginCaller;
import com.sollaro.android.crypto.cryptoconverter.CryptoConverterFragment;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.CoinsProfileDataFetcher;
import com.sollaro.android.crypto.datafetching.ICoinDataConsumer;
import com.sollaro.android.crypto.datafetching.ICryptoPairsConsumer;
import com.sollaro.android.crypto.datafetching.SymbolsListDataFetcher;
import com.sollaro.android.crypto.details.DetailsActivity;
import com.sollaro.android.crypto.firebasemessaging.serviceregistration.InstanceIDTokenService;
import com.sollaro.android.crypto.information.InfoFragment;
import com.sollaro.android.crypto.list.coins.ScrollableCoinsListFragment;
import com.sollaro.android.crypto.list.overview.OverviewListFragment;
import com.sollaro.android.crypto.list.watchlist.WatchListAddRemoveFragment;
import com.sollaro.android.crypto.list.watchlist.WatchListEditFragment;
import com.sollaro.android.crypto.list.watchlist.watchlistserver.SingleWatchlistFragment;
import com.sollaro.android.crypto.list.watchlist.watchlistserver.WatchListsFragment;
import com.sollaro.android.crypto.list.watchlist.watchlistserver.WatchlistAddNewWatchlist;
import com.sollaro.android.crypto.list.watchlist.watchlistserver.WatchlistAddSymbolFragment;
import com.sollaro.android.crypto.list.watchlist.watchlistserver.WatchlistEditSymbolFragment;
import com.sollaro.android.crypto.list.watchlist.watchlistserver.WatchlistSummariesEditFragment;
import com.sollaro.android.crypto.login.LoginActivity;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.model.SymbolsArrayUtil;
import com.sollaro.android.crypto.model.WatchlistSummary;
import com.sollaro.android.crypto.portfolio.AddNewPortfolioFragment;
import com.sollaro.android.crypto.portfolio.PortfolioEditSummaryFragment;
import com.sollaro.android.crypto.portfolio.PortfolioFragment;
import com.sollaro.android.crypto.push.IPushMessageHandler;
import com.sollaro.android.crypto.push.IPushServiceConsumer;
import com.sollaro.android.crypto.push.PushManagerService;
import com.sollaro.android.crypto.push.PushMessageHandler;
import com.sollaro.android.crypto.trendingnews.TrendingNewsFragment;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.util.BottomNavigationFont;
import com.sollaro.android.crypto.util.BottomNavigationViewHelper;
import com.sollaro.android.crypto.util.FontUtil;
import com.sollaro.android.crypto.util.GlobalSettings;
import com.sollaro.android.crypto.util.OrientationUtils;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;
import com.sollaro.android.crypto.widgetlist.MyWidgetProvider;
import com.sollaro.android.crypto.datafetching.ThirdPartyLogin;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ListActivity extends TTActivity implements IPushServiceConsumer {
    /**
     * Sentinel meaning "nothing selected". selectedWidgetListItem and startedFromAlertNotification
     * start at this value and are compared to it case-insensitively to tell whether the activity
     * was opened from the widget or from an alert notification.
     */
    public static final String DEFAULT_SELECTED_WIDGET_ITEM = "-1";
    /**
     * A value of -1 means portfolio has no slot in the bottom bar. The back handling checks that
     * the index is non-negative before calling getItem, so portfolio returns leave the bar
     * unchanged.
     */
    private static final int PORTFOLIO_MENU_ITEM_INDEX = -1;
    /**
     * Positions in the bottom menu, used with getMenu().getItem(index). They must follow the order
     * of the items in the menu resource, or the wrong tab gets checked or selected.
     */
    private static final int COINS_MENU_ITEM_INDEX = 0;
    private static final int PAIRS_MENU_ITEM_INDEX = 1;
    private static final int WATCHLIST_MENU_ITEM_INDEX = 2;
    private static final int NEWS_MENU_ITEM_INDEX = 3;
    private static final int CONVERTER_MENU_ITEM_INDEX = 4;
    /**
     * Assigned in onCreate so the static receiver and other static code can reach the live
     * activity. It holds the most recently created instance.
     */
    private static ListActivity thisInstance;
    /**
     * Shared push listeners. MyPushMessageHandler passes each push message's bundle to every
     * non-null entry.
     */
    public static Vector<IPushMessageHandler> listenersVector = new Vector();
    /**
     * Static flag. onCreate sets it true and onDestroy sets it false. onResume opens a widget item
     * directly only while it is false.
     */
    private static boolean APP_IN_FOREGROUND = false;
    public BottomNavigationView bottomNavigationView;
    /**
     * Copy of the bottom menu's items, filled once in onCreate.
     */
    public List<MenuItem> menuItems = new ArrayList();
    /**
     * Set to true by CryptoPairDataConsumer. The pairs, watchlist, news and converter tabs open
     * only when both this flag and coinsSymbolsDataFetched are true. Neither flag is reset in this
     * class.
     */
    public boolean pairsDataFetched = false;
    public boolean coinsSymbolsDataFetched = false;
    public ProgressBar progressBar;
    /**
     * Tracks token state as of the last onResume or logout. A click on signInContainer opens the
     * login screen only while this is false.
     */
    private boolean userLoggedIn = false;
    private TextView info_fragment_link;
    private TextView alerts_activity_link;
    private TextView breaking_the_news_link;
    private TextView stock_markets_link;
    private TextView currency_converter_link;
    private TextView wantMoreFeatures;
    private TextView appTittle;
    private TextView signInLabel;
    private TextView signInLabel1;
    private TextView signInLabel2;
    private TextView optionLogout;
    private TextView optionAlert;
    private TextView optionAccount;
    /**
     * Symbol id passed in by the widget under SELECTED_WIDGET_LIST_ITEM_KEY. When it is not the
     * sentinel, details for that id open once pairs data is in, and both back and pause call
     * finishAffinity.
     */
    private String selectedWidgetListItem = DEFAULT_SELECTED_WIDGET_ITEM;
    /**
     * Not the sentinel only when the activity was launched from an alert notification.
     * CryptoPairDataConsumer opens the alerts page once and then resets it.
     */
    private String startedFromAlertNotification = DEFAULT_SELECTED_WIDGET_ITEM;
    /**
     * Symbols the push service subscribes to, handed over through getSubscriptionList. It stays
     * null until the pairs tab or a watchlist overview fills it.
     */
    private ArrayList<String> pushSubscriptionList;
    private ActionBarDrawerToggle toggle;
    /**
     * Cached fragment instances, created lazily by the getters below so tab switches reuse them.
     * Only the coins list is ever replaced by a new instance, through
     * getScrollableCoinsFragment(true).
     */
    private ScrollableCoinsListFragment scrollableCoinsListFragment;
    private OverviewListFragment overviewListFragment;
    private WatchListsFragment watchListsFragment;
    private PortfolioFragment portfolioFragment;
    private WatchlistAddNewWatchlist addNewWatchlistFragment;
    private TrendingNewsFragment trendingNewsFragment;
    private CryptoConverterFragment cryptoConverterFragment;

    /**
     * The watchlist last opened through replaceWatchlistOverviewFragment(summary). The
     * edit-symbol, add-symbol and back paths rebuild SingleWatchlistFragment from it.
     */
    private WatchlistSummary watchlistSummary;
    protected PushMessageHandler handler;
    private RelativeLayout signInContainer;
    private Toolbar toolbar;
    /**
     * Handles taps on the bottom tabs. Coins always opens. Every other tab opens only when both
     * fetch flags are true; otherwise the tapped item is unchecked. Each successful branch adds
     * the new fragment to the back stack.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.coins_item:
                    replaceFragment(ScrollableCoinsListFragment.newInstance(), true);
                    customizeDrawerIcon();
                    break;
                case R.id.pairs_item:
                    if (coinsSymbolsDataFetched && pairsDataFetched) {
                        replaceFragment(OverviewListFragment.newInstance(), true);
                        // Subscribes push to the unique ids of all coin symbols and restarts push,
                        // so live updates follow the overview list just opened.
                        pushSubscriptionList = SymbolsArrayUtil.getUniqueTTSArrayForPush(DataConfiguration.getInstance().coinsSymbols);
                        startPush();
                        customizeDrawerIcon();
                    } else {
                        // Clears the check mark so the tab does not look selected while its data
                        // is still missing.
                        bottomNavigationView.getMenu().getItem(PAIRS_MENU_ITEM_INDEX).setChecked(false);
                    }

                    break;
                case R.id.watchlist_item:
                    if (coinsSymbolsDataFetched && pairsDataFetched) {
                        replaceFragment(getWatchListsFragment(), true);
                    } else {
                        bottomNavigationView.getMenu().getItem(WATCHLIST_MENU_ITEM_INDEX).setChecked(false);
                    }

                    break;
                case R.id.news_item:
                    if (coinsSymbolsDataFetched && pairsDataFetched) {
                        TrendingNewsFragment trendingNewsFragment = getNewsFragment();
                        replaceFragment(trendingNewsFragment, true);
                        customizeDrawerIcon();
                    } else {
                        bottomNavigationView.getMenu().getItem(NEWS_MENU_ITEM_INDEX).setChecked(false);
                    }

                    break;
                case R.id.converter_item:
                    if (coinsSymbolsDataFetched && pairsDataFetched) {
                        replaceFragment(getCryptoConverterFragment(), true);
                    } else {
                        bottomNavigationView.getMenu().getItem(CONVERTER_MENU_ITEM_INDEX).setChecked(false);
                    }
                    break;
            }
            // Returns true for every id, including ids that match no case.
            return true;
        }

    };
    private TextView option_converter_link;
    /**
     * Guards against registering or unregistering twice. onResume sets it when it registers and
     * onPause clears it when it unregisters, so each registration gets exactly one unregistration.
     */
    protected boolean appBroadcastMessagesReceiverIsRegistered = false;
    protected AppBroadcastMessagesReceiver appBroadcastMessagesReceiver = null;

    /**
     * Static receiver with no reference to an activity of its own; it acts through thisInstance,
     * so onCreate must already have run. It handles watchlist changes and push start, and a
     * reconnect reloads everything through getData(true).
     */
    public static class AppBroadcastMessagesReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.sollaro.android.crypto.WATCHLIST_CHANGED")) {
                try {
                    // Exceptions from the watchlist action are caught and dropped here, so they
                    // never leave onReceive.
                    thisInstance.watchListChangedAction(context);
                } catch (Exception e) {
                }
            } else if (intent.getAction().equals("com.sollaro.android.crypto.START_LIST_PUSH")) {
                ListActivity.thisInstance.startPush();
            }
            if (intent.getAction().equals("com.sollaro.android.crypto.RECONNECTED")) {
                // Passing true takes the login-and-refetch path even when a cached coin profile
                // exists.
                ListActivity.thisInstance.getData(true);
            }
        }
    }

    /**
     * Builds the views, wires the drawer and bottom navigation, shows the coins list and starts
     * loading data. thisInstance is set before anything else so broadcasts that arrive later find
     * this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OrientationUtils.lockOrientationPortrait(this);
        thisInstance = this;
        setContentView(R.layout.list_activity);

        Bundle extras = this.getIntent().getExtras();
        APP_IN_FOREGROUND = true;
        if (extras != null) {
            // The defaults apply when a key is absent, so a normal launch leaves both fields at
            // the sentinel.
            this.selectedWidgetListItem = extras.getString("SELECTED_WIDGET_LIST_ITEM_KEY", DEFAULT_SELECTED_WIDGET_ITEM);
            this.startedFromAlertNotification = extras.getString("STARTED_FROM_ALERT_NOTIFICATION", DEFAULT_SELECTED_WIDGET_ITEM);
        }
        // noConnectionNotification is inherited from TTActivity, not declared in this class.
        noConnectionNotification = findViewById(R.id.noConnectionNotification);
        // Set a Toolbar to replace the ActionBar.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The toolbar's first child is taken to be its title TextView so the regular font can be
        // applied. This depends on the order of the toolbar's children in the layout.
        appTittle = (TextView) (toolbar.getChildAt(0));
        FontUtil.setRegularFont(appTittle, this);

        progressBar = findViewById(R.id.progressBarListView);
        // Find our drawer view
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Setup toggle to display hamburger icon with nice animation
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0);

        // As a drawer listener, the toggle animates the hamburger icon while the drawer slides.
        // syncState then matches the icon to the drawer's current open or closed state.
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        signInContainer = (RelativeLayout) findViewById(R.id.signInContainer);

        info_fragment_link = (TextView) findViewById(R.id.optionInfo);
        breaking_the_news_link = (TextView) findViewById(R.id.option_Breaking_The_News);
        stock_markets_link = (TextView) findViewById(R.id.optionStockMarkets);
        currency_converter_link = (TextView) findViewById(R.id.optionCurrencyConverter);
        wantMoreFeatures = (TextView) findViewById(R.id.wantMoreFeatures);
        signInLabel = (TextView) findViewById(R.id.signInLabel);
        signInLabel1 = (TextView) findViewById(R.id.signInLabel1);
        signInLabel2 = (TextView) findViewById(R.id.signInLabel2);
        alerts_activity_link = (TextView) findViewById(R.id.optionAlert);
        // alerts_activity_link and optionAlert point to the same view. One carries the click
        // listener and the other gets the login-dependent visibility changes.
        optionAlert = (TextView) findViewById(R.id.optionAlert);
        optionAccount = (TextView) findViewById(R.id.optionAccount);
        optionLogout = (TextView) findViewById(R.id.optionLogout);

        bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottomNavigation);
        BottomNavigationFont.setFont(this.getApplicationContext(), bottomNavigationView);
        Menu menu = bottomNavigationView.getMenu();

        for (int i = 0; i < menu.size(); i++) {
            menuItems.add(menu.getItem(i));
        }

        BottomNavigationViewHelper.disableShiftMode(bottomNavigationView);

        // The first child of BottomNavigationView is its menu view, and each item's icon is
        // resized to 32dp square. For example, at density 2.0 applyDimension gives 64.0, so both
        // sides become 64 px; the int cast truncates any fraction.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);

        for (int i = 0; i < menuView.getChildCount(); i++) {
            final View iconView = menuView.getChildAt(i).findViewById(R.id.icon);

            final ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // icon height
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, displayMetrics);
            // icon width
            layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, displayMetrics);

            iconView.setLayoutParams(layoutParams);

        }

        bottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // POST_NOTIFICATIONS is a runtime permission only from API 33 onward. The app asks for it
        // only while it is denied, using request code 1.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }

        // Attaches the click listeners for the drawer entries. This is separate from the bottom
        // navigation listener set just above.
        onNavigationItemSelected();

        // The coins list appears before any data arrives; on first use this creates the cached
        // instance.
        replaceFragment(getScrollableCoinsFragment(false), true);

        // The receiver object is created once here but registered only while the activity is
        // resumed.
        appBroadcastMessagesReceiver = new AppBroadcastMessagesReceiver();
        // Passing false lets a coin profile already cached by the splash screen be reused.
        getData(false);
    }

    /**
     * Applies the charting library license each time the activity starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        LicenseManager.setLicence(this, getString(R.string.tt_charting_license));
    }

    /**
     * Back works in this order. A widget launch closes the whole task. An open drawer closes. A
     * single platform back-stack entry closes the app. Otherwise the tagged fragment on screen
     * decides where to go, and the action bar goes back to the drawer icon and the app title.
     */
    public void onBackPressed() {
        if (!this.selectedWidgetListItem.equalsIgnoreCase(DEFAULT_SELECTED_WIDGET_ITEM)) {
            finishAffinity();
        } else {
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else if (getFragmentManager().getBackStackEntryCount() == 1) {
                getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
                closeApp();
            } else {

                // Lookups use the simple class names that replaceFragment sets as tags.
                // replaceFragment commits asynchronously, so the isVisible checks further down
                // still see the fragment that was on screen when back was pressed.
                ScrollableCoinsListFragment scrollableCoinsFragment = (ScrollableCoinsListFragment) getSupportFragmentManager().findFragmentByTag("ScrollableCoinsListFragment");
                if (scrollableCoinsFragment != null) {

                    // Back on the visible coins list closes the app. When the coins fragment
                    // exists but is not on screen, the content goes back to the coins list.
                    if (scrollableCoinsFragment.isVisible()) {
                        toggle.syncState();
                        closeApp();
                    } else {
                        replaceFragment(getScrollableCoinsFragment(false), false);
                        MenuItem item = bottomNavigationView.getMenu().getItem(COINS_MENU_ITEM_INDEX);
                        // setSelectedItemId also runs mOnNavigationItemSelectedListener for the
                        // coins item, which replaces the content again with a new coins fragment
                        // on the back stack.
                        bottomNavigationView.setSelectedItemId(item.getItemId());
                    }
                }

                WatchListAddRemoveFragment watchListAddRemoveFragment = (WatchListAddRemoveFragment) getSupportFragmentManager().findFragmentByTag("WatchListAddRemoveFragment");
                if (watchListAddRemoveFragment != null) {
                    if (watchListAddRemoveFragment.isVisible()) {
                        // Watchlist screens return to the watchlists fragment. Selecting the
                        // watchlist tab also runs the listener, which opens the watchlists
                        // fragment again when both fetch flags are true.
                        MenuItem item = bottomNavigationView.getMenu().getItem(WATCHLIST_MENU_ITEM_INDEX);
                        bottomNavigationView.setSelectedItemId(item.getItemId());
                        replaceFragment(getWatchListsFragment(), false);
                    }
                }

                WatchListEditFragment watchListEditFragment = (WatchListEditFragment) getSupportFragmentManager().findFragmentByTag("WatchListEditFragment");
                if (watchListEditFragment != null) {
                    if (watchListEditFragment.isVisible()) {
                        replaceFragment(getWatchListsFragment(), false);
                        MenuItem item = bottomNavigationView.getMenu().getItem(WATCHLIST_MENU_ITEM_INDEX);
                        bottomNavigationView.setSelectedItemId(item.getItemId());
                    }
                }

                WatchlistSummariesEditFragment watchlistSummariesEditFragment = (WatchlistSummariesEditFragment) getSupportFragmentManager().findFragmentByTag("WatchlistSummariesEditFragment");
                if (watchlistSummariesEditFragment != null) {
                    if (watchlistSummariesEditFragment.isVisible()) {
                        // This return and the one from WatchlistAddNewWatchlist are added to the
                        // back stack; the other watchlist returns are not.
                        replaceFragment(getWatchListsFragment(), true);
                        MenuItem item = bottomNavigationView.getMenu().getItem(WATCHLIST_MENU_ITEM_INDEX);
                        bottomNavigationView.setSelectedItemId(item.getItemId());
                    }
                }

                WatchlistAddNewWatchlist watchlistAddNewWatchlist = (WatchlistAddNewWatchlist) getSupportFragmentManager().findFragmentByTag("WatchlistAddNewWatchlist");
                if (watchlistAddNewWatchlist != null) {
                    if (watchlistAddNewWatchlist.isVisible()) {
                        replaceFragment(getWatchListsFragment(), true);
                        MenuItem item = bottomNavigationView.getMenu().getItem(WATCHLIST_MENU_ITEM_INDEX);
                        bottomNavigationView.setSelectedItemId(item.getItemId());
                    }
                }

                SingleWatchlistFragment singleWatchlistFragment = (SingleWatchlistFragment) getSupportFragmentManager().findFragmentByTag("SingleWatchlistFragment");
                if (singleWatchlistFragment != null) {
                    if (singleWatchlistFragment.isVisible()) {
                        replaceFragment(getWatchListsFragment(), false);
                        MenuItem item = bottomNavigationView.getMenu().getItem(WATCHLIST_MENU_ITEM_INDEX);
                        bottomNavigationView.setSelectedItemId(item.getItemId());
                    }
                }


                WatchlistEditSymbolFragment watchlistEditSymbolFragment = (WatchlistEditSymbolFragment) getSupportFragmentManager().findFragmentByTag("WatchlistEditSymbolFragment");
                if (watchlistEditSymbolFragment != null) {
                    if (watchlistEditSymbolFragment.isVisible()) {
                        // The edit-symbol and add-symbol screens return to a single watchlist
                        // rebuilt from the stored watchlistSummary. setChecked marks the tab
                        // without running the navigation listener.
                        replaceFragment(new SingleWatchlistFragment(watchlistSummary), false);
                        bottomNavigationView.getMenu().getItem(WATCHLIST_MENU_ITEM_INDEX).setChecked(true);
                    }
                }

                WatchlistAddSymbolFragment watchlistAddSymbolFragment = (WatchlistAddSymbolFragment) getSupportFragmentManager().findFragmentByTag("WatchlistAddSymbolFragment");
                if (watchlistAddSymbolFragment != null) {
                    if (watchlistAddSymbolFragment.isVisible()) {
                        replaceFragment(new SingleWatchlistFragment(watchlistSummary), false);
                        bottomNavigationView.getMenu().getItem(WATCHLIST_MENU_ITEM_INDEX).setChecked(true);
                    }
                }

                AddNewPortfolioFragment addNewPortfolioFragment = (AddNewPortfolioFragment) getSupportFragmentManager().findFragmentByTag("AddNewPortfolioFragment");
                if (addNewPortfolioFragment != null) {
                    if (addNewPortfolioFragment.isVisible()) {
                        replaceFragment(getPortfolioFragment(), false);
                        // This guard is false while the index is -1, so returns to the portfolio
                        // leave the bottom bar as it is.
                        if (PORTFOLIO_MENU_ITEM_INDEX >= 0) {
                            bottomNavigationView.getMenu().getItem(PORTFOLIO_MENU_ITEM_INDEX).setChecked(true);
                        }
                    }
                }

                PortfolioEditSummaryFragment portfolioEditSummaryFragment = (PortfolioEditSummaryFragment) getSupportFragmentManager().findFragmentByTag("PortfolioEditSummaryFragment");
                if (portfolioEditSummaryFragment != null) {
                    if (portfolioEditSummaryFragment.isVisible()) {
                        replaceFragment(getPortfolioFragment(), false);
                        if (PORTFOLIO_MENU_ITEM_INDEX >= 0) {
                            bottomNavigationView.getMenu().getItem(PORTFOLIO_MENU_ITEM_INDEX).setChecked(true);
                        }
                    }
                }

                TrendingNewsFragment trendingNewsFragment = (TrendingNewsFragment) getSupportFragmentManager().findFragmentByTag("TrendingNewsFragment");
                if (trendingNewsFragment != null) {
                    if (trendingNewsFragment.isVisible()) {
                        // News and converter return to the cached coins list without changing the
                        // selected tab.
                        replaceFragment(getScrollableCoinsFragment(false), false);
                    }
                }

                CryptoConverterFragment cryptoConverterFragment = (CryptoConverterFragment) getSupportFragmentManager().findFragmentByTag("CryptoConverterFragment");
                if (cryptoConverterFragment != null) {
                    if (cryptoConverterFragment.isVisible()) {
                        replaceFragment(getScrollableCoinsFragment(false), false);
                    }
                }

                InfoFragment infoFragment = (InfoFragment) getSupportFragmentManager().findFragmentByTag("InfoFragment");
                if (infoFragment != null) {
                    if (infoFragment.isVisible()) {
                        // Back from the info screen only shows the bottom bar again; no fragment
                        // is replaced in this branch.
                        bottomNavigationView.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Runs after every non-widget branch, including a drawer close, to restore the
            // hamburger icon and the app title.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getToggle().setDrawerIndicatorEnabled(true);
            getToggle().syncState();
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(R.string.app_name); // set new title


        }
    }

    /**
     * Refreshes the login-dependent drawer entries, registers the receiver, starts push, may open
     * a widget item, and reloads data after a token expiry.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Pushes start on every onResume and are unsubscribed in onPause.
        startPush();
        if (!appBroadcastMessagesReceiverIsRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.sollaro.android.crypto.WATCHLIST_CHANGED");
            intentFilter.addAction("com.sollaro.android.crypto.START_LIST_PUSH");
            intentFilter.addAction("com.sollaro.android.crypto.START_DETAILS_PUSH");
            intentFilter.addAction("com.sollaro.android.crypto.RECONNECTED");
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
            registerReceiver(appBroadcastMessagesReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            appBroadcastMessagesReceiverIsRegistered = true;
        }
        // Logged-in layout: the email goes in the first label and the alert, account and logout
        // entries appear. The registration token is sent again on each resume.
        if (AppConstants.hasUserToken(this)) {
            this.userLoggedIn = true;
            wantMoreFeatures.setText(getString(R.string.welcome));
            String userEmail = GlobalSettings.getCurrentUserEmail(getApplicationContext());

            InstanceIDTokenService.sendRegistrationToServer(getApplicationContext());

            signInLabel.setVisibility(View.VISIBLE);
            signInLabel.setText(userEmail);
            signInLabel1.setVisibility(View.GONE);
            signInLabel2.setVisibility(View.GONE);
            optionAlert.setVisibility(View.VISIBLE);
            optionAccount.setVisibility(View.VISIBLE);
            optionLogout.setVisibility(View.VISIBLE);

            // The account entry stays hidden for users signed in through a third party.
            if (Util.doesExistThirdPartyUser(this)) {
                optionAccount.setVisibility(View.GONE);
            }

        } else {
            // Logged-out layout. It matches what the logout click sets.
            wantMoreFeatures.setText(getString(R.string.want_more_features));
            signInLabel.setText(getString(R.string.sign_in_header));
            signInLabel.setTextSize(18);
            signInLabel.setVisibility(View.VISIBLE);
            signInLabel1.setText("");
            signInLabel2.setText("");
            signInLabel1.setVisibility(View.GONE);
            signInLabel2.setVisibility(View.GONE);
            optionAlert.setVisibility(View.GONE);
            optionAccount.setVisibility(View.GONE);
            optionLogout.setVisibility(View.GONE);

        }
        // Widget details open here only when pairs data is already in and APP_IN_FOREGROUND is
        // false. In other cases CryptoPairDataConsumer opens them after the fetch.
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            this.selectedWidgetListItem = extras.getString("SELECTED_WIDGET_LIST_ITEM_KEY", DEFAULT_SELECTED_WIDGET_ITEM);
            if (!this.selectedWidgetListItem.equalsIgnoreCase(DEFAULT_SELECTED_WIDGET_ITEM) && pairsDataFetched && !APP_IN_FOREGROUND) {
                showDetailsForWidgetItem();
            }
        }

        // Reloads only when the coins list is visible, and clears the flag only then. Otherwise
        // the flag stays set until a later resume finds the coins list on screen.
        if (LoginActivity.WAS_TOKEN_EXPIRED) {
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

            for (Fragment f : fragmentList) {

                // Compares the full class name as a string, so the match depends on the coins list
                // fragment's package and class name.
                if (f.isVisible() && f.getClass().getName().equals("com.sollaro.android.crypto.list.coins.ScrollableCoinsListFragment")) {
                    getData(false);
                    LoginActivity.WAS_TOKEN_EXPIRED = false;
                }
            }
        }
    }

    /**
     * Undoes onResume: it unregisters the receiver and unsubscribes push. An instance launched
     * from the widget also finishes its task on pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (appBroadcastMessagesReceiverIsRegistered) {
            unregisterReceiver(appBroadcastMessagesReceiver);
            appBroadcastMessagesReceiverIsRegistered = false;
        }

        if (!this.selectedWidgetListItem.equalsIgnoreCase(DEFAULT_SELECTED_WIDGET_ITEM)) {
            finishAffinity();
        }
        stopPush();
        if (!this.selectedWidgetListItem.equalsIgnoreCase(DEFAULT_SELECTED_WIDGET_ITEM)) {
            finishAffinity();
        }

    }

    /**
     * Clears the static foreground flag that onResume checks before opening a widget item.
     */
    public void onDestroy() {
        super.onDestroy();
        APP_IN_FOREGROUND = false;
    }

    /**
     * Starts loading data. For example, with reloadAll false and no cached profile, only the
     * symbol groups are fetched; with reloadAll true or a cached profile, the login path refetches
     * coins. Pairs are fetched either way. When offline, the progress bar is only hidden, and a
     * later RECONNECTED broadcast calls getData(true).
     */
    public void getData(boolean reloadAll) {
        if (com.sollaro.android.crypto.util.Util.isConnected(this)) {
            if (!com.sollaro.android.crypto.SplashScreenActivity.CACHED_COINS_PROFILE && !reloadAll) {
                getCryptoCoinsSymbolGroupsData();
            } else {
                login();
            }
            getCryptoPairsData();
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * With a token already stored, this goes straight to getCoins. Otherwise it authenticates
     * first, and LoginCaller fetches the coins once a token arrives.
     */
    private void login() {
        if (!AppConstants.hasAnyToken(this)) {
            // get authentication token
            Authentication authentication = new Authentication();

            authentication.doAuthentication(this.getApplicationContext(), new LoginCaller());


        } else {
            getCoins();
        }
    }

    /**
     * A new Vector replaces the shared coins list before the fetch, and the fetcher fills it.
     * CoinDataConsumer then rebuilds the coins list fragment. The last argument is a label string.
     */
    private void getCoins() {
        DataConfiguration.getInstance().coins = new Vector();
        CoinsProfileDataFetcher coinsDataFetcher = new CoinsProfileDataFetcher();
        coinsDataFetcher.fetchData(new CoinDataConsumer(), this, DataConfiguration.getInstance().coins, false, "SplashScreenActivity.getCoinMarketCap");


    }

    /**
     * Delegates to the cached coins fragment, creating it if it does not exist yet.
     */
    private void getCryptoCoinsSymbolGroupsData() {
        getScrollableCoinsFragment(false).getCryptoCoinsSymbolGroupsData(this);
    }

    /**
     * Fills DataConfiguration's pairsSymbols, and CryptoPairDataConsumer sets pairsDataFetched
     * when the data arrives. If starting the fetch throws, handleLongTimeInBackgroundError
     * restarts the app.
     */
    private void getCryptoPairsData() {
        try {
            SymbolsListDataFetcher pairsListDataFetcher = new SymbolsListDataFetcher();
            pairsListDataFetcher.fetchData(new CryptoPairDataConsumer(), this, DataConfiguration.getInstance().pairsSymbols, false, false, false, "SplashScreenActivity.getCryptoPairsData");

        } catch (Exception e) {
            handleLongTimeInBackgroundError();
        }

    }

    /**
     * Opens the alerts screen without the login check that the drawer's alert link makes.
     */
    private void startAlertsPage() {
        Intent intent = new Intent(getApplicationContext(), AlertActivity.class);
        startActivity(intent);
    }

    /**
     * whetherSymbolExists returns null when the id is not in commonSymbolsList. In that case a
     * one-element list built from the id is fetched first, and WidgetItemDataConsumer opens
     * details afterwards. A known id opens details directly. Exceptions are dropped, which leaves
     * details unopened.
     */
    private void showDetailsForWidgetItem() {
        if (SymbolsArrayUtil.whetherSymbolExists(selectedWidgetListItem, DataConfiguration.getInstance().commonSymbolsList) == null) {
            // retrieve symbol data that is not in commonSymbolsList
            try {
                Symbol symbol = new Symbol(selectedWidgetListItem, "1", true, false, "");
                ArrayList<Symbol> symbolArrayList = new ArrayList();
                symbolArrayList.add(symbol);
                SymbolsListDataFetcher pairsListDataFetcher = new SymbolsListDataFetcher();
                pairsListDataFetcher.fetchData(new WidgetItemDataConsumer(), this, symbolArrayList, false, false, false, "ListActivity.showDetailsForWidgetItem");
            } catch (Exception e) {

            }
        } else {
            showDetails(selectedWidgetListItem);
        }
    }

    /**
     * Restarts the app: an alarm launches SplashScreenActivity 100 ms later, then System.exit ends
     * the current process. FLAG_IMMUTABLE is required for PendingIntents from API 31 onward.
     */
    private void handleLongTimeInBackgroundError() {
        Intent mStartActivity = new Intent(this, SplashScreenActivity.class);
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);

    }

    /* Listener for user coin list */
    class CoinDataConsumer implements ICoinDataConsumer {

        /**
         * Runs when coin profiles arrive, whatever dataWasFetched says. A new coins fragment
         * replaces the cached one so the list shows the new data, the coins tab is selected (which
         * also runs the navigation listener), and then the symbol groups load.
         */
        @Override
        public void coinsFetched(boolean dataWasFetched) {
            replaceFragment(getScrollableCoinsFragment(true), true);
            MenuItem item = bottomNavigationView.getMenu().getItem(COINS_MENU_ITEM_INDEX);
            bottomNavigationView.setSelectedItemId(item.getItemId());
            getCryptoCoinsSymbolGroupsData();
        }

    }

    /* Listener for user pairs list */
    class CryptoPairDataConsumer implements ICryptoPairsConsumer {

        /**
         * Marks pairs as ready regardless of dataWasFetched. It then opens the widget item's
         * details and, once, the alerts page if the launch asked for them.
         */
        @Override
        public void dataFetched(boolean dataWasFetched) {
            pairsDataFetched = true;

            if (!selectedWidgetListItem.equalsIgnoreCase(DEFAULT_SELECTED_WIDGET_ITEM)) {
                showDetailsForWidgetItem();
            }
            if (!startedFromAlertNotification.equalsIgnoreCase(DEFAULT_SELECTED_WIDGET_ITEM)) {
                // Reset before starting the page so a later pairs fetch, such as the one after
                // RECONNECTED, does not open alerts again.
                startedFromAlertNotification = DEFAULT_SELECTED_WIDGET_ITEM;
                startAlertsPage();
            }
        }
    }

    /* Listener for the widget item crypto pair data */
    class WidgetItemDataConsumer implements ICryptoPairsConsumer {

        /**
         * Runs after the one-symbol fetch and opens details for the same widget id.
         */
        @Override
        public void dataFetched(boolean dataWasFetched) {
            showDetails(selectedWidgetListItem);
        }
    }

    /* Listener that fetches coins data once a token is available */
    class LoginCaller implements ILoginCaller {

        /**
         * Once a token exists, the coin profiles are fetched the same way as when a token was
         * already stored.
         */
        @Override
        public void onTokenFetched() {
            getCoins();
        }

        @Override
        public void onLoginError() {
        }

    }

    /**
     * Passing true always creates a new instance that replaces the cache. Passing false reuses the
     * cached instance, creating it on first use. For example, CoinDataConsumer passes true after a
     * refresh, while startup and back pass false.
     */
    private ScrollableCoinsListFragment getScrollableCoinsFragment(boolean cryptoMarketSymbolDataUpdated) {
        if (cryptoMarketSymbolDataUpdated) {
            scrollableCoinsListFragment = ScrollableCoinsListFragment.newInstance();
        } else {
            if (scrollableCoinsListFragment == null) {
                scrollableCoinsListFragment = ScrollableCoinsListFragment.newInstance();
            }
        }

        return scrollableCoinsListFragment;
    }

    /**
     * Lazily creates and caches the overview fragment.
     */
    private OverviewListFragment getOverviewFragment() {
        if (overviewListFragment == null) {
            overviewListFragment = OverviewListFragment.newInstance();
        }
        return overviewListFragment;
    }

    /**
     * Public so other screens can reach the shared instance; logout calls userLogout on it.
     */
    public WatchListsFragment getWatchListsFragment() {
        if (watchListsFragment == null) {
            watchListsFragment = WatchListsFragment.newInstance();
        }


        return watchListsFragment;
    }

    public PortfolioFragment getPortfolioFragment() {
        if (portfolioFragment == null) {
            portfolioFragment = PortfolioFragment.newInstance();
        }
        return portfolioFragment;
    }

    public WatchlistAddNewWatchlist getAddNewWatchlistFragment() {
        if (addNewWatchlistFragment == null) {
            addNewWatchlistFragment = WatchlistAddNewWatchlist.newInstance();
        }
        return addNewWatchlistFragment;
    }


    public TrendingNewsFragment getNewsFragment() {
        if (trendingNewsFragment == null) {
            trendingNewsFragment = TrendingNewsFragment.newInstance();
        }
        return trendingNewsFragment;
    }

    private CryptoConverterFragment getCryptoConverterFragment() {
        if (cryptoConverterFragment == null) {
            cryptoConverterFragment = CryptoConverterFragment.newInstance();
        }
        return cryptoConverterFragment;
    }

    /**
     * Attaches the drawer's click listeners once, from onCreate, after the views have been looked
     * up.
     */
    private void onNavigationItemSelected() {

        alerts_activity_link.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Login is checked from the stored token at click time, not from userLoggedIn.
                boolean filledUserTokens = AppConstants.hasUserToken(getApplicationContext());

                if (filledUserTokens) {
                    DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                    if (drawerLayout.isDrawerOpen(Gravity.START)) {
                        drawerLayout.closeDrawer(Gravity.START);
                    }
                    Intent intent = new Intent(getApplicationContext(), AlertActivity.class);
                    startActivity(intent);

                } else {
                    Util.showToast(getApplicationContext(), getString(R.string.you_must_logged_in));
                }
            }
        });


        optionLogout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logout order: clear the stored user, close the drawer, switch the drawer to the
                // logged-out layout, delete the email, sign out a third-party session, clear
                // portfolio and watchlist data, then reset the widget's preferences and tell the
                // widget to update.
                GlobalSettings.deleteCurrentUser(getApplicationContext());
                DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }

                userLoggedIn = false;
                wantMoreFeatures.setText(getString(R.string.want_more_features));
                signInLabel.setText(getString(R.string.sign_in_header));
                signInLabel.setTextSize(18);
                signInLabel.setVisibility(View.VISIBLE);
                signInLabel1.setText("");
                signInLabel1.setVisibility(View.GONE);
                signInLabel2.setText("");
                signInLabel2.setVisibility(View.GONE);
                optionAlert.setVisibility(View.GONE);
                optionAccount.setVisibility(View.GONE);
                optionLogout.setVisibility(View.GONE);
                GlobalSettings.deleteCurrentUserEmail(getApplicationContext());

                if (Util.doesExistThirdPartyUser(getApplicationContext())) {
                    // third-party type 2 is a Facebook login
                    if (Util.getThirdPartyType(getApplicationContext()) == ThirdPartyLogin.FACEBOOK) {
                        // The SDK is initialized before LoginManager is used, so logout works even
                        // if nothing earlier in this process initialized it.
                        FacebookSdk.sdkInitialize(getApplicationContext());
                        LoginManager.getInstance().logOut();
                    }

                    Util.deleteThirdPartyUser(getApplicationContext());
                }

                // delete watchlists and portfolios
                getPortfolioFragment().userLogout(true);
                // The getters create these fragments if they were never opened, so userLogout
                // always has an instance to act on.
                getWatchListsFragment().userLogout(true);
                Util.showToast(getApplicationContext(), getString(R.string.you_have_succesfully_logged_out));
                // An empty watchlist id and position -1 reset the widget's selection. apply writes
                // in the background.
                SharedPreferences widgetSharedPreferences = getSharedPreferences("WidgetSharedPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = widgetSharedPreferences.edit();
                editor.putString("USER_WIDGET_WATCHLIST_ID", "");
                editor.putInt("SELECTED_WATCHLIST_POSITION", -1);
                editor.apply();


                // An explicit intent carrying ACTION_MANUAL_UPDATE makes MyWidgetProvider redraw
                // right away with the reset preferences.
                Intent intent = new Intent(getApplicationContext(), MyWidgetProvider.class);
                intent.setAction("ACTION_MANUAL_UPDATE");
                sendBroadcast(intent);

            }
        });

        // The account entry, shown only for users who did not sign in through a third party, opens
        // LoginActivity with the EDIT_FRAGMENT extra.
        optionAccount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }

                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.putExtra("EDIT_FRAGMENT", "EDIT_FRAGMENT");
                startActivity(intent);

            }
        });

        signInContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the sign-in header while logged in does nothing.
                if (!userLoggedIn) {
                    DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                    if (drawerLayout.isDrawerOpen(Gravity.START)) {
                        drawerLayout.closeDrawer(Gravity.START);
                    }

                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        info_fragment_link.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new InfoFragment is created on each click and added to the back stack.
                InfoFragment infoFragment = new InfoFragment();
                replaceFragment(infoFragment, true);
                closeDrawer();
            }
        });

        breaking_the_news_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewsApp();
                closeDrawer();
            }
        });

        stock_markets_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStockMarketsApp("");
                closeDrawer();
            }
        });

        currency_converter_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCurrencyConvertersApp();
                closeDrawer();
            }
        });

    }

    /**
     * Closes the drawer without first checking isDrawerOpen, unlike the listeners above.
     */
    private void closeDrawer() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(Gravity.START);
    }

    // Details screen
    public void showDetails(String symbolID) {
        // The symbol id is passed to DetailsActivity through this preference rather than the
        // intent. commit writes it before startActivity is called.
        SharedPreferences prefs = getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("CURRENT_DETAILS_SYMBOL_ID", symbolID);
        prefsEditor.commit();

        Intent intent = new Intent(this, DetailsActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets this also run from callbacks that arrive after a fetch.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    /**
     * Every fragment change goes through here. Each fragment is tagged with its class's simple
     * name, which onBackPressed relies on, and a null fragment is ignored. commitAllowingStateLoss
     * does not throw when called after the state is saved, for example from a fetch callback while
     * paused, but such a change can be lost if the activity is restored.
     */
    public void replaceFragment(Fragment newFragment, boolean addToBackStack) {
        if (newFragment != null) {

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.replace(R.id.tt_content_frame, newFragment, newFragment.getClass().getSimpleName());
            if (addToBackStack) {
                transaction.addToBackStack("");
            }
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Pops back to the first entry inclusive, which empties the stack. It does nothing when the
     * stack is already empty.
     */
    private void clearBackStack(FragmentManager pFragmentManager) {
        if (pFragmentManager.getBackStackEntryCount() > 0) {
            pFragmentManager.popBackStack(pFragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Sets the action bar title from a plain string.
     */
    public void setTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public ActionBarDrawerToggle getToggle() {
        return toggle;
    }


    /**
     * If the package in pckage is installed, launches it in a cleared task. An empty
     * symbolsIdString gives a plain launch; otherwise the ids and two -1 markers go along as
     * extras. If it is not installed, an install dialog is shown through the platform fragment
     * manager.
     */
    public void startStockMarketsApp(String symbolsIdString) {
        if (com.sollaro.android.crypto.util.Util.isStockMarketInstalled(this)) {
            final String pckage = "com.sollaro.android";
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pckage);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (!symbolsIdString.isEmpty()) {
                launchIntent.putExtra("STARTED_FROM_BREAKING_THE_NEWS", -1);
                launchIntent.putExtra("STARTED_FROM_CRYPTO_MARKETS", -1);
                launchIntent.putExtra("SYMBOLS_ID_STRING", symbolsIdString);

            }
            startActivity(launchIntent);
        } else {
            InstallStockMarketsDialogFragment installStockMarketsDialogFragment = InstallStockMarketsDialogFragment.newInstance();
            installStockMarketsDialogFragment.show(getFragmentManager(), "");
        }
    }

    /**
     * Launches the package in pckage when it is installed, or else shows the matching install
     * dialog.
     */
    public void startNewsApp() {
        if (com.sollaro.android.crypto.util.Util.isBreakingTheNewsInstalled(this)) {
            final String pckage = "com.sollaro.android.rnews";
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pckage);
            startActivity(launchIntent);
        } else {
            InstallBreakingTheNewsDialogFragment installBreakingTheNewsDialogFragment = InstallBreakingTheNewsDialogFragment.newInstance();
            installBreakingTheNewsDialogFragment.show(getFragmentManager(), "");
        }
    }

    /**
     * Same pattern as startNewsApp, for the package in pckage.
     */
    private void startCurrencyConvertersApp() {
        if (com.sollaro.android.crypto.util.Util.isCurrencyConverterInstalled(this)) {
            final String pckage = "com.sollaro.android.currencyconverter";
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pckage);
            startActivity(launchIntent);
        } else {
            InstallCurrencyConverterDialogFragment installCurrencyConverterDialogFragment = InstallCurrencyConverterDialogFragment.newInstance();
            installCurrencyConverterDialogFragment.show(getFragmentManager(), "");
        }
    }

    /**
     * Creates the handler on the first call. When the push service is bound, START runs now. When
     * it is not, this activity and START are stored in inherited pending fields to run once the
     * service is available. The service reads the subscriptions through getSubscriptionList.
     */
    public void startPush() {
        if (handler == null) {
            handler = new MyPushMessageHandler();
        }
        if (pushManagerService != null) {
            pushManagerService.handle(PushManagerService.PushActionType.START, this);
        } else {
            pendingConsumer = this;
            pendingAction = PushManagerService.PushActionType.START;
        }
    }

    /**
     * Failures are only logged. For example, a null pushManagerService raises a
     * NullPointerException that is caught here.
     */
    public void stopPush() {
        try {
            pushManagerService.handle(PushManagerService.PushActionType.UNSUBSCRIBE, this);
        } catch (Exception e) {
            TTLog.e("Exception", this.getClass().getName() + " stopPush " + e.toString());
        }

    }

    /**
     * Fixed values handed to the push service through this consumer.
     */
    public boolean getBarMode() {
        return false;
    }

    public int getFidMask() {
        return 32736;
    }

    /**
     * Returns null until startPush has run once.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Whichever list was set last, by the pairs tab or by a watchlist overview, is what push
     * subscribes to.
     */
    public ArrayList<String> getSubscriptionList() {
        return pushSubscriptionList;
    }

    /**
     * Brings back the hamburger icon in place of an up arrow and makes sure the action bar is
     * showing.
     */
    public void customizeDrawerIcon() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getToggle().setDrawerIndicatorEnabled(true);
        getToggle().syncState();
        getSupportActionBar().show();
    }

    /**
     * GONE, not INVISIBLE, so the content frame can use the bar's space.
     */
    public void hideBottomNavigation(boolean hide) {
        if (hide) {
            bottomNavigationView.setVisibility(View.GONE);
        } else {
            bottomNavigationView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Not added to the back stack, so back from this screen is handled in onBackPressed.
     */
    public void replaceAddNewWatchlistFragment() {
        replaceFragment(getAddNewWatchlistFragment(), false);
    }

    /**
     * Uses the stored watchlistSummary, which is null until
     * replaceWatchlistOverviewFragment(summary) has run.
     */
    public void replaceWatchlistEditSymbolFragment() {
        replaceFragment(new WatchlistEditSymbolFragment(watchlistSummary), false);
    }

    /**
     * Stores the summary first so later screens and back rebuild the same watchlist. Push then
     * subscribes to selectedWatchlistSymbolDetailList, which must already hold this watchlist's
     * symbols.
     */
    public void replaceWatchlistOverviewFragment(WatchlistSummary watchlistSummary) {
        this.watchlistSummary = watchlistSummary;
        replaceFragment(new SingleWatchlistFragment(watchlistSummary), true);
        pushSubscriptionList = SymbolsArrayUtil.getUniqueTTSArrayForPush(DataConfiguration.getInstance().selectedWatchlistSymbolDetailList);
        startPush();

    }

    /**
     * Reopens the stored watchlist and marks the watchlist tab without running the navigation
     * listener.
     */
    public void replaceWatchlistOverviewFragment() {
        replaceFragment(new SingleWatchlistFragment(watchlistSummary), true);
        bottomNavigationView.getMenu().getItem(WATCHLIST_MENU_ITEM_INDEX).setChecked(true);
        pushSubscriptionList = SymbolsArrayUtil.getUniqueTTSArrayForPush(DataConfiguration.getInstance().selectedWatchlistSymbolDetailList);
        startPush();

    }

    /**
     * Opens the add-symbol screen for the stored watchlist on the back stack and keeps the
     * watchlist tab checked.
     */
    public void replaceWatchlistAddSymbolFragment() {
        replaceFragment(new WatchlistAddSymbolFragment(watchlistSummary), true);
        bottomNavigationView.getMenu().getItem(WATCHLIST_MENU_ITEM_INDEX).setChecked(true);
    }

    private void watchListChangedAction(Context context) {
    }

    /**
     * Static, so it holds no reference to the activity. The base handling runs first, then each
     * listener gets the message bundle. An exception stops delivery to the remaining listeners for
     * that message and is logged.
     */
    static class MyPushMessageHandler extends PushMessageHandler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                for (int i = 0; i < listenersVector.size(); i++) {
                    IPushMessageHandler pushListener = listenersVector.elementAt(i);
                    if (pushListener != null)
                        pushListener.handleBundlePushMessage(msg.getData());
                }
            } catch (Exception e) {
                TTLog.e("Exception", "ListPagerFragment." + "MyPushMessageHandler.handleMessage " + e.toString());
            }
        }
    }

}
