/*
 * A screen for editing one server-side watchlist: the user can reorder its symbols by dragging,
 * delete single symbols, or delete the whole watchlist. Its rows are the shared
 * selectedWatchlistSymbolDetailList itself, so reorders and refills here change what the rest of
 * the app sees. A drag records the symbol at start, moves it through the list as it passes rows,
 * and on drop sends its new position to the server. A symbol delete goes to the server, and on
 * success the watchlist is fetched again and the rows are refilled. A watchlist delete is followed
 * by a summary fetch and then a return to the watch lists screen; each server callback proceeds
 * only when the result is "0", compared ignoring case.
 */
package com.sollaro.android.crypto.list.watchlist.watchlistserver;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTFragment;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.watchlistfetcher.ChangeSymbolPositionExecutor;
import com.sollaro.android.crypto.datafetching.watchlistfetcher.DeleteWatchlistExecutor;
import com.sollaro.android.crypto.datafetching.watchlistfetcher.DeleteWatchlistSymbolExecutor;
import com.sollaro.android.crypto.datafetching.watchlistfetcher.WatchlistInfoFetcher;
import com.sollaro.android.crypto.datafetching.watchlistfetcher.WatchlistSummaryFetcher;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.model.WatchlistSummary;
import com.sollaro.android.crypto.util.Util;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.ArrayList;

