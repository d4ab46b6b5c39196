/*
 * Shows the order book for the symbol chosen on the details screen: a header with name, exchange,
 * bid and ask times and volume, and a list of up to 15 bid/ask levels. onCreate reads the symbol
 * id from shared preferences, and onCreateView builds and fills the views. Later updates come from
 * refreshViews or from push bundles. Depth updates go through fillMarketDepthArrayList, which
 * rebuilds marketDepthLines, and then through showValues, which puts a fresh adapter on the list.
 * Picking another exchange in the dialog stores the new id and asks the activity to reload.
 */
package com.sollaro.android.crypto.details;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTFragment;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.model.MarketDepth;
import com.sollaro.android.crypto.model.MarketDepthLine;
import com.sollaro.android.crypto.model.StringPair;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.model.SymbolsArrayUtil;
import com.sollaro.android.crypto.push.IPushMessageHandler;
import com.sollaro.android.crypto.util.Formatters;
import com.sollaro.android.crypto.util.TTLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class MarketDepthFragment extends TTFragment implements IPushMessageHandler {

    /**
     * Symbol shown now; null when the stored id matches no symbol, in which case the header keeps
     * its layout text and the list stays empty.
     */
    private Symbol mainSymbol;
    private MarketDepth mainMarketDepth;
    /**
     * Rows for the list, rebuilt from a MarketDepth before each showValues call; it starts empty
     * so showValues has a list to scan before any depth arrives.
     */
    private ArrayList<MarketDepthLine> marketDepthLines =  new ArrayList<MarketDepthLine>();

    private TextView exchangeName, name, bidTime, askTime, volume;
    private ListView listView;
    /**
     * Kept in a field so the item click handler built inside the dialog can dismiss it.
     */
    private AlertDialog stockExchangesListDialog = null;

    public static MarketDepthFragment newInstance() {
        MarketDepthFragment fragment = new MarketDepthFragment();
        return fragment;
    }


    public MarketDepthFragment() {
    }


    /* LIFECYCLE */

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //GET SYMBOL
        String symbolId = getActivity().getSharedPreferences("com.sollaro.android.crypto",Context.MODE_PRIVATE).getString("CURRENT_DETAILS_SYMBOL_ID","");
        // The stored id is looked up in both symbol lists; mainMarketDepth stays null when no
        // symbol matches.
        mainSymbol = SymbolsArrayUtil.findSymbolById(symbolId, DataConfiguration.getInstance().coinsSymbols, DataConfiguration.getInstance().commonSymbolsList);
        if(mainSymbol != null)
            mainMarketDepth = mainSymbol.quote.getMarketDepth();

    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.details_market_depth, container, false);

        listView = (ListView) rootView.findViewById(R.id.list);

        // Header views must be found here, since refreshViews and the push handler write to these
        // fields directly later on.
        findAndFillHeaderViews(rootView);

        //PREPARE MARKETDEPTH
        if(mainMarketDepth != null)
            fillMarketDepthArrayList(mainMarketDepth);

        //SHOW
        showValues(mainMarketDepth);
        return rootView;
    }


    private void findAndFillHeaderViews(View rootView) {
        //FIND
        name = (TextView) rootView.findViewById(R.id.currencyName);
        exchangeName = (TextView) rootView.findViewById(R.id.exchangeName);
        exchangeName.setOnClickListener(new ExchangeChangeListener());
        // The drawable marks the exchange name as a picker; it is removed when there is no other
        // exchange to switch to, although the click listener stays and then does nothing.
        if(mainSymbol == null || mainSymbol.sameSymbolsOnDifferentCryptoExchange.size() <= 0)
            exchangeName.setCompoundDrawables(null,null,null,null);

        //FILL
        if(mainSymbol != null) {
            name.setText(mainSymbol.getName());
            exchangeName.setText(mainSymbol.stockExchangeName);
        }

        //FIND
        bidTime = (TextView) rootView.findViewById(R.id.bidTime);
        askTime = (TextView) rootView.findViewById(R.id.askTime);
        volume = (TextView) rootView.findViewById(R.id.volumeValue);

        //FILL
        if(mainSymbol == null) return;
        bidTime.setText(mainSymbol.quote.getBidTime());
        askTime.setText(mainSymbol.quote.getAskTime());
        volume.setText(mainSymbol.quote.getVolume(mainSymbol.quote.decimalsVolume));
    }


    /**
     * Copies at most 15 levels of the given depth into a new marketDepthLines, pairing bid i with
     * ask i in one row; a depth of size 40 yields 15 rows, one of size 8 yields 8. Values arrive
     * as strings with group commas, so "1,234.5" becomes 1234.5 before parsing. A level that
     * throws is logged and skipped, so the list can hold fewer rows than linesCount. A null depth
     * leaves the current rows untouched.
     */
    private void fillMarketDepthArrayList(MarketDepth marketDepth)
    {
        if(marketDepth == null) return;

        marketDepthLines = new ArrayList<MarketDepthLine>();

        int linesCount = Math.min(marketDepth.getSize(),15);
        for(int i = 0; i < linesCount; i++)
        {
            try {
                Pair bid = marketDepth.getBid(i);
                double bidPrice = Formatters.parseStringToDouble(((String) bid.first).replaceAll(",",""));
                double bidSize = Formatters.parseStringToDouble(((String) bid.second).replaceAll(",",""));
                Pair ask = marketDepth.getAsk(i);
                double askPrice = Formatters.parseStringToDouble(((String) ask.first).replaceAll(",",""));
                double askSize = Formatters.parseStringToDouble(((String) ask.second).replaceAll(",",""));

                marketDepthLines.add(new MarketDepthLine(bidPrice,bidSize,askPrice,askSize));
            }
            catch(Exception ex)
            {
                TTLog.e("Exception",this.getClass().getName()+" getValuesForShow "+ex.toString());
            }
        }
    }


    /**
     * Switches to the symbol with the given id and redraws header and list; an unknown id leaves
     * the fragment as it is. onCreateView must have run first, because the header views are
     * written without checks.
     */
    public void refreshViews(String symbolId) {
        //UPDATE SYMBOL
        Symbol symbol = SymbolsArrayUtil.findSymbolById(symbolId, DataConfiguration.getInstance().coinsSymbols, DataConfiguration.getInstance().commonSymbolsList);
        if(symbol == null) return;
        mainSymbol = symbol;
        mainMarketDepth = mainSymbol.quote.getMarketDepth();
        //FILL VIEWS
        name.setText(mainSymbol.getName());
        exchangeName.setText(mainSymbol.stockExchangeName);
        bidTime.setText(mainSymbol.quote.getBidTime());
        askTime.setText(mainSymbol.quote.getAskTime());
        volume.setText(mainSymbol.quote.getVolume(mainSymbol.quote.decimalsVolume));

        //FILL
        fillMarketDepthArrayList(mainSymbol.quote.getMarketDepth());
        // fillMarketDepthArrayList ignores a null depth and keeps the old rows, and showValues
        // then returns early, so removing the adapter is what empties the list in that case.
        if(mainMarketDepth == null)
            listView.setAdapter(null);
        showValues(mainMarketDepth);
    }


    /**
     * Draws marketDepthLines; the argument only decides whether to draw, so callers fill the rows
     * first. The largest bid or ask size across all rows becomes the adapter's full-bar mark: with
     * sizes 3, 8 and 5, every bar is scaled against 8.
     */
    private void showValues(MarketDepth marketDepth) {
        if(marketDepth == null) return;

        //FIND MAX VOLUME
        double maxVolume = 0;
        for(int i = 0; i < marketDepthLines.size(); i++)
        {
            maxVolume = Math.max(maxVolume,marketDepthLines.get(i).bidSize);
            maxVolume = Math.max(maxVolume,marketDepthLines.get(i).askSize);
        }

        // A new adapter on each redraw, carrying the symbol's price decimals and this scale.
        MarketDepthListAdapter adapter = new MarketDepthListAdapter(getActivity(),mainSymbol.quote.decimals,maxVolume);
        adapter.addAll(marketDepthLines);
        listView.setAdapter(adapter);

    }


    //PUSH
    public void handleBundlePushMessage(Bundle bundle) {

        // Applies a live update: header fields from bidDateTime, askDateTime and volume, then the
        // order book from marketDepthAsk and marketDepthBid. Each key is optional and handled on
        // its own.
        if(bundle == null) return;
        String symbolId = null;

        //check SYMBOL ID
        symbolId = bundle.getString("symbolId") != null ? "tts-" + bundle.getString("symbolId") : null;
        // Push ids come without the "tts-" prefix that Symbol ids carry. A missing symbolId stays
        // null.
        if(symbolId != null && !symbolId.equals(mainSymbol.id))
            return;

        // A failure in one header field is logged and skips the remaining header fields, but the
        // depth update below still runs.
        try {
            //GET PUSH DATA
            String bidDateTime = bundle.getString("bidDateTime");
            if(bidDateTime != null){
                mainSymbol.quote.setBidDateTimeFromPush(bidDateTime);
                bidTime.setText(mainSymbol.quote.getBidTime());
            }

            String askDateTime = bundle.getString("askDateTime");
            if(askDateTime != null)
            {
                mainSymbol.quote.setAskDateTimeFromPush(askDateTime);
                askTime.setText(mainSymbol.quote.getAskTime());
            }

            String volumeValue = bundle.getString("volume");
            if(volumeValue != null)
            {
                // Volume is only reformatted for display with the quote's volume decimals; the
                // quote itself is not updated.
                double number = Formatters.parseStringToDouble(volumeValue);
                volume.setText(Formatters.formatToStandardNumberForVolume(number, mainSymbol.quote.decimalsVolume));
            }

        } catch (Exception e) {

            TTLog.e("Exception",this.getClass().getName()+" updateFIDs  "+e.toString());
        }

        //UPDATE
        ArrayList<StringPair> asks = null;
        ArrayList<StringPair> bids = null;

        //SET ASKS
        Vector ask = (Vector) bundle.getSerializable("marketDepthAsk");
        // Each element is a map with Price and Size entries; a missing entry keeps "0" for that
        // value, and other keys are ignored.
        if(ask != null && ask.size() > 0)
        {
            asks = new ArrayList<StringPair>();
            Iterator it = ask.iterator();
            while(it.hasNext())
            {
                String price = "0";
                String size = "0";

                Map<Object, Object> values = (Map<Object, Object>) it.next();

                for (Map.Entry<Object, Object> entry : values.entrySet())
                {
                    String key = (String)entry.getKey();
                    if(key.equals("Price") && entry.getValue() != null)
                    {
                        try{
                            price = entry.getValue().toString();
                            // If formatting fails, for instance when mainMarketDepth is null, the
                            // inner catch keeps the raw text; only a failure in toString reaches
                            // the outer catch and resets the price to "0".
                            try{
                                price = Formatters.formatToStandardNumber(Formatters.parseStringToDouble(price),mainMarketDepth.decimals);
                            }catch(Exception ex){}
                        }
                        catch(Exception ex){
                            TTLog.e("Exception",this.getClass().getName()+" handleBundlePushMessage 1 "+ex.toString());
                            price = "0";
                        }
                    }
                    if(key.equals("Size") && entry.getValue() != null)
                    {
                        try{
                            size = entry.getValue().toString();
                            try{
                                // Sizes use formatFullDouble rather than a fixed number of
                                // decimals.
                                size = Formatters.formatFullDouble(Formatters.parseStringToDouble(size));
                            }catch(Exception ex){}
                        }
                        catch(Exception ex){
                            TTLog.e("Exception",this.getClass().getName()+" handleBundlePushMessage 2 "+ex.toString());
                            size = "0";
                        }
                    }
                }

                asks.add(new StringPair(price,size));
            }
        }
        //SET BIDS
        Vector bid = (Vector) bundle.getSerializable("marketDepthBid");
        // Bids are parsed exactly like asks, into their own list.
        if(bid != null && bid.size() > 0)
        {
            bids = new ArrayList<StringPair>();
            Iterator it = bid.iterator();
            while(it.hasNext())
            {
                String price = "0";
                String size = "0";

                Map<Object, Object> values = (Map<Object, Object>) it.next();

                for (Map.Entry<Object, Object> entry : values.entrySet())
                {
                    String key = (String)entry.getKey();
                    if(key.equals("Price") && entry.getValue() != null)
                    {
                        try{
                            price = entry.getValue().toString();
                            try{
                                price = Formatters.formatToStandardNumber(Formatters.parseStringToDouble(price),mainMarketDepth.decimals);
                            }catch(Exception ex){}
                        }
                        catch(Exception ex){
                            TTLog.e("Exception",this.getClass().getName()+" handleBundlePushMessage 3 "+ex.toString());
                            price = "0";
                        }
                    }
                    if(key.equals("Size") && entry.getValue() != null)
                    {
                        try{
                            size = entry.getValue().toString();
                            try{
                                size = Formatters.formatFullDouble(Formatters.parseStringToDouble(size));
                            }catch(Exception ex){}
                        }
                        catch(Exception ex){
                            TTLog.e("Exception",this.getClass().getName()+" handleBundlePushMessage 4 "+ex.toString());
                            size = "0";
                        }
                    }
                }

                bids.add(new StringPair(price,size));
            }
        }

        // Decimals fall back to 2 when no depth was known yet. This depth only feeds the rows;
        // mainMarketDepth is not replaced by it.
        MarketDepth marketDepth = new MarketDepth((mainMarketDepth != null ? mainMarketDepth.decimals : 2));
        marketDepth.setAsks(asks);
        marketDepth.setBids(bids);
        // The book is redrawn only when both sides came in non-empty, since a missing or empty
        // vector leaves that list null; a push with one side changes nothing.
        if(marketDepth.getAsks() != null && marketDepth.getBids() != null)
        {
            fillMarketDepthArrayList(marketDepth);
            showValues(marketDepth);
        }
    }


    /**
     * Opens a dialog listing the exchanges that also trade this symbol. Names are added in the
     * order of sameSymbolsOnDifferentCryptoExchange, so a clicked position indexes straight into
     * it. Any exception while building the dialog is swallowed and nothing is shown.
     */
    class ExchangeChangeListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            try {
                if(mainSymbol.sameSymbolsOnDifferentCryptoExchange.size() > 0)
                {
                    List<String> symbolNamesList = new ArrayList<String>();
                    for(int i = 0; i < mainSymbol.sameSymbolsOnDifferentCryptoExchange.size(); i++)
                        symbolNamesList.add(mainSymbol.sameSymbolsOnDifferentCryptoExchange.get(i).stockExchangeName);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

                    View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.stock_exchange_list_dalog, null);
                    builder.setView(convertView);
                    TextView title = (TextView)convertView.findViewById(R.id.dialogTitle);
                    title.setText(getString(R.string.choose_exchange));
                    ListView stockExchanges = (ListView)convertView.findViewById(R.id.dialogList);
                    stockExchanges.setAdapter(new ChooseExchangeDialogAdapter(getActivity(),symbolNamesList));

                    stockExchanges.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            //UPDATE SYMBOL
                            Symbol newSymbol = mainSymbol.sameSymbolsOnDifferentCryptoExchange.get(position);
                            // mainSymbol is replaced before the activity check, so it changes even
                            // when the fragment is detached.
                            mainSymbol = newSymbol;

                            if(getActivity() == null) return;
                            // The id goes under the same key onCreate reads, so a fragment created
                            // afterwards opens on the chosen exchange; commit() writes
                            // synchronously before symbolChanged runs.
                            SharedPreferences.Editor editor = getActivity().getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE).edit();
                            editor.putString("CURRENT_DETAILS_SYMBOL_ID",mainSymbol.id);
                            editor.commit();
                            //REFRESH ACTIVITY
                            ((DetailsActivity)getActivity()).symbolChanged();

                            //CLOSE DIALOG
                            if(stockExchangesListDialog.isShowing())
                                stockExchangesListDialog.dismiss();
                        }
                    });

                    // Assigned before show(), so the field is set by the time any item can be
                    // clicked.
                    stockExchangesListDialog = builder.create();
                    stockExchangesListDialog.show();
                }
            }catch(Exception ex){}
        }
    }
}
