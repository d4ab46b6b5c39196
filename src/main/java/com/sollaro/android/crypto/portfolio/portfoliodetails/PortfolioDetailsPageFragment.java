/*
 * Shows the portfolio page selected in DataConfiguration: each money figure is formatted and
 * colored by its sign, four buttons open DWICFActivity with a type extra, and a performance chart
 * gets five date-range selectors. onCreate captures the selected page once, and onCreateView reads
 * every figure from it, so a page must be selected before the fragment is created. buildChart
 * configures the chart through string-keyed options with a PortfolioPerformanceChartDataFetcher,
 * and dateRangeListener later swaps in a new range and fetcher and redraws. The range code, the
 * highlighted label and the chart's date_range option all start at three months and change
 * together.
 */
package com.sollaro.android.crypto.portfolio.portfoliodetails;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sollaro.android.charting.SimpleFinanceChartingView;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTActivity;
import com.sollaro.android.crypto.TTFragment;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.PortfolioPerformanceChartDataFetcher;
import com.sollaro.android.crypto.details.ChartStyleManager;
import com.sollaro.android.crypto.model.portfoliomodel.PortfolioPage;
import com.sollaro.android.crypto.util.Formatters;
import com.sollaro.android.crypto.util.TTLog;

public class PortfolioDetailsPageFragment extends TTFragment {

    /**
     * Extra key under which each button passes its type string; the receiving activity has to look
     * up this same key to learn which of DEPOSIT, WITHDRAWAL, INCOME or COST was chosen.
     */
    private static final String DWIC_TYPE_KEY = "DWIC_TYPE_KEY";
    /**
     * Label for the selected range, replaced by a string resource on each range click; it starts
     * as the code "3m" rather than a resource string.
     */
    private String displayCurrentDateRange = "3m";
    /**
     * Range code sent to the chart as date_range, one of "1w", "3m", "ytd", "1y" or "10y"; the
     * default "3m" matches what buildChart sets and the label highlighted in onCreateView.
     */
    private String currentDateRange = "3m";
    /**
     * Snapshot of DataConfiguration's selected page taken in onCreate; every figure and the chart
     * symbol come from it, so it must be non-null by the time onCreateView runs.
     */
    private PortfolioPage portfolioPage;
    private SimpleFinanceChartingView chart;
    /**
     * Created in onAttach, which the fragment lifecycle runs before onCreate and onCreateView;
     * buildChart creates it again only if it is still null.
     */
    private ChartStyleManager chartStyleManager;
    private TextView portfolioValue;
    private TextView portfolioPerformancesValue;
    private TextView totalValue;
    private TextView totalPerformancesValue;
    private TextView depositedAmountValue;
    private TextView cashAccountValue;
    private TextView realizedGainsValue;
    private TextView bookGainsValue;
    private TextView otherIncomeValue;
    private TextView feesValue;
    private TextView oneWeek;
    private TextView threeMonts;
    private TextView ytd;

