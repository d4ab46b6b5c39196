/*
 * Screen that lets the user reorder the stored watchlist by drag and drop and delete rows by
 * swiping, with an undo for deletions. onCreate loads the list into watchlistSymbolsArray, which
 * mAdapter renders and which the drag and delete callbacks change in place. onPause writes the
 * array back through WatchListSymbolsUtility in its current order and broadcasts
 * WATCHLIST_CHANGED. Deletions share a snapshot in watchlistForBackup and a counter, so one undo
 * restores the list as it was before the first deletion since the last undo.
 */
package com.sollaro.android.crypto.list.watchlist;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTFragment;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.util.Util;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.ArrayList;

public class WatchListEditFragment extends TTFragment implements
        SlideAndDragListView.OnDragDropListener,
        SlideAndDragListView.OnItemDeleteListener,
        SlideAndDragListView.OnMenuItemClickListener {

    //  VIEWS
    private SlideAndDragListView listView;
    /**
     * Built by initMenu, which must run before initUiAndListener hands the menu to listView.
     */
    private Menu listRowMenu;

    // counter for undo action
    private int COUNTER_OF_DELETED_ITEM = 0;
    private Snackbar snackbar;

    // array
    private ArrayList<Symbol> watchlistSymbolsArray;
    /**
     * Snapshot of the list taken at the first deletion of a run; the undo action restores it.
     */
    private ArrayList<Symbol> watchlistForBackup = new ArrayList<>();

    // for move logic
    private Symbol draggedSymbol;

    // fragment instance
    public static WatchListEditFragment newInstance() {
        return new WatchListEditFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        toolbarCustomization();
        // Loaded in onCreate, which runs before onCreateView, so mAdapter has data when the list
        // view is attached.
        watchlistSymbolsArray = WatchListSymbolsUtility.getCurrentWatchlistSymbolsArray(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.watchlist_edit_dialog, container, false);

        // Order matters: initUiAndListener calls setMenu with listRowMenu, which initMenu creates.
        initMenu();
        initUiAndListener(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ListActivity) getActivity()).setTitle(getString(R.string.edit_fragment_title));
    }

    @Override
    public void onPause() {
        super.onPause();

        // save new watchlist order
        WatchListSymbolsUtility.saveWatchlistSymbolsArray(watchlistSymbolsArray, getActivity());

        // update ui from another view/activity
        getActivity().sendBroadcast(new Intent("com.sollaro.android.crypto.WATCHLIST_CHANGED"));

        // for accidental deleted item
        if (snackbar != null) {
            // Dismissing here stops the undo action from being used after the list has been saved
            // and the screen has been left.
            snackbar.dismiss();
        }
    }

    /**
     * Builds the swipe menu with a single delete item.
     */
    public void initMenu() {
        // The single button is placed on direction -1, which is the branch onMenuItemClick handles
        // for button 0.
        listRowMenu = new Menu(false);
        listRowMenu.addItem(new MenuItem.Builder()
                .setWidth(200)
                .setBackground(new ColorDrawable(getResources().getColor(R.color.delete_watchlist_item_red)))
                .setDirection(-1)
                .setIcon(getResources().getDrawable(R.drawable.watchlist_wiper_row_icon))
                .build()
        );
    }

    public void initUiAndListener(View view) {

        // ui
        listView = view.findViewById(R.id.lv_edit);

        // listener
        listView.setMenu(listRowMenu);
        // mAdapter is a field initializer, so it already exists when the view is created.
        listView.setAdapter(mAdapter);
        listView.setOnDragDropListener(this);
        listView.setOnItemDeleteListener(this);
        listView.setOnMenuItemClickListener(this);
    }

    @Override
    public void onDragViewStart(int pos) {

        // setup for order logic
        draggedSymbol = watchlistSymbolsArray.get(pos);
    }

    @Override
    public void onDragDropViewMoved(int fromPosition, int toPosition) {
        // Keeps the array in step with the on-screen move. For example, moving from 0 to 2 in
        // [A,B,C] removes A, giving [B,C], then inserts it at 2, giving [B,C,A].
        Symbol deletedEntry = watchlistSymbolsArray.remove(fromPosition);
        watchlistSymbolsArray.add(toPosition, deletedEntry);
    }

    @Override
    public void onDragViewDown(int pos) {

        // setup for order logic
        try {
            // The bounds check skips drops reported outside the list. Otherwise the dragged symbol
            // is written at the final position.
            if (pos >= 0 && pos < watchlistSymbolsArray.size()) {
                watchlistSymbolsArray.set(pos, draggedSymbol);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
        Deleted items logic
     */
    @Override
    public void onItemDeleteAnimationFinished(View view, final int position) {
        // The snapshot is taken only at the first deletion of a run. For example, deleting two
        // rows from [A,B,C,D] snapshots [A,B,C,D] once, the counter reaches 2, and undo restores
        // all four rows.
        if (COUNTER_OF_DELETED_ITEM == 0) {
            watchlistForBackup.clear();
            watchlistForBackup.addAll(watchlistSymbolsArray);
        }
        COUNTER_OF_DELETED_ITEM += 1;
        watchlistSymbolsArray.remove(position);
        mAdapter.notifyDataSetChanged();

        // The message shows the running count, for example "2 <deleted_watchlist_item>", and stays
        // visible for 4000 ms.
        snackbar = Snackbar.make(view, COUNTER_OF_DELETED_ITEM + " " + getString(R.string.deleted_watchlist_item), 4000);
        snackbar.setAction(getString(R.string.undo), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // restore original list before accidental deleting
                watchlistSymbolsArray.clear();
                watchlistSymbolsArray.addAll(watchlistForBackup);
                mAdapter.notifyDataSetChanged();
                // Resets the counter so the next deletion takes a new snapshot of the restored
                // list.
                COUNTER_OF_DELETED_ITEM = 0;
            }
        });
        snackbar.show();
    }

    @Override
    public int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction) {
        // Maps a button tap to the value returned to the list view: direction -1 with button 0
        // returns 2, direction 1 with button 1 returns 1, and anything else returns 0.
        switch (direction) {
            case -1:
                switch (buttonPosition) {
                    case 0: //remove
                        return 2;
                }
                break;
            case 1:
                switch (buttonPosition) {
                    case 1:
                        return 1;
                }
                break;
        }
        return 0;
    }

    /*
        Adapter to list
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
            // Row ids come from each Symbol's hashCode.
            return watchlistSymbolsArray.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View view;
            // Reuses a recycled row and its cached ViewHolder when one is supplied, and inflates
            // and tags a new row only otherwise.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(getActivity()).inflate(R.layout.watchlist_edit_row, null);
                viewHolder.movesRowImage = view.findViewById(R.id.movesRowImage);
                viewHolder.currencyName = view.findViewById(R.id.currencyName);
                viewHolder.exchangeName = view.findViewById(R.id.marketName);
                viewHolder.volume = view.findViewById(R.id.volumeValue);
                viewHolder.last = view.findViewById(R.id.lastValue);
                viewHolder.percent = view.findViewById(R.id.changePercent);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            // populate each row
            Symbol symbol = watchlistSymbolsArray.get(position);
            viewHolder.currencyName.setText(symbol.getName());
            viewHolder.exchangeName.setText(symbol.stockExchangeName);
            viewHolder.volume.setText(Util.getShortBigDoubleForVolume(context, symbol.quote.getVolume()));
            viewHolder.last.setText(symbol.quote.getLast());
            viewHolder.percent.setText(symbol.quote.getChangePercent());

            // change color for values
            if (symbol.quote.isChangePositive()) {
                viewHolder.percent.setTextColor(ContextCompat.getColor(context, R.color.text_change_green));
            } else if (symbol.quote.isChangeNegative()) {
                viewHolder.percent.setTextColor(ContextCompat.getColor(context, R.color.text_change_red));
            } else {
                viewHolder.percent.setTextColor(Color.WHITE);
            }

            // move arrows depend on the row position
            if (position == 0) {
                // With three rows, row 0 shows the down arrow, row 1 shows up-and-down and row 2
                // shows up; a single row ends with no image. Every case sets the image, which
                // matters because recycled rows keep the previous row's arrow.
                viewHolder.movesRowImage.setImageResource(R.drawable.watchlist_edit_down);
            }
            // a single row gets no arrow
            if (position == 0 && watchlistSymbolsArray.size() == 1) {
                viewHolder.movesRowImage.setImageBitmap(null);
            }
            if (position != 0 && position != watchlistSymbolsArray.size() - 1) {
                viewHolder.movesRowImage.setImageResource(R.drawable.watchlist_edit_up_down);
            }
            if ((position == watchlistSymbolsArray.size() - 1) && watchlistSymbolsArray.size() > 1) {
                viewHolder.movesRowImage.setImageResource(R.drawable.watchlist_edit_up);
            }
            return view;
        }

        // Caches the row's views on its tag so recycled rows skip findViewById.
        class ViewHolder {
            private ImageView movesRowImage;
            private TextView currencyName, exchangeName, volume, last, percent;
        }
    };
}
