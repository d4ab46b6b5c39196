/*
 * Hosts the details screen for the symbol whose id is stored under CURRENT_DETAILS_SYMBOL_ID. In
 * portrait it shows a two-page ViewPager with a details page and a market depth page; in landscape
 * it shows a full-screen chart dialog on top. The static pushListenersVector is the shared list of
 * push receivers: the pager adapter and the landscape dialog register fragments there, and
 * MyPushMessageHandler forwards each push Bundle to every entry. Push starts in onResume and stops
 * in onPause, and symbolChanged restarts it around a refresh. Market depth is fetched separately
 * and copied into the details fragment when the fetch completes.
 */
package com.sollaro.android.crypto.details;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.sollaro.android.crypto.CryptoApplication;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTActivity;
import com.sollaro.android.crypto.datafetching.ICryptoPairsConsumer;
import com.sollaro.android.crypto.datafetching.SymbolsListDataFetcher;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.push.IPushMessageHandler;
import com.sollaro.android.crypto.push.IPushServiceConsumer;
import com.sollaro.android.crypto.push.PushManagerService;
import com.sollaro.android.crypto.push.PushMessageHandler;
import com.sollaro.android.crypto.util.FontUtil;
import com.sollaro.android.crypto.util.Util;
import com.sollaro.android.crypto.util.AppConstants;

import java.util.ArrayList;
import java.util.Vector;

public class DetailsActivity extends TTActivity implements IPushServiceConsumer {

    /**
     * Static so that the static MyPushMessageHandler can reach it. It is shared by every instance
     * of this activity and is edited by the adapter, by the landscape dialog setup and by
     * onDestroy.
     */
    public static Vector<IPushMessageHandler> pushListenersVector = new Vector<>();

    /**
     * Latest page instances created by PagerAdapter.getItem; each stays null until the pager asks
     * for that page.
     */
    private DetailsFragment detailsFragment;
    private MarketDepthFragment detailsMarketDepth;
    private TextView firstTabName;
    private TextView secondTabName;
    private View firstTabSelected;
    private View secondTabSelected;

    private ViewPager pager;
    private FragmentPagerAdapter pagerAdapter;
    private Toolbar toolbar;
    /**
     * Reused one-element request list: getMarketDepthForSymbol refills it and SymbolDataConsumer
     * reads its first element back.
     */
    private ArrayList<Symbol> symbolsListToFetch = new ArrayList<>();
    private String currentSymbolId = "";
    protected PushMessageHandler handler;
    /**
     * Tag used both to show the landscape chart dialog and to find it again for removal.
     */
    private String fullScreenChartFragmentTag = "fullScreenChartFragmentTag";

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation decides the layout at creation. Landscape shows the full-screen chart over
        // the pager. Portrait removes any chart dialog left by an earlier landscape instance.
        super.onCreate(savedInstanceState);

