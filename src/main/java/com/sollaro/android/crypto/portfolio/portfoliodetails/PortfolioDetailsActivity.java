/*
 * Shows one portfolio as a two-page ViewPager, holdings then details, with tab headers colored by
 * hand. onCreate reads the portfolio name from the DataConfiguration singleton, so
 * selectedPortfolioPage must be set before this activity starts. It opens the second page when the
 * launching intent carries a selected page. Headers are recolored in three places that must stay
 * in step: the tab click handlers, the selected-page branch in onCreate, and
 * setTabNamesAndSelectedMark, which the page-change listener calls. Depending on screen
 * orientation, a full-screen dialog fragment is shown or removed, and the add icon opens
 * PortfolioAddSymbolActivity.
 */
package com.sollaro.android.crypto.portfolio.portfoliodetails;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.util.Util;

public class PortfolioDetailsActivity extends AppCompatActivity {



    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    private View firstTabSelected, secondTabSelected;
    private TextView firstTabName, secondTabName;
    /**
     * -1 stands for not supplied by the launching intent.
     */
    private int selectedPortfolioPosition = -1;
    private int selectedPage = -1;

    private static String SELECTED_PORTFOLIO_KEY = "SELECTED_PORTFOLIO_KEY";
    private static String SELECTED_PAGE_KEY = "selected_page_key";