    /**
     * Takes no arguments, because the page to show is read from DataConfiguration in onCreate
     * rather than from fragment arguments.
     */
    public static PortfolioDetailsPageFragment newInstance() {
        return new PortfolioDetailsPageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        portfolioPage = DataConfiguration.getInstance().selectedPortfolioPage;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        chartStyleManager = new ChartStyleManager(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the framework adds the returned
        // view itself.
        final View detailsPageLayout = inflater.inflate(R.layout.porfolio_details_page_fragment, container, false);
        portfolioValue = (TextView) detailsPageLayout.findViewById(R.id.portfolioValue);
        // Figures come from the page as strings and go through Formatters before display; the sign
        // checks below use either numeric getters or a separate parse of the same string.
        portfolioValue.setText(Formatters.parseAndFormatNumber(portfolioPage.getValue(), 2));
        portfolioPerformancesValue = (TextView) detailsPageLayout.findViewById(R.id.portfolioPerformancesValue);
        // Shows the amount followed by the percentage in parentheses with a percent sign.
        portfolioPerformancesValue.setText(Formatters.parseAndFormatNumber(portfolioPage.getBookGainsLosses(), 2) + " " +
                "(" + Formatters.parseAndFormatNumber(portfolioPage.getPercBookGainsLosses(), 2) + "%)");
        // Sign rule used for every figure on this page: above zero is green, below zero is red and
        // exactly zero is white. Here the sign comes from parsing the same book-gains string that
        // is displayed, so a value such as "-12.5" parses below zero and turns red.
        if (Formatters.parseStringToDouble(portfolioPage.getBookGainsLosses()) > 0) {
            portfolioPerformancesValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_change_green));
        } else if (Formatters.parseStringToDouble(portfolioPage.getBookGainsLosses()) < 0) {
            portfolioPerformancesValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_change_red));
        } else {
            portfolioPerformancesValue.setTextColor(Color.WHITE);
        }
        totalValue = (TextView) detailsPageLayout.findViewById(R.id.totalValue);
        totalValue.setText(Formatters.parseAndFormatNumber(portfolioPage.getTotalAssets(), 2));
        totalPerformancesValue = (TextView) detailsPageLayout.findViewById(R.id.totalPerformancesValue);
        totalPerformancesValue.setText(Formatters.parseAndFormatNumber(portfolioPage.getTotalBalanceString(), 2) + " " +
                "(" + Formatters.parseAndFormatNumber(portfolioPage.getPercTotalBalanceString(), 2) + "%)");
        // The text comes from the string getters but the color from getTotalBalance, so text and
        // color are read separately from the page.
        if (portfolioPage.getTotalBalance() > 0) {
            totalPerformancesValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_change_green));
        } else if (portfolioPage.getTotalBalance() < 0) {
            totalPerformancesValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_change_red));
        } else {
            totalPerformancesValue.setTextColor(Color.WHITE);
        }
        depositedAmountValue = (TextView) detailsPageLayout.findViewById(R.id.depositedAmountValue);
        depositedAmountValue.setText(Formatters.parseAndFormatNumber(portfolioPage.getCapitalString(), 2));
        // Deposited capital follows the same sign rule, so a negative capital shows red.
        if (portfolioPage.getCapital() > 0) {
            depositedAmountValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_change_green));
        } else if (portfolioPage.getCapital() < 0) {
            depositedAmountValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_change_red));
        } else {
            depositedAmountValue.setTextColor(Color.WHITE);
        }
        cashAccountValue = (TextView) detailsPageLayout.findViewById(R.id.cashAccountValue);
        cashAccountValue.setText(Formatters.parseAndFormatNumber(portfolioPage.getCashAccountString(), 2));
        if (portfolioPage.getCashAccount() > 0) {
            cashAccountValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_change_green));
        } else if (portfolioPage.getCashAccount() < 0) {
            cashAccountValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_change_red));
        } else {
            cashAccountValue.setTextColor(Color.WHITE);
        }
        realizedGainsValue = (TextView) detailsPageLayout.findViewById(R.id.realizedGainsValue);
        realizedGainsValue.setText(Formatters.parseAndFormatNumber(portfolioPage.getRealizedGainsLossesString(), 2));
        if (portfolioPage.getRealizedGainsLosses() > 0) {
            realizedGainsValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_change_green));
        } else if (portfolioPage.getRealizedGainsLosses() < 0) {
            realizedGainsValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_change_red));
        } else {
            realizedGainsValue.setTextColor(Color.WHITE);
        }
        bookGainsValue = (TextView) detailsPageLayout.findViewById(R.id.bookGainsValue);
        // Shows the same book-gains string as the performance line above, but takes its color from
        // getBookGainsLossesDouble instead of parsing the string.
        bookGainsValue.setText(Formatters.parseAndFormatNumber(portfolioPage.getBookGainsLosses(), 2));
        if (portfolioPage.getBookGainsLossesDouble() > 0) {
            bookGainsValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_change_green));
        } else if (portfolioPage.getBookGainsLossesDouble() < 0) {
            bookGainsValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_change_red));
        } else {
            bookGainsValue.setTextColor(Color.WHITE);
        }
        otherIncomeValue = (TextView) detailsPageLayout.findViewById(R.id.otherIncomeValue);
        otherIncomeValue.setText(Formatters.parseAndFormatNumber(portfolioPage.getOtherRevenuesExpenditures(), 2));
        if (portfolioPage.getOtherRevenuesExpendituresDouble() > 0) {
            otherIncomeValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_change_green));
        } else if (portfolioPage.getOtherRevenuesExpendituresDouble() < 0) {
            otherIncomeValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_change_red));
        } else {
            otherIncomeValue.setTextColor(Color.WHITE);
        }
        feesValue = (TextView) detailsPageLayout.findViewById(R.id.feesValue);
        feesValue.setText(Formatters.parseAndFormatNumber(portfolioPage.getFeeString(), 2));
        // Fees use the same sign rule as the other figures: a positive fee shows green and a
        // negative one shows red.
        if (portfolioPage.getFee() > 0) {
            feesValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_change_green));
        } else if (portfolioPage.getFee() < 0) {
            feesValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_change_red));
        } else {
            feesValue.setTextColor(Color.WHITE);
        }
        ((TextView) detailsPageLayout.findViewById(R.id.depositButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), DWICFActivity.class);
                intent.putExtra(DWIC_TYPE_KEY, "DEPOSIT");
                startActivity(intent);
            }
        });
        ((TextView) detailsPageLayout.findViewById(R.id.withedrawalButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), DWICFActivity.class);
                intent.putExtra(DWIC_TYPE_KEY, "WITHDRAWAL");
                startActivity(intent);
            }
        });
        ((TextView) detailsPageLayout.findViewById(R.id.incomeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), DWICFActivity.class);
                intent.putExtra(DWIC_TYPE_KEY, "INCOME");
                startActivity(intent);
            }
        });
        ((TextView) detailsPageLayout.findViewById(R.id.costButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), DWICFActivity.class);
                intent.putExtra(DWIC_TYPE_KEY, "COST");
                startActivity(intent);
            }
        });

        // All five range labels share dateRangeListener, which tells them apart by comparing the
        // clicked view with these fields, so the fields must be assigned before any click.
        oneWeek = (TextView) detailsPageLayout.findViewById(R.id.oneWeek);
        oneWeek.setOnClickListener(dateRangeListener);
        threeMonts = (TextView) detailsPageLayout.findViewById(R.id.threeMonts);
        threeMonts.setOnClickListener(dateRangeListener);
        ytd = (TextView) detailsPageLayout.findViewById(R.id.ytd);
        ytd.setOnClickListener(dateRangeListener);
        oneYear = (TextView) detailsPageLayout.findViewById(R.id.oneYear);
        oneYear.setOnClickListener(dateRangeListener);
        allYears = (TextView) detailsPageLayout.findViewById(R.id.allYears);
        allYears.setOnClickListener(dateRangeListener);

        chart = (SimpleFinanceChartingView) detailsPageLayout.findViewById(R.id.chart);
        // Passing false sets every chart option without forcing a redraw.
        buildChart(false);
        // Resets every label and then highlights three months, the same range buildChart sets as
        // date_range.
        setAllViewsGray();
        threeMonts.setTextColor(ContextCompat.getColor(getActivity(), R.color.chart_date_range_selected));
        return detailsPageLayout;
    }

    /**
     * Clicking the chart cycles its drawing style. The cast fails only if this listener is
     * attached to some other view; in that case the exception is logged and the click is ignored.
     */
    private final View.OnClickListener chartCycleOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                final SimpleFinanceChartingView chartingView = (SimpleFinanceChartingView) v;
                chartingView.cycleChartStyle();
            } catch (Exception e) {
                TTLog.e("Exception", "PortfolioDetailsPageFragment  chartCycleOnClickListener  " + e.toString());
            }
        }
    };

    /**
     * Pushes every chart option: a new data fetcher for the page id, the size, colors, symbol and
     * the "3m" range. With reloadData true it also invalidates the chart so it redraws. Any
     * exception is caught and dropped, and options already set stay in place.
     */
    private void buildChart(boolean reloadData) {
        try {
            if (chartStyleManager == null)
                chartStyleManager = new ChartStyleManager(getActivity());
            PortfolioPerformanceChartDataFetcher chartingDataFetcher = new PortfolioPerformanceChartDataFetcher(getActivity(), portfolioPage.getId());
            chart.setOption("data_provider", chartingDataFetcher);
            chart.setOption("chart_style", "mountain");
            // Height is width divided by the ratio. A phone chart 1080 pixels wide gets 1080 /
            // 1.834 ≈ 588.9, cast down to 588; on a tablet, 1080 / 4.8 gives 225. The width comes
            // from the chart's last measure pass.
            double ratio = TTActivity.isTablet ? 4.8 : 1.834;
            double maxW = chart.getMeasuredWidth();
            chart.setOption("CHART_WIDTH", (int) maxW);
            chart.setOption("CHART_HEIGHT", (int) (maxW / ratio));
            chart.setOption("CHART_RATIO", ratio);
            chart.setOption("symbol", portfolioPage.getId());
            chart.setOption("symbol_name", portfolioPage.getName());
            // Font size is taken from a default TextView built on the activity, so chart labels
            // use the theme's default text size in pixels.
            chart.setOption("font_size", new TextView(getActivity()).getTextSize());
            chart.setOption("LABELS_COLOR", "#818181");
            chart.setOption("locked_period", "daily");
            chart.setOption("date_range", "3m");
            chart.setOption("back_color", "#1b1b1b");
            chart.setOption("MOUNTAIN_TOP_COLOR", "#e07f00");
            chart.setOption("MOUNTAIN_BOTTOM_COLOR", "#501b1b1b");
            chart.setOption("RELATIVE_SCALE", "true");
            // The fragment itself is handed to the chart as both the progress-bar holder and the
            // data user.
            chart.setOption("progress_bar_holder", this);
            chart.setOption("data_user", this);
            chart.setOnClickListener(chartCycleOnClickListener);
            if (reloadData)
                chart.invalidate();
        } catch (Exception e) {
        }
    }

    private TextView allYears;
    private TextView oneYear;

    /**
     * Sets all five range labels to the unselected color; callers then color one label as
     * selected, so only one label stays highlighted.
     */
    private void setAllViewsGray() {
        oneWeek.setTextColor(ContextCompat.getColor(getActivity(), R.color.chart_date_range_unselected));
        threeMonts.setTextColor(ContextCompat.getColor(getActivity(), R.color.chart_date_range_unselected));
        ytd.setTextColor(ContextCompat.getColor(getActivity(), R.color.chart_date_range_unselected));
        oneYear.setTextColor(ContextCompat.getColor(getActivity(), R.color.chart_date_range_unselected));
        allYears.setTextColor(ContextCompat.getColor(getActivity(), R.color.chart_date_range_unselected));
    }

    /**
     * Handles a range label click. It recolors the labels, maps the clicked view to a range code
     * and display label, then gives the chart that range and a fresh fetcher and redraws. For
     * example, tapping ytd sets "ytd" and the ytd string, and date_range becomes "ytd". A view
     * matching none of the five keeps the previous range.
     */
    private final View.OnClickListener dateRangeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            setAllViewsGray();
            // The cast holds because this listener is given only to the five TextView range
            // labels.
            TextView viewClicked = (TextView) v;
            viewClicked.setTextColor(ContextCompat.getColor(getActivity(), R.color.chart_date_range_selected));
            if (v == oneWeek) {
                currentDateRange = "1w";
                displayCurrentDateRange = getString(R.string.one_week);
            }
            if (v == threeMonts) {
                currentDateRange = "3m";
                displayCurrentDateRange = getString(R.string.three_months);
            }
            if (v == ytd) {
                currentDateRange = "ytd";
                displayCurrentDateRange = getString(R.string.ytd);
            }
            if (v == oneYear) {
                currentDateRange = "1y";
                displayCurrentDateRange = getString(R.string.one_year);
            }
            if (v == allYears) {
                currentDateRange = "10y";
                displayCurrentDateRange = getString(R.string.all_years);
            }

            // A new fetcher is created on every range change instead of reusing the one from
            // buildChart, and invalidate redraws the chart with the new range.
            chart.setOption("date_range", currentDateRange);
            chart.setOption("data_provider", new PortfolioPerformanceChartDataFetcher(getActivity(), portfolioPage.getId()));
            chart.invalidate();
        }
    };
}