        // Inflate view and obtain an reference to the UI widgets
        this.setContentView(R.layout.details_activity);
        // A VmPolicy builder with nothing set enables no detections, so this replaces any earlier
        // VM policy with one that reports nothing.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .build());
        pager = (ViewPager) findViewById(R.id.containerViewPager);
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        if (Util.getScreenOrientation(this) == Configuration.ORIENTATION_LANDSCAPE) {
            addFullScreenChartFragment();
        } else {
            removeFullScreenChartFragment();
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarCustomization();

        firstTabName = (TextView) findViewById(R.id.firstTabName);
        firstTabName.setText(getString(R.string.first_details_tab_name));
        firstTabName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 0 is DetailsFragment and page 1 is MarketDepthFragment, matching
                // PagerAdapter.getItem.
                pager.setCurrentItem(0);
            }
        });
        secondTabName = (TextView) findViewById(R.id.secondTabName);
        secondTabName.setText(getString(R.string.second_details_tab_name));
        secondTabName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
            }
        });
        firstTabSelected = findViewById(R.id.firstTabSelected);
        secondTabSelected = findViewById(R.id.secondTabSelected);
        // Page changes recolour the tabs and update the application's record of the visible page.
        pager.addOnPageChangeListener(onPageChangeListener);

        // The first market depth fetch runs here; later fetches run from symbolChanged.
        getMarketDepthForSymbol();
    }

    @Override
    public void onResume() {
        super.onResume();

        startPush();

        // In portrait the adapter is detached and reattached so that the pager asks for its pages
        // again. This pairs with onPause removing both fragments: getItem then creates and
        // registers fresh instances.
        if (Util.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
            if (pager.getAdapter() != null) {
                pager.setAdapter(null);
            }
            pager.setAdapter(pagerAdapter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // A null container is accepted because PagerAdapter.destroyItem ignores it and removes the
        // fragment through the fragment's own manager.
        pagerAdapter.destroyItem(null, 0, detailsFragment);
        pagerAdapter.destroyItem(null, 1, detailsMarketDepth);

        stopPush();
    }

    @Override
    public void onDestroy() {
        // Only this instance's two fragments are removed; other entries stay in the static vector.
        pushListenersVector.remove(detailsFragment);
        pushListenersVector.remove(detailsMarketDepth);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    private void goBack(){
        Intent goBack = new Intent(DetailsActivity.this, ListActivity.class);
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing ListActivity in the task to the front
        // instead of starting a new one; finish() then removes this screen.
        goBack.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(goBack);
        finish();
    }

    //----------------------------------------------------------------------------------------------

    private void addFullScreenChartFragment() {
        // The vector is cleared so that the dialog is the only push receiver in landscape. The
        // dialog is added before show(), so it can get messages before its views exist.
        FullScreenChartFragment fragment = FullScreenChartFragment.newInstance();
        pushListenersVector.clear();
        pushListenersVector.add(fragment);
        fragment.show(getFragmentManager(), fullScreenChartFragmentTag);
    }

    private void removeFullScreenChartFragment() {
        FullScreenChartFragment fragment = (FullScreenChartFragment)getFragmentManager().findFragmentByTag(fullScreenChartFragmentTag);
        if (fragment != null) {
            // Listeners are cleared only when a dialog was actually found; otherwise the pager
            // fragments stay registered.
            getFragmentManager().beginTransaction().remove(fragment).commit();
            pushListenersVector.clear();
        }
    }

    //----------------------------------------------------------------------------------------------

    public class PagerAdapter extends FragmentPagerAdapter {

        /**
         * Two pages: details at position 0 and market depth at position 1.
         */
        static final int NUM_ITEMS = 2;

        /**
         * Constructor of <code>PagerAdapter</code> class.
         *
         * @param fragmentManager FragmentManager for interacting with fragments associated with this activity
         */
        public PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: // Fragment # 0 - This will show DetailsFragment
                    // Each call replaces the previous instance for its page in the shared vector,
                    // so recreating pages after onResume does not leave old fragments receiving
                    // pushes.
                    pushListenersVector.remove(detailsFragment);
                    detailsFragment = DetailsFragment.newInstance();
                    pushListenersVector.add(detailsFragment);
                    return detailsFragment;
                case 1:
                    pushListenersVector.remove(detailsMarketDepth);
                    detailsMarketDepth = MarketDepthFragment.newInstance();
                    pushListenersVector.add(detailsMarketDepth);
                    return detailsMarketDepth;
                default:
                    return null;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Returns without doing anything for a null fragment or one with no manager. This lets
            // onPause call it before the pages exist.
            if (object == null) {
                return;
            }
            Fragment fragment= (Fragment)object;
            FragmentManager fragmentManager = fragment.getFragmentManager();
            if (fragmentManager == null) {
                return;
            }
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove((Fragment) object);
            transaction.commit();
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

    }

    protected final ViewPager.OnPageChangeListener onPageChangeListener =
            new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    setTabNamesAndSelectedMark(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };

    /**
     * Position 0 highlights the first tab and records the details page as current. Position 1 does
     * the same for the second tab and the market depth page. Any other position changes nothing.
     */
    private void setTabNamesAndSelectedMark(int position) {
        switch (position) {
            case 0:
                firstTabName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.pager_tab_selected_text));
                firstTabSelected.setBackgroundColor (ContextCompat.getColor(getApplicationContext(), R.color.pager_tab_selection_selected));
                secondTabName.setTextColor (ContextCompat.getColor(getApplicationContext(), R.color.pager_tab_selection_selected));
                secondTabSelected.setBackgroundColor (ContextCompat.getColor(getApplicationContext(), R.color.pager_tab_selection_unselected));

                CryptoApplication.getInstance().currentDetailsfragment = AppConstants.CURRENT_DETAILS_ACTIVITY_FRAGMENT_DETAILS;
                break;
            case 1:
                firstTabName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.pager_tab_selection_selected));
                firstTabSelected.setBackgroundColor (ContextCompat.getColor(getApplicationContext(), R.color.pager_tab_selection_unselected));
                secondTabName.setTextColor (ContextCompat.getColor(getApplicationContext(), R.color.pager_tab_selected_text));
                secondTabSelected.setBackgroundColor (ContextCompat.getColor(getApplicationContext(), R.color.pager_tab_selection_selected));
                CryptoApplication.getInstance().currentDetailsfragment = AppConstants.CURRENT_DETAILS_ACTIVITY_FRAGMENT_MARKET_DEPTH;
                break;
            default: break;
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow enabled in toolbarCustomization; it leaves the screen the
        // same way as the back key.
        if (item.getItemId() == android.R.id.home) {
            goBack();
        }
        return super.onOptionsItemSelected(item);
    }

    private void toolbarCustomization(){
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Takes the toolbar's first child as its title view so the regular font can be set on it.
        TextView helpToolbarTitle = (TextView) toolbar.getChildAt(0);
        FontUtil.setRegularFont(helpToolbarTitle, this);
    }

    //----------------------------------------------------------------------------------------------

    public void symbolChanged(){
        // Steps run in this order: the market depth fetch starts, push stops, both pages are
        // refreshed with the stored symbol id, and push starts again. getSubscriptionList reads
        // the same stored id.
        getMarketDepthForSymbol();
        stopPush();
        SharedPreferences preferences = getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
        String symbolId = preferences.getString("CURRENT_DETAILS_SYMBOL_ID", "");
        detailsFragment.refreshViewsOnSymbolChanged(symbolId);
        if (detailsMarketDepth != null) {
            detailsMarketDepth.refreshViews(symbolId);
        }
        startPush();
    }

    //----------------------------------------------------------------------------------------------

    private void getMarketDepthForSymbol() {
        // Builds a bare Symbol that carries only the stored id and is marked as not a crypto
        // exchange, to serve as the single request entry. The id is an empty string when none is
        // stored.
        Symbol symbol = new Symbol();
        symbol.isCryptoExchange = false;
        SharedPreferences preferences = getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
        currentSymbolId = preferences.getString("CURRENT_DETAILS_SYMBOL_ID", "");
        symbol.id = currentSymbolId;
        symbol.identification = currentSymbolId;
        symbolsListToFetch.clear();
        symbolsListToFetch.add(symbol);

        // The consumer later reads index 0 of this same list. Refilling the list before the
        // callback would make it read the newer request.
        new SymbolsListDataFetcher().fetchData(new SymbolDataConsumer(), this, symbolsListToFetch, false, false, false, "DetailsActivity.getMarketDepthForSymbol", true);
    }

    class SymbolDataConsumer implements ICryptoPairsConsumer {
        @Override
        public void dataFetched(boolean result) {
            try {
                // Copies the fetched market depth into the details fragment's main symbol, then
                // redraws the market depth page for the current id. Any exception, such as one
                // from a page that does not exist yet, ends the callback silently.
                Symbol newSymbol = symbolsListToFetch.get(0);
                if (newSymbol == null) { return; }
                detailsFragment.getMainSymbol().quote.setMarketDepth(newSymbol.quote.getMarketDepth());
                if (detailsMarketDepth != null) {
                    detailsMarketDepth.refreshViews(currentSymbolId);
                }
            } catch (Exception e) {
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // push

    public void startPush() {
        // Creates the listener vector and the Handler only when they are missing, so repeated
        // calls reuse them.
        if (pushListenersVector == null) {
            pushListenersVector = new Vector<>();
        }
        if (handler == null) {
            handler = new MyPushMessageHandler();
        }

        // If the inherited push service is not set yet, this activity and the START action are
        // stored in pendingConsumer and pendingAction instead of being sent.
        if(pushManagerService != null) {
            pushManagerService.handle(PushManagerService.PushActionType.START, this);
        } else {
            pendingConsumer = this;
            pendingAction = PushManagerService.PushActionType.START;
        }
    }

    public void stopPush() {
        try {
            // Sends UNSUBSCRIBE_ALL_AND_SUBSCRIBE for this consumer. Any exception, including one
            // from a service that is not set, is ignored.
            pushManagerService.handle(PushManagerService.PushActionType.UNSUBSCRIBE_ALL_AND_SUBSCRIBE, this);
        } catch (Exception e) {
        }
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public ArrayList<String> getSubscriptionList() {
        // Subscribes to exactly one symbol: the stored details id with its prefix removed by
        // Util.removeTTSPrefix. FullScreenChartFragment adds "tts-" back when it matches incoming
        // messages.
        ArrayList<String> symbols = new ArrayList<>();
        SharedPreferences preferences = getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
        String symbolId = Util.removeTTSPrefix(preferences.getString("CURRENT_DETAILS_SYMBOL_ID", ""));
        symbols.add(symbolId);
        return symbols;
    }

    @Override
    public boolean getBarMode() { return false; }

    @Override
    public int getFidMask() { return 32767; }

    /**
     * Being static, it holds no reference to the activity and reaches receivers only through the
     * static vector.
     */
    static class MyPushMessageHandler extends PushMessageHandler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int i = 0;
            try {
                // Forwards the message Bundle to each receiver in order, and removes a null entry
                // instead of calling it. An exception from one receiver does not stop delivery to
                // the rest.
                for (i = 0; i < pushListenersVector.size(); i++) {
                    try {
                        IPushMessageHandler pushMessageHandler = pushListenersVector.elementAt(i);
                        if (pushMessageHandler != null) {
                            pushMessageHandler.handleBundlePushMessage(msg.getData());
                        } else {
                            pushListenersVector.remove(i);
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