    /**
     * The same field is used both to show the dialog and to look it up, so the two calls always
     * agree on the tag.
     */
    private String portfolioFullScreenFragmentTag = "portfolioFullScreenFragmentTag ";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_portfolio_details);


        TextView portfolioName = findViewById(R.id.portfolioName);
        portfolioName.setText(DataConfiguration.getInstance().selectedPortfolioPage.getName());

        ImageView backArrow = findViewById(R.id.backArrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }

        });

        ImageView addSymbolImage = findViewById(R.id.addSymbolImage);
        addSymbolImage.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {



                                                  Intent intent = new Intent(PortfolioDetailsActivity.this, PortfolioAddSymbolActivity.class);

                                                  startActivity(intent);


                                              }
                                          });


        // Both keys fall back to -1 when absent; with no extras at all, both fields keep their -1
        // initial values.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selectedPortfolioPosition = extras.getInt(SELECTED_PORTFOLIO_KEY,-1);
            selectedPage = extras.getInt(SELECTED_PAGE_KEY,-1);
        }



        // Runs on every onCreate: when Util.getScreenOrientation returns 2 the full-screen dialog
        // is shown, otherwise any dialog still registered under the tag is removed.
        if (Util.getScreenOrientation(this) == 2) {
            addFullScreenChartFragment();
        }else {
            removeFullScreenChartFragment();
        }


        pager = findViewById(R.id.containerViewPager);

        // The pager uses the support fragment manager, separate from the framework manager that
        // holds the full-screen dialog.
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        firstTabSelected = findViewById(R.id.firstTabSelected);
        secondTabSelected = findViewById(R.id.secondTabSelected);

        pager.setAdapter(pagerAdapter);


        firstTabName = findViewById(R.id.firstTabName);
        secondTabName = findViewById(R.id.secondTabName);

        firstTabName.setTextColor(ContextCompat.getColor(this, R.color.pager_tab_selected_text));
        secondTabName.setTextColor(ContextCompat.getColor(this, R.color.pager_tab_unselected_text));

        // White, set last, is the starting color of both names; the branch below, tab clicks and
        // swipes switch them to the selected and unselected colors.
        firstTabName.setTextColor(ContextCompat.getColor(this, R.color.text_white));
        secondTabName.setTextColor(ContextCompat.getColor(this, R.color.text_white));

        firstTabName.setText(R.string.holdings);

        // Any supplied page value, not only 1, opens the details page; for example,
        // SELECTED_PAGE_KEY 0 still lands on page 1. Colors are set here by hand because the
        // page-change listener is added only at the end of onCreate.
        if(selectedPage!=-1){
            pager.setCurrentItem(1);
            secondTabSelected.setBackgroundColor(ContextCompat.getColor(this, R.color.pager_tab_selection_selected));
            firstTabSelected.setBackgroundColor(ContextCompat.getColor(this, R.color.pager_tab_selection_unselected));
            secondTabName.setTextColor(ContextCompat.getColor(this, R.color.pager_tab_selected_text));
            firstTabName.setTextColor(ContextCompat.getColor(this, R.color.pager_tab_unselected_text));
        }


        // Clicks color the headers directly as well as moving the pager; when the page actually
        // changes, the listener applies the same colors again.
        firstTabName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0);
                firstTabSelected.setBackgroundColor(ContextCompat.getColor(PortfolioDetailsActivity.this, R.color.pager_tab_selection_selected));
                secondTabSelected.setBackgroundColor(ContextCompat.getColor(PortfolioDetailsActivity.this, R.color.pager_tab_selection_unselected));

                firstTabName.setTextColor(ContextCompat.getColor(PortfolioDetailsActivity.this, R.color.pager_tab_selected_text));
                secondTabName.setTextColor(ContextCompat.getColor(PortfolioDetailsActivity.this, R.color.pager_tab_unselected_text));
            }
        });


        secondTabName.setText(getString(R.string.details));

        secondTabName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
                secondTabSelected.setBackgroundColor(ContextCompat.getColor(PortfolioDetailsActivity.this, R.color.pager_tab_selection_selected));
                firstTabSelected.setBackgroundColor(ContextCompat.getColor(PortfolioDetailsActivity.this, R.color.pager_tab_selection_unselected));

                secondTabName.setTextColor(ContextCompat.getColor(PortfolioDetailsActivity.this, R.color.pager_tab_selected_text));
                firstTabName.setTextColor(ContextCompat.getColor(PortfolioDetailsActivity.this, R.color.pager_tab_unselected_text));
            }
        });

        // Added last, so the setCurrentItem call in the selected-page branch does not reach it.
        pager.addOnPageChangeListener(onPageChangeListener);
    }

    /**
     * Shown through the framework getFragmentManager, so removeFullScreenChartFragment must search
     * that same manager by the same tag.
     */
    private void addFullScreenChartFragment() {
        PortfolioFullScreenFragment portfolioFullScreenFragment = PortfolioFullScreenFragment.newInstance();
        portfolioFullScreenFragment.show(getFragmentManager(), portfolioFullScreenFragmentTag);
    }

    private void removeFullScreenChartFragment() {
        // Finds nothing when no dialog is registered under the tag, in which case nothing is
        // removed.
        PortfolioFullScreenFragment portfolioFullScreenFragment = (PortfolioFullScreenFragment) (getFragmentManager().findFragmentByTag(portfolioFullScreenFragmentTag));
        if (portfolioFullScreenFragment != null) {
            getFragmentManager().beginTransaction().remove(portfolioFullScreenFragment).commit();
        }
    }


    protected final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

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
     * Only positions 0 and 1 exist; any other position leaves the colors unchanged.
     */
    private void setTabNamesAndSelectedMark(int position) {

        switch (position) {
            case 0:
                firstTabSelected.setBackgroundColor(ContextCompat.getColor(this, R.color.pager_tab_selection_selected));
                secondTabSelected.setBackgroundColor(ContextCompat.getColor(this, R.color.pager_tab_selection_unselected));

                firstTabName.setTextColor(ContextCompat.getColor(this, R.color.pager_tab_selected_text));
                secondTabName.setTextColor(ContextCompat.getColor(this, R.color.pager_tab_unselected_text));

                break;
            case 1:
                firstTabSelected.setBackgroundColor(ContextCompat.getColor(this, R.color.pager_tab_selection_unselected));
                secondTabSelected.setBackgroundColor(ContextCompat.getColor(this, R.color.pager_tab_selection_selected));

                secondTabName.setTextColor(ContextCompat.getColor(this, R.color.pager_tab_selected_text));
                firstTabName.setTextColor(ContextCompat.getColor(this, R.color.pager_tab_unselected_text));
                break;
            default:
                break;
        }
    }

    /**
     * Non-static inner class, so each adapter holds a reference to this activity.
     */
    public class PagerAdapter extends FragmentPagerAdapter {
        /**
         * Must match the cases in getItem; a count above 2 would reach the default branch and
         * return null.
         */
        final static int NUM_ITEMS = 2;

        public PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: // holdings page
                    return PortfolioHoldingFragment.newInstance();
                case 1: // details page
                    return PortfolioDetailsPageFragment.newInstance();
                default:
                    return null;
            }
        }

        /**
         * Overrides the base behavior without calling super: the page's fragment is removed from
         * its manager, so getItem builds a new instance if that page is shown again. A null
         * object, or a fragment with no manager, is skipped.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // remove the fragment given as a parameter
            if (object == null) {
                return;
            }
            Fragment fragment = (Fragment) object;
            FragmentManager fragmentManager = fragment.getFragmentManager();
            if (fragmentManager == null) {
                return;
            }
            // remove it
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }
}
