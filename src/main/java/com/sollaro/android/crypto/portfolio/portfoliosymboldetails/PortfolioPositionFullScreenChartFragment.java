/*
 * Shows one portfolio position's price chart full screen inside a dialog. onCreate takes the
 * position index from the arguments, looks up its symbol in the shared DataConfiguration's
 * selected portfolio page and builds the comparison list. onCreateView then inflates the layout,
 * wires the buttons and initialises the chart through layoutLandscape, so onCreate must run first.
 * Next and previous taps step through symbolsList, notify the host DetailsActivity and
 * re-initialise the chart with the same fetcher. Push bundles update the shown symbol's quote and
 * redraw only the header text.
 */
package com.sollaro.android.crypto.portfolio.portfoliosymboldetails;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollaro.android.charting.interactivelandscapechart.InteractiveChartingLayout;
import com.sollaro.android.charting.interfaces.IToolbarVisibilityObeserver;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.ChartDataFetcher;
import com.sollaro.android.crypto.datafetching.SymbolChartDataFetcher;
import com.sollaro.android.crypto.details.ChartStyleManager;
import com.sollaro.android.crypto.details.DetailsActivity;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.model.portfoliomodel.Position;
import com.sollaro.android.crypto.push.IPushMessageHandler;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.util.ArrayList;
import java.util.Locale;

