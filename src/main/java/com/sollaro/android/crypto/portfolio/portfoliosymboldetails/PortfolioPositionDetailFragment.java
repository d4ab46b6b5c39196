/*
 * Shows the detail screen for one position of the selected portfolio page and lets the user open
 * buy, sell and full-details screens from it. The position index comes from the fragment arguments
 * and is used to read the page and position from the shared DataConfiguration instance.
 * onCreateView fills the header, cost, share and market-value rows, and adds currency-conversion
 * rows only when the position currency differs from the portfolio currency. The buy button first
 * fetches symbol details, and detailsSymbolResult opens the buy screen on a "0" result. The chart
 * starts on a three-month range; the range labels swap its range and data provider and redraw it,
 * and tapping the chart cycles its style.
 */
package com.sollaro.android.crypto.portfolio.portfoliosymboldetails;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.sollaro.android.charting.ChartingView;
import com.sollaro.android.charting.SimpleFinanceChartingView;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTActivity;
import com.sollaro.android.crypto.TTFragment;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.SymbolChartDataFetcher;
import com.sollaro.android.crypto.datafetching.SymbolDetailsFetcher;
import com.sollaro.android.crypto.details.ChartStyleManager;
import com.sollaro.android.crypto.details.DetailsActivity;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.model.portfoliomodel.PortfolioPage;
import com.sollaro.android.crypto.model.portfoliomodel.Position;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.util.Formatters;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PortfolioPositionDetailFragment extends TTFragment implements SymbolDetailsFetcher.ISymbolDetailsConsumer {
    /**
     * Used both as the fragment argument key and as the intent extra key for the buy and sell
     * activities, so all three read the index under the same name.
     */
    private static String SELECTED_SYMBOL_KEY = "SELECTED_SYMBOL_KEY";
    /**
     * Index into the position list of DataConfiguration's selected portfolio page; stays -1 when
     * the arguments lack the key.
     */
    private int selectedSymbolIndex;

    private Position position;
    private PortfolioPage portfolioPage;
    private Symbol selectedSymbol;

    private SimpleFinanceChartingView chart;

    private OrientationEventListener orientationEventListener;


    private ChartStyleManager chartStyleManager;

    /**
     * Label text for the chosen range, kept beside currentDateRange, which is the value actually
     * passed to the chart as "date_range".
     */
    private String displayCurrentDateRange = "3m";
    private String currentDateRange = "3m";
    private TextView twelveHours;
    private TextView oneDay;
    private TextView oneWeek;
    private TextView threeMonths;
    private TextView ytd;
    private TextView oneYear;
    private TextView allYears;

    /**
     * Stores the index in the arguments bundle rather than a field, because Android keeps
     * arguments when it recreates the fragment.
     */
    public static PortfolioPositionDetailFragment newInstance(int selectedSymbolIndex) {
        PortfolioPositionDetailFragment detailFragment = new PortfolioPositionDetailFragment();
        Bundle args = new Bundle();
        args.putInt(SELECTED_SYMBOL_KEY,selectedSymbolIndex);
        detailFragment.setArguments(args);
        return detailFragment;
    }

    /**
     * Android needs a public no-argument constructor to recreate the fragment; newInstance is the
     * way to supply the index.
     */
    public PortfolioPositionDetailFragment() {
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Created once here so buildChart can reuse it; buildChart makes one from the activity if
        // this has not run.
        chartStyleManager = new ChartStyleManager(context);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView =  inflater.inflate(R.layout.portfolio_position_detail_fragment, container, false);
        Bundle bundle= this.getArguments();
            if(bundle!=null){
                // Falls back to -1 when the bundle has no index.
                selectedSymbolIndex = bundle.getInt(SELECTED_SYMBOL_KEY, -1);
            }
            // Precondition: DataConfiguration's selectedPortfolioPage must already be set, and the
            // index must fall within its position list, before this fragment's view is created.
            portfolioPage = DataConfiguration.getInstance().selectedPortfolioPage;
            position = (Position) DataConfiguration.getInstance().selectedPortfolioPage.getPositionArrayList().get(selectedSymbolIndex);
            selectedSymbol = position.getSymbol();


        RelativeLayout headerValue = mainView.findViewById(R.id.headerValue);
        headerValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full details screen for this symbol when the header is tapped.
                showDetails(selectedSymbol.id);
            }
        });

        ImageView coinIcon = mainView.findViewById(R.id.coinIcon);
        String iconName = Util.drawableCoinIconNameCorrection(selectedSymbol.getName());
        // Resolves the coin icon by resource name; getIdentifier returns 0 when no such drawable
        // exists, so the check below keeps whatever image the layout already has.
        int resId = getActivity().getResources().getIdentifier(Util.getStringResourceByName(iconName, getActivity()), "drawable", AppConstants.packageName);
        if (resId > 0) {
            coinIcon.setImageResource(resId);
        }
        TextView coinName = mainView.findViewById(R.id.coinName);
        coinName.setText(selectedSymbol.getName());

        TextView marketName = mainView.findViewById(R.id.marketName);
        marketName.setText(selectedSymbol.stockExchangeName);

        TextView lastValue = mainView.findViewById(R.id.lastValue);
        lastValue.setText(Formatters.parseAndFormatNumber(position.getActualQuoteString(), 2));

        TextView changePercent = mainView.findViewById(R.id.changePercent);
        changePercent.setText(Formatters.parseAndFormatNumber(position.getPercPrevDayDiffString(), 2));
        // Green for a positive previous-day change, red for negative, white for exactly zero.
        if(position.getPercPrevDayDiff() > 0.0){
            changePercent.setTextColor(ContextCompat.getColor(context, R.color.text_change_green));
        } else if(position.getPercPrevDayDiff() < 0.0){
            changePercent.setTextColor(ContextCompat.getColor(context, R.color.text_change_red));
        }
        else{
            changePercent.setTextColor(Color.WHITE);
        }

        Date convertedDate = null;
        convertedDate = portfolioPage.getDateCreated();

        // Full month name, two-digit day and four-digit year, formatted in the device's default
        // locale since no Locale is passed.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
        String str = sdf.format(convertedDate);
        TextView dateValue = mainView.findViewById(R.id.dateValue);
        dateValue.setText(str);

        TextView costValue = mainView.findViewById(R.id.costValue);
        costValue.setText("$ " + Formatters.parseAndFormatNumber(portfolioPage.getTotalBalanceString(),2));
        // This colors costValue by the sign of the portfolio total balance.
        if (portfolioPage.getTotalBalance() > 0.0) {
            costValue.setTextColor(ContextCompat.getColor(context, R.color.text_change_green));
        } else if (portfolioPage.getTotalBalance() < 0.0) {
            costValue.setTextColor(ContextCompat.getColor(context, R.color.text_change_red));
        } else
            costValue.setTextColor(Color.WHITE);

        TextView sharesNumber = mainView.findViewById(R.id.sharesNumber);
        // Shares show eight decimals while prices show two, so fractional coin amounts are not
        // rounded away; the trailing " @ " joins this to the buy price shown next to it.
        sharesNumber.setText(Formatters.parseAndFormatNumber(position.getSharesString(),8) + " @ ");

        TextView buyQuoteInPfCurrency = mainView.findViewById(R.id.buyQuoteInPfCurrency);
        buyQuoteInPfCurrency.setText(Formatters.parseAndFormatNumber(position.getBuyQuoteInPfCurrencyString(),2));

        TextView currentMarketPortfolioCurrencyLabel = mainView.findViewById(R.id.currentMarketPortfolioCurrencyLabel);
        TextView currentMarketPositionLabel = mainView.findViewById(R.id.currentMarketPositionLabel);
        TextView eurUsdLabel = mainView.findViewById(R.id.eurUsdLabel);
        TextView currencyGainsLossabel = mainView.findViewById(R.id.currencyGainsLossabel);

        TextView currentMarketPortfolioCurrencyValue = mainView.findViewById(R.id.currentMarketPortfolioCurrencyValue);
        TextView currentMarketPositionValue = mainView.findViewById(R.id.currentMarketPositionValue);
        TextView profitLosslValue = mainView.findViewById(R.id.profitLosslValue);
        TextView eurUsdLabelValue = mainView.findViewById(R.id.eurUsdLabelValue);
        TextView currencyGainsLossValue = mainView.findViewById(R.id.currencyGainsLossValue);

        // Case-insensitive match of portfolio and position currency decides the layout: a match
        // shows only the portfolio-currency value and profit or loss, otherwise the extra
        // conversion rows are made visible and filled.
        if(portfolioPage.getCurrency().equalsIgnoreCase(position.getCurrency())){
            currentMarketPortfolioCurrencyLabel.setText(getString(R.string.current_market_value) + "(" + portfolioPage.getCurrency() + "):");
            currentMarketPortfolioCurrencyValue.setText(getCurrencySymbol(portfolioPage.getCurrency()) + " " + Formatters.parseAndFormatNumber(position.getValueInPfCurrencyString(),2));

            // Profit or loss in portfolio currency is the per-share buy difference times shares,
            // e.g. 2.5 × 10 = 25, shown in green.
            double amount =  (position.getBuyDiffInPfCurrency() * position.getShares());
            profitLosslValue.setText(Formatters.parseAndFormatNumber(String.valueOf(amount),2));
            if(amount > 0.0){
                profitLosslValue.setTextColor(ContextCompat.getColor(context, R.color.text_change_green));
            } else if(amount < 0.0){
                profitLosslValue.setTextColor(ContextCompat.getColor(context, R.color.text_change_red));
            }
            else{
                profitLosslValue.setTextColor(Color.WHITE);
            }
        }
        else{
            currentMarketPositionLabel.setVisibility(View.VISIBLE);
            currentMarketPositionLabel.setText(getString(R.string.current_market_value) + "(" + position.getCurrency() + "):");

            eurUsdLabel.setVisibility(View.VISIBLE);
            eurUsdLabelValue.setVisibility(View.VISIBLE);

            currencyGainsLossabel.setVisibility(View.VISIBLE);
            currencyGainsLossValue.setVisibility(View.VISIBLE);

            currentMarketPositionValue.setVisibility(View.VISIBLE);
            eurUsdLabelValue.setVisibility(View.VISIBLE);
            currencyGainsLossValue.setVisibility(View.VISIBLE);

            currentMarketPortfolioCurrencyLabel.setText(getString(R.string.current_market_value) + "(" + portfolioPage.getCurrency() + "):");
            currentMarketPortfolioCurrencyValue.setText(getCurrencySymbol(portfolioPage.getCurrency()) + " " + Formatters.parseAndFormatNumber(position.getValueInPfCurrencyString(),2));

            // Current value in portfolio currency minus the purchase cost converted at the stored
            // currency quote, e.g. value 1200, buy quote 100, 10 shares, quote 1.25: 1200 − 1000 /
            // 1.25 = 1200 − 800 = 400.
            double currentMarketValue = (position.getValueInPfCurrency()-((position.getBuyQuote()*position.getShares()) / position.getCurrencyQuote()));
            currentMarketPositionValue.setText(getCurrencySymbol(position.getCurrency()) + " " + Formatters.parseAndFormatNumber(String.valueOf(currentMarketValue),2));

            // Shown as "portfolio/position" currency codes, e.g. "EUR/USD" for a EUR portfolio
            // holding a USD position.
            eurUsdLabel.setText(portfolioPage.getCurrency() + "/" + position.getCurrency());

            // Today's rate is derived from the position's value in its own currency over its value
            // in portfolio currency, e.g. 1320 / 1200 = 1.1; the label then shows the stored quote
            // and this rate side by side.
            double conversionRate = (position.getValue() / position.getValueInPfCurrency());
            eurUsdLabelValue.setText(String.valueOf(position.getCurrencyQuote())+ " - " + conversionRate);
            // Percentage gap between the stored quote and today's rate, e.g. 1.25 / 1.1 × 100 −
            // 100 ≈ 13.64.
            double conversionRatePercentage =  (position.getCurrencyQuote() / (position.getValue() / position.getValueInPfCurrency())) * 100 - 100;

            // The purchase cost is converted twice, at the stored quote and at today's rate; with
            // cost 1000: 1000 / 1.25 = 800 and 1000 / 1.1 ≈ 909.09, so the currency gain is about
            // 109.09.
            double currentMarkethistoricalValue = ( (position.getBuyQuote()*position.getShares()) / position.getCurrencyQuote());
            double currentMarketActualValue = (position.getBuyQuote()*position.getShares()) / conversionRate;

            double currentMarketValueInUsd = currentMarketActualValue - currentMarkethistoricalValue;

            // The row reads "(percentage%) amount", e.g. "(13.64%) 109.09", both to two decimals.
            currencyGainsLossValue.setText("("+  Formatters.parseAndFormatNumber(String.valueOf(conversionRatePercentage),2) + "%) " + Formatters.parseAndFormatNumber(String.valueOf(currentMarketValueInUsd),2));
            if(currentMarketValueInUsd > 0.0){
                currencyGainsLossValue.setTextColor(ContextCompat.getColor(context, R.color.text_change_green));
            } else if(currentMarketValueInUsd < 0.0){
                currencyGainsLossValue.setTextColor(ContextCompat.getColor(context, R.color.text_change_red));
            }
            else{
                currencyGainsLossValue.setTextColor(Color.WHITE);
            }


            double amount =  (position.getBuyDiffInPfCurrency() * position.getShares());
            profitLosslValue.setText(Formatters.parseAndFormatNumber(String.valueOf(amount),2));
            // These assignments run after the ones above, so the colour that stays on
            // currencyGainsLossValue follows the sign of conversionRatePercentage, not of
            // currentMarketValueInUsd.
            if(conversionRatePercentage > 0.0){
                currencyGainsLossValue.setTextColor(ContextCompat.getColor(context, R.color.text_change_green));
            } else if(conversionRatePercentage < 0.0){
                currencyGainsLossValue.setTextColor(ContextCompat.getColor(context, R.color.text_change_red));
            }
            else{
                currencyGainsLossValue.setTextColor(Color.WHITE);
            }
        }

        TextView buyPosition = mainView.findViewById(R.id.buyPosition);
        buyPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SymbolDetailsFetcher symbolDetailsFetcher = new SymbolDetailsFetcher();

                // Fetches details for this symbol against the shared buyPositionSymbols list; the
                // result comes back through detailsSymbolResult on this fragment.
                symbolDetailsFetcher.fetchSymbolsDetailsData(PortfolioPositionDetailFragment.this, getActivity(), DataConfiguration.getInstance().buyPositionSymbols, selectedSymbol.id, false);
            }
        });

        TextView sellPosition = mainView.findViewById(R.id.sellPosition);
        sellPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PortfolioSellPositionActivity.class);
                // The sell screen receives only the index, so it must read the same selected
                // portfolio page from DataConfiguration.
                intent.putExtra(SELECTED_SYMBOL_KEY, selectedSymbolIndex);
                startActivity(intent);
            }
        });


        chart = mainView.findViewById(R.id.chart);

        twelveHours = mainView.findViewById(R.id.twelveHours);
        twelveHours.setOnClickListener(dateRangeListener);


        oneDay = mainView.findViewById(R.id.oneDay);
        oneDay.setOnClickListener(dateRangeListener);

        oneWeek = mainView.findViewById(R.id.oneWeek);
        oneWeek.setOnClickListener(dateRangeListener);

        // The layout id is spelled threeMonts and must stay matched to the layout file.
        threeMonths = mainView.findViewById(R.id.threeMonts);
        threeMonths.setOnClickListener(dateRangeListener);

        ytd = mainView.findViewById(R.id.ytd);
        ytd.setOnClickListener(dateRangeListener);

        oneYear = mainView.findViewById(R.id.oneYear);
        oneYear.setOnClickListener(dateRangeListener);

        allYears = mainView.findViewById(R.id.allYears);
        allYears.setOnClickListener(dateRangeListener);

        // The chart is configured once here with loadingData false, so it is not invalidated at
        // this point.
        buildChart(false);

        // Grays every range label, then marks three months as selected to match the "3m" range
        // buildChart sets.
        setAllViewsGray();
        threeMonths.setTextColor(ContextCompat.getColor(getActivity(), R.color.chart_date_range_selected));
        return mainView;
    }

    @Override
    public void detailsSymbolResult(String result) {
        // Only a result of "0", compared ignoring case, opens the buy screen; any other result is
        // dropped with no message.
        if (result.equalsIgnoreCase("0")) {
            Intent intent = new Intent(getActivity(), PortfoliBuyPositionActivity.class);
            intent.putExtra(SELECTED_SYMBOL_KEY, selectedSymbolIndex);
            startActivity(intent);
        }
    }

    public void showDetails(String ID) {
        // commit writes synchronously, so the symbol id is stored before DetailsActivity starts
        // and reads it.
        SharedPreferences sp = getActivity().getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("CURRENT_DETAILS_SYMBOL_ID", ID);
        editor.commit();
        Intent i = new Intent(getActivity(), DetailsActivity.class);
        startActivity(i);
    }

    /**
     * Maps "USD" to "$" and "EUR" to the euro sign; any other code is returned as is, e.g. "GBP"
     * stays "GBP". A null currency throws, as a switch on a null String does.
     */
    private String getCurrencySymbol(String currency) {
        switch (currency){
            case "USD":
                return "$";
            case "EUR":
                return "\u20AC";
            default:
                return currency;
        }
    }

    /**
     * Sets every chart option from the selected symbol and style manager; loadingData true also
     * forces a redraw. Any exception stops the remaining options and is dropped without logging,
     * unlike the chart click listener.
     */
    private void buildChart(boolean loadingData) {
        double ratio;
        try {
            if (chartStyleManager == null) {
                chartStyleManager = new ChartStyleManager(getActivity());
            }

            // The data provider is bound to one symbol; dateRangeListener replaces it with a new
            // one on each range change.
            chart.setOption("data_provider", new SymbolChartDataFetcher(getActivity(), selectedSymbol));
            chart.setOption("chart_style", chartStyleManager.getSavedChartStyle());
            chart.setOption("chart_tool", ChartingView.TOUCH_TOOL);

            if (TTActivity.isTablet) {
                ratio = 4.800000190734863;
            } else {
                ratio = 1.8339999914169312;
            }

            double windowWidth = chart.getMeasuredWidth();

            chart.setOption("CHART_WIDTH", (int) windowWidth);
            // Height is width divided by the ratio, e.g. a width of 1080 on a phone gives 1080 /
            // 1.834 ≈ 588.9, cast to 588.
            chart.setOption("CHART_HEIGHT", (int) (windowWidth / ratio));
            chart.setOption("CHART_RATIO", ratio);


            chart.setOption("symbol", selectedSymbol.id);
            chart.setOption("symbol_name", selectedSymbol.getName());
            // A throwaway TextView supplies the default text size in pixels for the chart labels.
            TextView txt = new TextView(getActivity());
            chart.setOption("font_size", txt.getTextSize());
            chart.setOption("LABELS_COLOR", "#818181");

            // Starts on "3m", the same as currentDateRange and the label highlighted in
            // onCreateView.
            chart.setOption("date_range", "3m");
            chart.setOption("back_color", "#1b1b1b");
            chart.setOption("MOUNTAIN_TOP_COLOR", "#e07f00");
            chart.setOption("MOUNTAIN_BOTTOM_COLOR", "#501b1b1b");
            chart.setOption("chart_style_manager", chartStyleManager);
            // The fragment itself is passed as the progress holder and the data user.
            chart.setOption("progress_bar_holder", this);
            chart.setOption("data_user", this);

            // Tapping the chart cycles its style via chartCycleOnClickListener.
            chart.setOnClickListener(chartCycleOnClickListener);
            if (loadingData) {
                chart.invalidate();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Set only on the chart view, which is why the cast to SimpleFinanceChartingView holds; a
     * failed cycle is logged instead of thrown.
     */
    private final View.OnClickListener chartCycleOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                ((SimpleFinanceChartingView) view).cycleChartStyle();
            } catch (Exception ex) {
                TTLog.e("Exception", "DetailsChartContainer  " + "chartCycleOnClickListener  " + ex.toString());
            }
        }
    };

    /**
     * Shared by all seven range labels and matched by view identity, so exactly one branch runs
     * per tap. The 12-hour and one-day ranges are computed by Util, the others are fixed codes. A
     * fresh data provider and invalidate make the chart fetch and redraw for the new range.
     */
    private final View.OnClickListener dateRangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clearing every label before colouring the tapped one leaves a single label marked as
            // selected.
            setAllViewsGray();
            ((TextView) view).setTextColor(ContextCompat.getColor(getActivity(), R.color.chart_date_range_selected));

            if (view == twelveHours) {
                currentDateRange = Util.calculate12HoursDateRange();
                displayCurrentDateRange = getString(R.string.twelve_hours);
            }
            if (view == oneDay) {
                currentDateRange = Util.calculate24HoursDateRange();
                displayCurrentDateRange = getString(R.string.one_day);
            }
            if (view == oneWeek) {
                currentDateRange = "1w";
                displayCurrentDateRange = getString(R.string.one_week);
            }
            if (view == threeMonths) {
                currentDateRange = "3m";
                displayCurrentDateRange = getString(R.string.three_months);
            }
            if (view == ytd) {
                currentDateRange = "ytd";
                displayCurrentDateRange = getString(R.string.ytd);
            }
            if (view == oneYear) {
                currentDateRange = "1y";
                displayCurrentDateRange = getString(R.string.one_year);
            }
            if (view == allYears) {
                currentDateRange = "10y";
                displayCurrentDateRange = getString(R.string.all_years);
            }

            chart.setOption("date_range", currentDateRange);
            chart.setOption("data_provider", new SymbolChartDataFetcher(getActivity(), selectedSymbol));
            chart.invalidate();
        }
    };
    /**
     * Resets all seven range labels to the unselected colour; it needs the label fields set in
     * onCreateView, so it must not run before them.
     */
    private void setAllViewsGray() {

        twelveHours.setTextColor(ContextCompat.getColor(getActivity(), R.color.chart_date_range_unselected));
        oneDay.setTextColor(ContextCompat.getColor(getActivity(), R.color.chart_date_range_unselected));
        oneWeek.setTextColor(ContextCompat.getColor(getActivity(), R.color.chart_date_range_unselected));
        threeMonths.setTextColor(ContextCompat.getColor(getActivity(), R.color.chart_date_range_unselected));
        ytd.setTextColor(ContextCompat.getColor(getActivity(), R.color.chart_date_range_unselected));
        oneYear.setTextColor(ContextCompat.getColor(getActivity(), R.color.chart_date_range_unselected));
        allYears.setTextColor(ContextCompat.getColor(getActivity(), R.color.chart_date_range_unselected));

    }
}
