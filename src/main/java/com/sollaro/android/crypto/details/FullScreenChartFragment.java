/*
 * Shows the current details symbol as an interactive chart in a full-screen dialog and keeps its
 * header of name, last price and time up to date from push messages. onCreate resolves the symbol
 * from the id stored under CURRENT_DETAILS_SYMBOL_ID and prepares the comparison entries.
 * onCreateView then finds the views, wires the buttons and initialises the chart. DetailsActivity
 * registers this fragment in its push listener vector. The next and previous buttons move through
 * symbolsList and ask the activity to refresh through symbolChanged.
 */
package com.sollaro.android.crypto.details;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.model.SymbolsArrayUtil;
import com.sollaro.android.crypto.push.IPushMessageHandler;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

import java.util.ArrayList;
import java.util.Locale;

public class FullScreenChartFragment extends DialogFragment implements IToolbarVisibilityObeserver, IPushMessageHandler {

    private InteractiveChartingLayout chartingLayout;
    private Symbol mainSymbol;
    private TextView landscapeChartLayoutSymbolLast;
    private TextView landscapeChartLayoutSymbolName;
    private ImageView landscapeChartLayoutNextSymbolButton;
    private ImageView landscapeChartLayoutPreviousSymbolButton;
    private ImageView shareChartButton;
    private View ohlcLayout;
    private TextView ohlcFirstRow;
    private TextView ohlcSecondRow;
    private ChartDataFetcher chartingDataFetcher;
    private String[] comparisonsListArray;
    /**
     * Position of mainSymbol in symbolsList; it is set in onCreate and moved by the next and
     * previous buttons.
     */
    private int currentSymbolIndex = -1;
    private ArrayList<Symbol> symbolsList;

    //----------------------------------------------------------------------------------------------

    public static FullScreenChartFragment newInstance() {
        FullScreenChartFragment fragment = new FullScreenChartFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = getActivity().getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
        String symbolId = settings.getString("CURRENT_DETAILS_SYMBOL_ID", "");
        // Looks the stored id up in the configuration's coin list and common symbol list.
        this.mainSymbol = SymbolsArrayUtil.findSymbolById(symbolId, DataConfiguration.getInstance().coinsSymbols, DataConfiguration.getInstance().commonSymbolsList);
        // A full-screen black theme with no title bar makes the dialog cover the whole screen.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        symbolsList = new ArrayList<>();
        currentSymbolIndex = SymbolsArrayUtil.findSymbolIndexInList(symbolId, symbolsList);
        comparisonsListArray = buildDefaultChartComparisonsArray();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.details_landscape_full_screen_chart, container, true);

