/*
 * Shows the selected portfolio's performance in a full-screen dialog built around an
 * InteractiveChartingLayout. onCreate sets the full-screen theme and builds the default comparison
 * list. onCreateView then inflates the layout, looks up its views, wires the share button and
 * initializes the chart, in that order, since each step uses fields the one before sets. The chart
 * takes its id and name from the page selected in DataConfiguration and receives this fragment as
 * toolbar observer, whose callback does nothing.
 */
package com.sollaro.android.crypto.portfolio.portfoliodetails;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollaro.android.charting.interactivelandscapechart.InteractiveChartingLayout;
import com.sollaro.android.charting.interfaces.IToolbarVisibilityObeserver;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.ChartDataFetcher;
import com.sollaro.android.crypto.datafetching.PortfolioPerformanceChartDataFetcher;
import com.sollaro.android.crypto.details.ChartStyleManager;
import com.sollaro.android.crypto.details.DetailsActivity;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.util.Locale;

public class PortfolioFullScreenFragment extends DialogFragment implements IToolbarVisibilityObeserver {

    private InteractiveChartingLayout chartingLayout;
    private TextView landscapeChartLayoutSymbolName;
    private TextView landscapeChartLayoutSymbolLast;
    private ImageView landscapeChartLayoutNextSymbolButton;
    private ImageView landscapeChartLayoutPreviousSymbolButton;
    private ImageView shareChartButton;
    private OrientationEventListener orientationEventListener;
    private String[] comparisonsListArray;
    private ListActivity listActivity;
    private View ohlcLayout;
    private TextView ohlcFirstRow, ohlcSecondRow;
    /**
     * Set in layoutLandscape and reused by showAnotherLandscapeChart, so that method relies on
     * layoutLandscape having run first.
     */
    private ChartDataFetcher chartingDataFetcher;

    public static PortfolioFullScreenFragment newInstance() {
        return new PortfolioFullScreenFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen black theme with no title bar, applied in onCreate so it is in place before
        // the dialog is created.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        comparisonsListArray = buildDefaultChartComparisonsArray();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters are not resolved against a
        // container.
        View landscapeChartLayout = inflater.inflate(R.layout.details_landscape_full_screen_chart, null, false);
        findViewsLandscape(landscapeChartLayout);
        createLandscapeListeners();
        layoutLandscape();
        return landscapeChartLayout;
    }

    private void findViewsLandscape(View view) {
        chartingLayout = (InteractiveChartingLayout) view.findViewById(R.id.tt_chartingLayout);
        landscapeChartLayoutSymbolName = (TextView) view.findViewById(R.id.textViewSymbolName);
        landscapeChartLayoutSymbolLast = (TextView) view.findViewById(R.id.textViewSymbolLast);
        landscapeChartLayoutNextSymbolButton = (ImageView) view.findViewById(R.id.imageButtonDown);
        landscapeChartLayoutPreviousSymbolButton = (ImageView) view.findViewById(R.id.imageButtonUp);
        shareChartButton = (ImageView) view.findViewById(R.id.imageButtonShare);
        ohlcLayout = view.findViewById(R.id.landscape_layout_data_view);
        ohlcFirstRow = (TextView) view.findViewById(R.id.landscape_layout_first_row);
        ohlcSecondRow = (TextView) view.findViewById(R.id.landscape_layout_second_row);
    }

    private void createLandscapeListeners() {
        shareChartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chartingLayout.shareChart();
            }
        });
    }

    private void layoutLandscape() {
        try {
            // The fetcher is built from the application context and the selected page id. If no
            // page is selected, this line throws, the catch below logs it and the toolbar texts
            // stay unset.
            chartingDataFetcher = new PortfolioPerformanceChartDataFetcher(getActivity().getApplicationContext(), DataConfiguration.getInstance().selectedPortfolioPage.getId());
            // The chart starts at a "3m" range in "candle" style with Locale.US, the false flag
            // and the comparison list passed straight through.
            chartingLayout.initialize(chartingDataFetcher,
                    DataConfiguration.getInstance().selectedPortfolioPage.getId(), DataConfiguration.getInstance().selectedPortfolioPage.getName(),
                    "3m", "candle", new ChartStyleManager(getActivity()),
                    false,
                    comparisonsListArray,
                    Locale.US,
                    getActivity(),
                    this);
            // These options are set after initialize: data stays daily, the compression choice is
            // hidden and the one-day period is disabled.
            chartingLayout.setOption("locked_period", "daily");
            chartingLayout.setOption("HIDE_DATA_COMPRESSION_CHOICE", true);
            chartingLayout.setOption("DISABLE_1_DAY_PERIOD", true);

            // Hands the OHLC container and its two rows to the chart layout.
            chartingLayout.setOHLCDataTextViews(ohlcLayout, ohlcFirstRow, ohlcSecondRow);

            //Update toolbars with new symbol name and last.
            showLandscapeSymbolNameAndLast();
        } catch (Exception e) {
            TTLog.e("Exception", this.getClass().getName() + " layoutLandscape " + e.toString());
        }
    }

    private void showLandscapeSymbolNameAndLast() {
        // Guarded so nothing is written when either toolbar view was not found in the layout.
        if (landscapeChartLayoutSymbolName != null && landscapeChartLayoutSymbolLast != null) {
            // The "last" field shows only the R.string.last text, not a value, while the name
            // field shows the portfolio name.
            String symbolLastName = getString(R.string.last);
            landscapeChartLayoutSymbolLast.setText(symbolLastName);
            landscapeChartLayoutSymbolName.setText(DataConfiguration.getInstance().selectedPortfolioPage.getName());
        }
    }

    /**
     * Requires the host to be a DetailsActivity, since the cast throws otherwise. It notifies that
     * activity, refreshes the toolbar texts and initializes the chart again, reusing the stored
     * fetcher but with a range from Util.calculate12HoursDateRange instead of "3m".
     */
    private void showAnotherLandscapeChart() {
        ((DetailsActivity) getActivity()).symbolChanged();
        showLandscapeSymbolNameAndLast();
        chartingLayout.initialize(chartingDataFetcher,
                DataConfiguration.getInstance().selectedPortfolioPage.getId(), DataConfiguration.getInstance().selectedPortfolioPage.getName(),
                Util.calculate12HoursDateRange(), "candle", new ChartStyleManager(getActivity()),
                false, comparisonsListArray, Locale.US, getActivity(), this);
    }

    /**
     * Each entry is a display name and an identifier separated by a comma; the array is passed to
     * initialize as the chart's comparison choices.
     */
    private String[] buildDefaultChartComparisonsArray() {
        String[] defaultComparisons =
                new String[]{"Bitcoin,tts-75667213",
                        "Ethereum,tts-122745639",
                        "XRP,tts-122745652",
                        "Litecoin,tts-122745644",
                        "DJI Index,tts-76593263",
                        "SP 500,tts-76593503",
                        "DAX,tts-76593168",
                        "FTSE 100,tts-76593427",
                        "Nikkei 225,tts-76593405",
                        "Gold,tts-78738373",
                        "EUR/USD,tts-949843",
                        "GBP/USD,tts-949850",
                        "JPY/USD,tts-117238229",
                };
        return defaultComparisons;
    }

    /**
     * The toolbar visibility callback is accepted but changes nothing on screen.
     */
    @Override
    public void toolbarVisibilityChanged(boolean isToolbarVisible) {
    }
}