public class PortfolioPositionFullScreenChartFragment extends DialogFragment
        implements IToolbarVisibilityObeserver, IPushMessageHandler {

    /**
     * Bundle key under which newInstance stores the position index and onCreate reads it back.
     */
    private static String SELECTED_SYMBOL_KEY = "SELECTED_SYMBOL_KEY";

    private ImageView landscapeChartLayoutNextSymbolButton, landscapeChartLayoutPreviousSymbolButton;
    private ChartDataFetcher chartingDataFetcher;
    private Symbol selectedSymbol;
    private ArrayList<Symbol> symbolsList;
    private InteractiveChartingLayout chartingLayout;
    private String[] comparisonsListArray;
    private TextView landscapeChartLayoutSymbolName, landscapeChartLayoutSymbolLast;
    private View ohlcLayout;
    private TextView ohlcFirstRow, ohlcSecondRow;
    /**
     * Index into symbolsList. Starting at -1 means the first next or previous tap lands on index
     * 0, because min(size-1, 0) and max(-2, 0) both give 0.
     */
    private int currentSymbolIndex = -1;
    private ImageView shareChartButton;
    private int currentApiVersion;
    private int selectedSymbolIndex;

    /**
     * The index travels in the fragment arguments, so onCreate can read it again whenever the
     * framework re-creates the fragment.
     */
    public static PortfolioPositionFullScreenChartFragment newInstance(int selectedSymbolIndex) {
        PortfolioPositionFullScreenChartFragment fragment = new PortfolioPositionFullScreenChartFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(SELECTED_SYMBOL_KEY, selectedSymbolIndex);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A missing key gives -1, and missing arguments leave the field at its default of 0.
            // The lookup below uses the index unchecked, so it must name an existing entry in the
            // selected page's position list.
            selectedSymbolIndex = args.getInt(SELECTED_SYMBOL_KEY, -1);
        }
        // Reads shared singleton state, so the selected portfolio page must already be set before
        // this fragment is created.
        selectedSymbol = ((Position) DataConfiguration.getInstance().selectedPortfolioPage.getPositionArrayList().get(selectedSymbolIndex)).getSymbol();
        // Style 0 is STYLE_NORMAL, and the full-screen theme set here is what getTheme() returns
        // in onCreateDialog.
        setStyle(0, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        symbolsList = new ArrayList<>();
        // The comparisons must exist before onCreateView runs, because layoutLandscape passes them
        // to the chart.
        comparisonsListArray = buildDefaultChartComparisonsArray();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are found before the listeners are attached and the chart is laid out, because
        // both of those steps read the fields that findViewsLandscape fills.
        View view = inflater.inflate(R.layout.details_landscape_full_screen_chart, null, false);
        findViewsLandscape(view);
        createLandscapeListeners();
        layoutLandscape();
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The empty onBackPressed keeps the back key from dismissing this dialog.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
            }
        };
    }

    private void findViewsLandscape(View view) {
        chartingLayout = view.findViewById(R.id.tt_chartingLayout);
        landscapeChartLayoutSymbolName = view.findViewById(R.id.textViewSymbolName);
        landscapeChartLayoutSymbolLast = view.findViewById(R.id.textViewSymbolLast);
        landscapeChartLayoutNextSymbolButton = view.findViewById(R.id.imageButtonDown);
        landscapeChartLayoutPreviousSymbolButton = view.findViewById(R.id.imageButtonUp);
        shareChartButton = view.findViewById(R.id.imageButtonShare);
        ohlcLayout = view.findViewById(R.id.landscape_layout_data_view);
        ohlcFirstRow = view.findViewById(R.id.landscape_layout_first_row);
        ohlcSecondRow = view.findViewById(R.id.landscape_layout_second_row);
    }

    private void createLandscapeListeners() {
        landscapeChartLayoutNextSymbolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list ends the tap early, which also keeps size()-1 from producing an
                // index of -1.
                if (symbolsList.isEmpty()) return;
                // clamp to the last symbol in the list
                int correctSymbolIndex = Math.min(symbolsList.size() - 1, currentSymbolIndex + 1);
                // With 3 symbols and index 2, min(2, 3) keeps the index at 2, so tapping next on
                // the last symbol redraws the same chart.
                Symbol selectedSymbol = symbolsList.get(correctSymbolIndex);
                if (selectedSymbol != null) {
                    // The qualified assignment is needed because the local selectedSymbol shadows
                    // the field.
                    PortfolioPositionFullScreenChartFragment.this.selectedSymbol = selectedSymbol;
                    currentSymbolIndex = correctSymbolIndex;
                    checkIfItIsTheFirstOrTheLastSymbol();
                    showAnotherLandscapeChart();
                }
            }
        });
        landscapeChartLayoutPreviousSymbolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (symbolsList.isEmpty()) return;
                // clamp to the first symbol in the list
                int correctSymbolIndex = Math.max(currentSymbolIndex - 1, 0);
                Symbol selectedSymbol = symbolsList.get(correctSymbolIndex);
                if (selectedSymbol != null) {
                    PortfolioPositionFullScreenChartFragment.this.selectedSymbol = selectedSymbol;
                    currentSymbolIndex = correctSymbolIndex;
                    checkIfItIsTheFirstOrTheLastSymbol();
                    showAnotherLandscapeChart();
                }
            }
        });
        shareChartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chartingLayout.shareChart();
            }
        });
    }

    private void layoutLandscape() {
        try {
            // The fetcher is built once, for the first symbol. showAnotherLandscapeChart reuses it
            // and passes only the new symbol's id and name to initialize.
            chartingDataFetcher = new SymbolChartDataFetcher(getActivity().getApplicationContext(), selectedSymbol);
            // The chart starts as a candle chart over the range from
            // Util.calculate12HoursDateRange, with the comparison list, and this fragment as the
            // toolbar observer.
            chartingLayout.initialize(chartingDataFetcher, selectedSymbol.id, selectedSymbol.getName(),
                    Util.calculate12HoursDateRange(), "candle", new ChartStyleManager(getActivity()), false, comparisonsListArray, Locale.US, getActivity(), this);
            // The OHLC views are handed to the chart so it can fill them with the candle values
            // itself.
            chartingLayout.setOHLCDataTextViews(ohlcLayout, ohlcFirstRow, ohlcSecondRow);
            showLandscapeSymbolNameAndLast();
            checkIfItIsTheFirstOrTheLastSymbol();
        } catch (Exception e) {
            TTLog.e("Exception", this.getClass().getName() + " layoutLandscape " + e.toString());
        }
    }

    private void showLandscapeSymbolNameAndLast() {
        // Skips the update if the inflated layout lacks either text view.
        if (landscapeChartLayoutSymbolName != null && landscapeChartLayoutSymbolLast != null) {
            // The header is built from the R.string.last label, a colon, the last price, the
            // R.string.at label, then the quote date and time, all separated by spaces.
            String last = getString(R.string.last) + ": " + selectedSymbol.quote.getLast() + " " +
                    getString(R.string.at) + " " + selectedSymbol.quote.getDate() + " " + selectedSymbol.quote.getTime();
            landscapeChartLayoutSymbolLast.setText(last);
            // The name is followed by the exchange name in parentheses.
            landscapeChartLayoutSymbolName.setText(selectedSymbol.getName() + " (" + selectedSymbol.stockExchangeName + ")");
        }
    }

    private void showAnotherLandscapeChart() {
        ((DetailsActivity) getActivity()).symbolChanged();
        showLandscapeSymbolNameAndLast();
        chartingLayout.initialize(chartingDataFetcher, selectedSymbol.id, selectedSymbol.getName(),
                Util.calculate12HoursDateRange(), "candle", new ChartStyleManager(getActivity()), false, comparisonsListArray, Locale.US, getActivity(), this);
    }

    //==========================================================================================
    // IToolbarVisibilityObeserver
    //==========================================================================================

    @Override
    public void toolbarVisibilityChanged(boolean toolbarVisible) {
    }

    /**
     * Thirteen entries, each a display label, then a comma, then an id that carries the same
     * "tts-" prefix that handleBundlePushMessage adds to pushed ids.
     */
    private String[] buildDefaultChartComparisonsArray() {
        String[] comparisons = new String[13];
        comparisons[0] = "Bitcoin,tts-75667213";
        comparisons[1] = "Ethereum,tts-122745639";
        comparisons[2] = "XRP,tts-122745652";
        comparisons[3] = "Litecoin,tts-122745644";
        comparisons[4] = "DJI Index,tts-76593263";
        comparisons[5] = "SP 500,tts-76593503";
        comparisons[6] = "DAX,tts-76593168";
        comparisons[7] = "FTSE 100,tts-76593427";
        comparisons[8] = "Nikkei 225,tts-76593405";
        comparisons[9] = "Gold,tts-78738373";
        comparisons[10] = "EUR/USD,tts-949843";
        comparisons[11] = "GBP/USD,tts-949850";
        comparisons[12] = "JPY/USD,tts-117238229";
        return comparisons;
    }

    /** IPushMessageHandler implementation */
    @Override
    public void handleBundlePushMessage(Bundle bundle) {
        try {
            // Pushed ids arrive without the prefix, and adding "tts-" makes them comparable with
            // selectedSymbol.id: "42" becomes "tts-42".
            String symbolId = bundle.getString("symbolId") != null ? "tts-" + bundle.getString("symbolId") : null;
            // Messages for another symbol are dropped. A message with no symbolId is applied to
            // the shown symbol.
            if ((symbolId != null) && (!symbolId.equals(selectedSymbol.id))) return;
            String last = bundle.getString("last");
            // Only the fields present in the bundle overwrite the quote, so a partial update keeps
            // the older values.
            if (last != null) selectedSymbol.quote.setLast(last);
            String dateTime = bundle.getString("dateTime");
            if (dateTime != null) selectedSymbol.quote.setDateTimeFromPush(dateTime);
            // Only the header text is redrawn here; the chart is not re-initialised.
            showLandscapeSymbolNameAndLast();
        } catch (Exception e) {
            // Errors are logged and not rethrown, so a malformed bundle does not reach the caller.
            TTLog.e("Exception", this.getClass().getName() + " handleBundlePushMessage " + e.toString());
        }
    }

    private void checkIfItIsTheFirstOrTheLastSymbol() {
    }
}