        findViewsLandscape(rootView);
        createLandscapeListeners();
        layoutLandscape();

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses are ignored, so the dialog stays up until DetailsActivity removes it when
        // the screen turns to portrait.
        return new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
            }
        };
    }

    private void findViewsLandscape(View rootView) {
        chartingLayout = (InteractiveChartingLayout)rootView.findViewById(R.id.tt_chartingLayout);
        landscapeChartLayoutSymbolName = (TextView)rootView.findViewById(R.id.textViewSymbolName);
        landscapeChartLayoutSymbolLast = (TextView)rootView.findViewById(R.id.textViewSymbolLast);
        landscapeChartLayoutNextSymbolButton = (ImageView)rootView.findViewById(R.id.imageButtonDown);
        landscapeChartLayoutPreviousSymbolButton = (ImageView)rootView.findViewById(R.id.imageButtonUp);
        shareChartButton = (ImageView)rootView.findViewById(R.id.imageButtonShare);
        ohlcLayout = rootView.findViewById(R.id.landscape_layout_data_view);
        ohlcFirstRow = (TextView)rootView.findViewById(R.id.landscape_layout_first_row);
        ohlcSecondRow = (TextView)rootView.findViewById(R.id.landscape_layout_second_row);
    }

    private void createLandscapeListeners() {

        landscapeChartLayoutNextSymbolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves one step forward, clamped to the last entry. Example: with 3 symbols at
                // index 2, newIndex 3 becomes 2 and the chart reloads the same symbol. An empty
                // list leaves everything unchanged.
                if (symbolsList.isEmpty()) { return; }
                int newIndex = currentSymbolIndex+1;
                newIndex = Math.min(symbolsList.size()-1, newIndex);
                Symbol newSymbol = symbolsList.get(newIndex);
                if (newSymbol != null) {
                    mainSymbol = newSymbol;
                    currentSymbolIndex = newIndex;
                    checkIfItIsTheFirstOrTheLastSymbol();
                    showAnotherLandscapeChart();
                }
            }
        });

        landscapeChartLayoutPreviousSymbolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves one step back, clamped to 0. From index 0, newIndex -1 becomes 0 and the
                // first symbol is reloaded.
                if (symbolsList.isEmpty()) { return; }
                int newIndex = currentSymbolIndex-1;
                newIndex = Math.max(0, newIndex);
                Symbol newSymbol = symbolsList.get(newIndex);
                if (newSymbol != null) {
                    mainSymbol = newSymbol;
                    currentSymbolIndex = newIndex;
                    checkIfItIsTheFirstOrTheLastSymbol();
                    showAnotherLandscapeChart();
                }
            }
        });

        shareChartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing is handed to the charting layout.
                chartingLayout.shareChart();
            }
        });
    }

    private void layoutLandscape() {
        try {
            // The data fetcher is bound to mainSymbol here. The chart opens on a 12-hour range in
            // candle style, with ChartStyleManager persisting style changes, the comparison
            // entries, the US locale and this fragment as toolbar visibility observer. Any
            // exception is logged and the rest of the setup is skipped.
            chartingDataFetcher = new SymbolChartDataFetcher(getActivity().getApplicationContext(), mainSymbol);
            chartingLayout.initialize(chartingDataFetcher, mainSymbol.id, mainSymbol.getName(),
                    Util.calculate12HoursDateRange(), "candle", new ChartStyleManager(getActivity()), false,
                    comparisonsListArray, Locale.US, getActivity(), this);
            chartingLayout.setOHLCDataTextViews(ohlcLayout, ohlcFirstRow, ohlcSecondRow);

            showLandscapeSymbolNameAndLast();
            checkIfItIsTheFirstOrTheLastSymbol();
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " layoutLandscape " + e.toString());
        }
    }

    private void showLandscapeSymbolNameAndLast() {
        // Views are null until onCreateView runs, but push messages can arrive earlier because the
        // activity registers this fragment before showing it; such updates are skipped.
        if (landscapeChartLayoutSymbolName == null || landscapeChartLayoutSymbolLast == null) { return; }
        // Builds the header from the quote as the "last" label and value, then the "at" label,
        // date and time.
        String quote = getString(R.string.last)+": "+mainSymbol.quote.getLast()+" "+getString(R.string.at)+" "+mainSymbol.quote.getDate()+" "+mainSymbol.quote.getTime();
        landscapeChartLayoutSymbolLast.setText(quote);
        landscapeChartLayoutSymbolName.setText(mainSymbol.getName()+" ("+mainSymbol.stockExchangeName+")");
    }

    private void showAnotherLandscapeChart() {
        ((DetailsActivity)getActivity()).symbolChanged();
        showLandscapeSymbolNameAndLast();
        chartingLayout.initialize(chartingDataFetcher, mainSymbol.id, mainSymbol.getName(),
                Util.calculate12HoursDateRange(), "candle", new ChartStyleManager(getActivity()), false,
                comparisonsListArray, Locale.US, getActivity(), this);
    }

    private void checkIfItIsTheFirstOrTheLastSymbol() {
    }

    //----------------------------------------------------------------------------------------------

    private String[] buildDefaultChartComparisonsArray(){
        // Comparison entries offered by the chart, each a label and an id joined by a comma.
        return new String[]{
                "Bitcoin,tts-75667213",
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
                "JPY/USD,tts-117238229"
        };
    }

    //----------------------------------------------------------------------------------------------
    // IToolbarVisibilityObeserver

    @Override
    public void toolbarVisibilityChanged(boolean showToolbar) {
    }

    //----------------------------------------------------------------------------------------------
    // IPushMessageHandler

    @Override
    public void handleBundlePushMessage(Bundle bundle) {
        try {
            // The "tts-" prefix is added so the incoming id can be compared with mainSymbol.id;
            // DetailsActivity strips that prefix when it subscribes. Example: "123" becomes
            // "tts-123". Messages for another symbol are ignored, while a message with no symbolId
            // is applied.
            String symbolId = bundle.getString("symbolId") != null ? "tts-" + bundle.getString("symbolId") : null;
            if (symbolId != null && !symbolId.equals(mainSymbol.id)) { return; }
            // Each field is optional: only the fields present update the quote before the header
            // is redrawn.
            String last = bundle.getString("last");
            if (last != null) { mainSymbol.quote.setLast(last); }
            String date = bundle.getString("dateTime");
            if (date != null) { mainSymbol.quote.setDateTimeFromPush(date); }
            showLandscapeSymbolNameAndLast();
        } catch (Exception e) {
            TTLog.e("Exception", getClass().getName() + " handleBundlePushMessage "+e.toString());
        }
    }
}
