package com.sollaro.android.crypto.portfolio.portfoliosymboldetails;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.util.Util;

/**
 * Details of one position of the selected portfolio page (int extra SELECTED_SYMBOL_KEY, the
 * position's index). Portrait shows PortfolioPositionDetailFragment; landscape shows the chart as
 * a full-screen dialog on top.
 */
public class PortfolioSymbolDetailsActivity extends AppCompatActivity {

    private static String SELECTED_SYMBOL_KEY = "SELECTED_SYMBOL_KEY";
    private String fullScreenChartFragmentTag = "portfolioPositionFullScreenChartFragmentTag";
    private int selectedSymbolIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_portfolio_symbol_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        selectedSymbolIndex = getIntent().getIntExtra(SELECTED_SYMBOL_KEY, -1);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.screens_portfolio_symbol_details_content, PortfolioPositionDetailFragment.newInstance(selectedSymbolIndex))
                .commit();

        // The activity is re-created on rotation, which shows or removes the full-screen chart.
        if (Util.getScreenOrientation(this) == Configuration.ORIENTATION_LANDSCAPE) {
            addFullScreenChartFragment();
        } else {
            removeFullScreenChartFragment();
        }
    }

    private void addFullScreenChartFragment() {
        // A chart dialog restored with the activity is already showing.
        if (getFragmentManager().findFragmentByTag(fullScreenChartFragmentTag) == null) {
            PortfolioPositionFullScreenChartFragment.newInstance(selectedSymbolIndex).show(getFragmentManager(), fullScreenChartFragmentTag);
        }
    }

    private void removeFullScreenChartFragment() {
        Fragment fragment = getFragmentManager().findFragmentByTag(fullScreenChartFragmentTag);
        if (fragment != null) {
            getFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