public class WatchlistEditSymbolFragment extends TTFragment implements
        SlideAndDragListView.OnDragDropListener, SlideAndDragListView.OnItemDeleteListener,
        ChangeSymbolPositionExecutor.IChangeSymbolPositionConsumer,
        DeleteWatchlistExecutor.IDeleteWatchlistConsumer,
        WatchlistSummaryFetcher.IWatchlistSummaryConsumer,
        DeleteWatchlistSymbolExecutor.IDeleteSymbolConsumer,
        WatchlistInfoFetcher.IWatchlistInfoConsumer {

    /**
     * The watchlist being edited. Its id goes into every server request, and its name goes into
     * the title and the header text.
     */
    private WatchlistSummary watchlistSummary;
    private SlideAndDragListView listView;
    /**
     * Holds the same list object as DataConfiguration, not a copy, so the adapter, the drag
     * handlers and the refill all work on the shared list.
     */
    private ArrayList<Symbol> watchlistSymbolsArray;
    private Menu listRowMenu;
    private int selectedPosition;
    /**
     * Written when a drag starts. The callbacks that do the work take their own positions as
     * parameters.
     */
    private int fromPosition;
    /**
     * The drop index, kept so changeSymbolPositionResult knows where the dragged symbol belongs
     * once the server replies.
     */
    private int toPosition;
    /**
     * Captured at drag start, because onDragDropViewMoved keeps shuffling the list and the index
     * alone would no longer find this symbol.
     */
    private Symbol draggedSymbol;
    private TextView emptyWatchlist;

    /**
     * Used when the system re-creates the fragment, with an empty summary until ListActivity
     * puts the coin list in its place.
     */
    public WatchlistEditSymbolFragment(){
        this(new WatchlistSummary("", "", 0, false, 0, "", 0));
    }

    public WatchlistEditSymbolFragment(WatchlistSummary watchlistSummary){
        this.watchlistSummary = watchlistSummary;
        // Assigning the field takes a reference to the shared list, not a snapshot, so later edits
        // to the shared list show up in this adapter.
        watchlistSymbolsArray = DataConfiguration.getInstance().selectedWatchlistSymbolDetailList;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbarCustomization();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is the localized "edit" string, a space, and the watchlist name.
        listActivity.setTitle(getString(R.string.edit) + " " + watchlistSummary.getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden while this screen is in front; onPause shows the bottom navigation again, so the
        // two calls must stay paired.
        listActivity.hideBottomNavigation(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        listActivity.hideBottomNavigation(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.watchlist_edit_symbol_fragment, container, false);
        TextView watchlistName = mView.findViewById(R.id.watchlistName);
        TextView deleteWatchlistButton = mView.findViewById(R.id.deleteWatchlistButton);
        emptyWatchlist = mView.findViewById(R.id.emptyWatchlist);
        deleteWatchlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteWatchlistExecutor deleteWatchlistExecutor = new DeleteWatchlistExecutor(getActivity());
                // The server's reply arrives in watchlistDeleteResult, which starts the summary
                // refresh.
                deleteWatchlistExecutor.deleteWatchlist(WatchlistEditSymbolFragment.this, watchlistSummary.getId());
            }
        });
        watchlistName.setText(watchlistSummary.getName());
        initMenu();
        initUiAndListener(mView);
        // This sets the empty label only for the list as it stands when the view is built;
        // watchlistInfoFetched updates it after deletes.
        if (watchlistSymbolsArray.isEmpty()){
            emptyWatchlist.setVisibility(View.VISIBLE);
        } else {
            emptyWatchlist.setVisibility(View.GONE);
        }
        return mView;
    }

    /**
     * Every method reads watchlistSymbolsArray on each call, so changing that list and calling
     * notifyDataSetChanged is enough to redraw.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return watchlistSymbolsArray.size();
        }

        @Override
        public Object getItem(int position) {
            return watchlistSymbolsArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id comes from the symbol's hashCode, so it belongs to the symbol rather than to
            // its current row index.
            return watchlistSymbolsArray.get(position).hashCode();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Row views are looked up once per inflated row and kept in the tag, so a recycled
            // convertView skips the findViewById calls.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.watchlist_edit_symbol_list_row_item, null);
                //init views
                viewHolder.moveRowIcon = (ImageView) convertView.findViewById(R.id.moveRowIcon);
                viewHolder.currencyName = convertView.findViewById(R.id.symbolName);
                viewHolder.exchangeName = convertView.findViewById(R.id.marketName);
                viewHolder.volume = convertView.findViewById(R.id.volumeValue);
                viewHolder.last = convertView.findViewById(R.id.lastValue);
                viewHolder.percent = convertView.findViewById(R.id.changePercent);
                viewHolder.deleteRowImage = convertView.findViewById(R.id.deleteRowImage);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final Symbol symbol = watchlistSymbolsArray.get(position);
            viewHolder.currencyName.setText(symbol.getName());
            viewHolder.exchangeName.setText(symbol.stockExchangeName);
            viewHolder.volume.setText(Util.getShortBigDoubleForVolume(context,symbol.quote.getVolume()));
            viewHolder.last.setText(symbol.quote.getLast());
            viewHolder.percent.setText(symbol.quote.getChangePercent());
            // Change colour: green when the change is positive, red when it is negative, and white
            // otherwise, for example a zero change.
            if (symbol.quote.isChangePositive()){
                viewHolder.percent.setTextColor(ContextCompat.getColor(context, R.color.text_change_green));
            } else if (symbol.quote.isChangeNegative()){
                viewHolder.percent.setTextColor(ContextCompat.getColor(context, R.color.text_change_red));
            } else {
                viewHolder.percent.setTextColor(Color.WHITE);
            }
            // The checks run in order and later ones override earlier ones. With 3 rows, row 0
            // gets the down arrow, row 1 up-down, and row 2 up. With 1 row, the down arrow is set
            // and then cleared.
            if (position == 0){
                viewHolder.moveRowIcon.setImageResource(R.drawable.watchlist_edit_down);
            }

            if (position == 0 && watchlistSymbolsArray.size() == 1){
                viewHolder.moveRowIcon.setImageBitmap(null);
            }

            if ((position != 0) && (position != watchlistSymbolsArray.size() - 1)){
                viewHolder.moveRowIcon.setImageResource(R.drawable.watchlist_edit_up_down);
            }

            if (position == watchlistSymbolsArray.size() - 1 && watchlistSymbolsArray.size() > 1){
                viewHolder.moveRowIcon.setImageResource(R.drawable.watchlist_edit_up);
            }

            // The listener is rebound on every bind so a recycled row deletes its current
            // position. It calls the delete handler directly instead of waiting for the list
            // view's own delete animation.
            viewHolder.deleteRowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemDeleteAnimationFinished(view,position);
                }
            });
            return convertView;
        }

        class ViewHolder {
            private ImageView moveRowIcon;
            private TextView currencyName;
            private TextView exchangeName;
            private TextView volume;
            private TextView last;
            private TextView percent;
            private ImageView deleteRowImage;
        }
    };

    public void initMenu() {
        listRowMenu = new Menu(false);
    }

    /**
     * Registers this fragment for both drag-and-drop and item-delete events from the list view.
     */
    public void initUiAndListener(View mView) {
        listView = mView.findViewById(R.id.lv_edit);
        listView.setMenu(listRowMenu);
        listView.setAdapter(mAdapter);
        listView.setOnDragDropListener(this);
        listView.setOnItemDeleteListener(this);
    }

    @Override
    public void onDragViewStart(int position) {
        // Runs once when a drag begins, before any onDragDropViewMoved call.
        fromPosition = position;
        draggedSymbol = watchlistSymbolsArray.get(position);
    }

    @Override
    public void onDragDropViewMoved(int fromPosition, int toPosition) {
        // Moves the symbol one step each time the drag passes a row, so the list matches the
        // screen. Example: [A,B,C] from 0 to 2: remove gives [B,C], then add at 2 gives [B,C,A].
        Symbol fromWatch = watchlistSymbolsArray.remove(fromPosition);
        watchlistSymbolsArray.add(toPosition, fromWatch);

    }

    @Override
    public void onDragViewDown(int toPosition) {
        this.toPosition = toPosition;
        ChangeSymbolPositionExecutor changeSymbolPositionExecutor = new ChangeSymbolPositionExecutor(getActivity());
        // The server counts positions from 1, so a drop at index 0 is sent as "1" and index 2 as
        // "3". The reply comes to changeSymbolPositionResult.
        changeSymbolPositionExecutor.changeSymbolPosition(this,watchlistSummary.getId(),String.valueOf(toPosition + 1), draggedSymbol.id);
    }

    @Override
    public void changeSymbolPositionResult(String result) {
        // On success the dragged symbol is written back at the drop index, but only for indices 1
        // through size−1. Index 0 leaves the list as the drag left it, and any exception is only
        // printed.
        if (result.equalsIgnoreCase("0")){
            try{
                if (toPosition > 0 && toPosition < watchlistSymbolsArray.size()){
                    watchlistSymbolsArray.set(toPosition,draggedSymbol);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onItemDeleteAnimationFinished(View view, int position) {
        // Once the delete chain succeeds, watchlistInfoFetched refills the rows from the server's
        // list.
        this.selectedPosition = position;
        DeleteWatchlistSymbolExecutor deleteWatchlistSymbolExecutor = new DeleteWatchlistSymbolExecutor(getActivity(), DataConfiguration.getInstance().selectedWatchlistSymbolDetailList);
        // The symbol's id is read from the row's current position. The server reply arrives in
        // deleteWatchlistSymbolResult.
        deleteWatchlistSymbolExecutor.deleteSymbolInWatchlist(WatchlistEditSymbolFragment.this, watchlistSummary.getId(), watchlistSymbolsArray.get(position).id);
    }

    @Override
    public void deleteWatchlistSymbolResult(String result) {
        // Success starts a fresh fetch of this watchlist's symbols, which lands in
        // watchlistInfoFetched. Any other result leaves the rows unchanged.
        if (result.equalsIgnoreCase("0")) {
            WatchlistInfoFetcher watchlistInfoFetcher = new WatchlistInfoFetcher(getActivity());
            watchlistInfoFetcher.getWachlistInfo(this,watchlistSummary.getId());
        }
    }

    @Override
    public void watchlistDeleteResult(String result) {
        // Once the watchlist is gone, the summaries are fetched again, tagged with this class's
        // simple name. The reply goes to watchlistSummaryFetched.
        if (result.equalsIgnoreCase("0")) {
            WatchlistSummaryFetcher watchlistSummaryFetcher = new WatchlistSummaryFetcher(getActivity());
            watchlistSummaryFetcher.getWatchlistSummary(this, getClass().getSimpleName());
        }
    }

    @Override
    public void watchlistSummaryFetched(String result) {
        if (result.equalsIgnoreCase("0")) {
            // Navigation back to the watch lists screen and the success toast happen only after
            // the refreshed summaries have arrived.
            listActivity.replaceFragment(listActivity.getWatchListsFragment(), true);
            Toast.makeText(getActivity(), R.string.successfully_deleted, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void watchlistInfoFetched(String result, ArrayList<Symbol> results) {
        if (result.equalsIgnoreCase("0")) {
            // The shared list is refilled in place from the server's list, so rows deleted in
            // quick succession each go, and the adapter then redraws from it.
            watchlistSymbolsArray.clear();
            watchlistSymbolsArray.addAll(results);
            mAdapter.notifyDataSetChanged();
            // The empty label is updated here because a delete can leave the watchlist with no
            // symbols.
            emptyWatchlist.setVisibility(watchlistSymbolsArray.isEmpty() ? View.VISIBLE : View.GONE);
        }

    }
}
