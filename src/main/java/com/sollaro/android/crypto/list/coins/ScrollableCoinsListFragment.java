/*
 * Shows the coin list as a table that scrolls both ways. CoinsTableAdapter turns each coin's name
 * and data array into formatted, coloured text cells. ScrollableTableView asks the adapter only
 * for the cells on screen, and rebuilds them on every layout as the scroll offsets change. The
 * adapter reports data changes through a DataSetObservable that the view observes to request a new
 * layout; onResume and the symbol-group callback both trigger it. A tap resolves to a body row,
 * which is looked up again in DataConfiguration.coins to open the details of that coin's
 * max-volume symbol.
 */
package com.sollaro.android.crypto.list.coins;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTFragment;
import com.sollaro.android.crypto.customcomponents.scrollabletablelist.Recycler;
import com.sollaro.android.crypto.customcomponents.scrollabletablelist.TableAdapter;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.CoinSymbolGroupsDataFetcher;
import com.sollaro.android.crypto.datafetching.ICoinSymbolGroupsConsumer;
import com.sollaro.android.crypto.list.ListActivity;
import com.sollaro.android.crypto.model.Coin;
import com.sollaro.android.crypto.util.Formatters;
import com.sollaro.android.crypto.util.FontUtil;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The Coins tab: DataConfiguration.coins as a table whose first column (the coin names) and
 * header row stay in place while the other columns scroll horizontally and the rows vertically.
 * It also loads the coins' symbol groups, which the other tabs wait for.
 */
public class ScrollableCoinsListFragment extends TTFragment {

    /**
     * Created in onCreateView and null before it, which is why the fetch callback checks it.
     */
    private CoinsTableAdapter coinsTableAdapter;

    public static ScrollableCoinsListFragment newInstance() {
        return new ScrollableCoinsListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scrollable_coins_list, container, false);

        coinsTableAdapter = new CoinsTableAdapter(getActivity());

        // The table view is built in code and added to fill the layout's container.
        ScrollableTableView tableView = new ScrollableTableView(getActivity());
        tableView.setAdapter(coinsTableAdapter);
        tableView.setOnRowClickListener(new ScrollableTableView.OnRowClickListener() {
            @Override
            public void onRowClick(int row) {
                Vector<Coin> coins = DataConfiguration.getInstance().coins;
                // The vector may have shrunk since the row was laid out, so the bounds check keeps
                // get() in range.
                if (row < coins.size()) {
                    coinSelected(coins.get(row));
                }
            }
        });
        ((FrameLayout) view.findViewById(R.id.scrollable_coins_table_container)).addView(tableView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the bottom navigation, the action bar and the app title, which other screens
        // such as the information page change.
        listActivity.bottomNavigationView.setVisibility(View.VISIBLE);
        listActivity.getSupportActionBar().show();
        listActivity.setTitle(getString(R.string.app_name));
        // The coins may have been replaced or updated while this screen was away.
        coinsTableAdapter.notifyDataSetChanged();
    }

    /**
     * Details open for the coin's max-volume pair, which is known only once the coin's symbol
     * group has been fetched.
     */
    private void coinSelected(Coin coin) {
        // A coin whose group has not arrived ignores the tap.
        if (coin.maxVolumeSymbol != null) {
            listActivity.getSupportActionBar().show();
            listActivity.showDetails(coin.maxVolumeSymbol.id);
        }
    }

    /**
     * Fetches the symbol groups of all coins. ListActivity may call this before the fragment is
     * attached, so the activity is passed in. When the groups are in, the other tabs are unlocked
     * and the table is refreshed if it is shown.
     */
    public void getCryptoCoinsSymbolGroupsData(final ListActivity listActivity) {
        CoinSymbolGroupsDataFetcher coinSymbolGroupsDataFetcher = new CoinSymbolGroupsDataFetcher();
        coinSymbolGroupsDataFetcher.fetchSymbolGroups(new ICoinSymbolGroupsConsumer() {
            @Override
            public void coinSymbolGroupsFetched() {
                // The flag and the progress bar belong to the activity that was passed in, so they
                // are updated even when this fragment has no view.
                listActivity.coinsSymbolsDataFetched = true;
                listActivity.progressBar.setVisibility(View.INVISIBLE);
                // The refresh is skipped before onCreateView or after detaching; in both cases the
                // next onResume notifies the adapter instead.
                if (coinsTableAdapter != null && isAdded()) {
                    coinsTableAdapter.notifyDataSetChanged();
                }
            }
        }, listActivity, DataConfiguration.getInstance().coins, "ScrollableCoinsListFragment.getCryptoCoinsSymbolGroupsData");
    }

    /**
     * Row -1 is the header row and column -1 the fixed coin-name column; the other columns follow
     * Coin.getDataArray(). The coins are read from DataConfiguration on every call, because a
     * reload replaces the vector.
     */
    static class CoinsTableAdapter implements TableAdapter {
        /**
         * Header and body cells are kept in separate pools in the Recycler.
         */
        private static final int HEADER_VIEW_TYPE = 0;
        private static final int BODY_VIEW_TYPE = 1;
        /**
         * Positions in Coin.getDataArray().
         */
        private static final int PERC_CHANGE_24H_COLUMN = 1;
        private static final int VOLUME_COLUMN = 2;
        private static final int MARKET_CAP_COLUMN = 3;
        private static final int PERC_CHANGE_7D_COLUMN = 4;
        private static final int TOTAL_VOL_PERCENT_COLUMN = 5;

        /**
         * Its observers are the table views that registered through setAdapter.
         */
        private final DataSetObservable dataSetObservable = new DataSetObservable();
        private final Context context;
        /**
         * The first entry heads the coin-name column.
         */
        private final String[] headers;
        /**
         * Pixel sizes are computed once in the constructor; the view's scroll limits and layout
         * are sums of them.
         */
        private final int fixedColumnWidth, columnWidth, headerHeight, rowHeight;

        CoinsTableAdapter(Context context) {
            this.context = context;
            headers = context.getResources().getStringArray(R.array.scrollable_coins_headers);
            // At density 2.0 these are 240, 220, 80 and 96 px.
            fixedColumnWidth = dpToPx(context, 120);
            columnWidth = dpToPx(context, 110);
            headerHeight = dpToPx(context, 40);
            rowHeight = dpToPx(context, 48);
        }

        /**
         * Every registered view requests a layout, which re-reads the row count and every visible
         * cell.
         */
        void notifyDataSetChanged() {
            dataSetObservable.notifyChanged();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            dataSetObservable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            dataSetObservable.unregisterObserver(observer);
        }

        @Override
        public int getRowCount() {
            // The vector is read on each call, so a replaced vector takes effect at the next
            // layout.
            return DataConfiguration.getInstance().coins.size();
        }

        @Override
        public int getColumnCount() {
            // The first header names the fixed column, so n headers give n − 1 scrolling columns,
            // numbered 0 to n − 2.
            return headers.length - 1;
        }

        @Override
        public View getView(int row, int column, View recycledView, ViewGroup parent) {
            // A recycled view comes from this adapter's own inflated cells of the same type, so
            // the cast holds.
            TextView cell = (TextView) recycledView;
            if (cell == null) {
                cell = (TextView) LayoutInflater.from(context).inflate(R.layout.scrollable_coins_cell, parent, false);
                // The font is set only on inflation; recycled cells keep it.
                FontUtil.setRegularFont(cell, context);
            }

            // White is the default; header cells and the two change columns override it.
            int textColor = ContextCompat.getColor(context, R.color.text_white);
            String text;
            if (row == -1) {
                // Header text is shifted by one: column −1 takes headers[0], column 0 takes
                // headers[1].
                text = headers[column + 1];
                textColor = ContextCompat.getColor(context, R.color.list_text_gray);
                // Each branch sets a background, because a recycled cell keeps whatever background
                // it last had.
                cell.setBackgroundColor(ContextCompat.getColor(context, R.color.screens_coins_table_header_background));
            } else {
                Coin coin = DataConfiguration.getInstance().coins.get(row);
                if (column == -1) {
                    text = coin.name;
                } else {
                    // Scrolling column c shows getDataArray().get(c). Column 0 falls to the
                    // default case in formatValue and is shown unformatted.
                    String value = coin.getDataArray().get(column);
                    text = formatValue(column, value);
                    if (column == PERC_CHANGE_24H_COLUMN || column == PERC_CHANGE_7D_COLUMN) {
                        // The colour follows the sign of the raw value, not the formatted text.
                        textColor = getChangeColor(value);
                    }
                }
                // Opaque backgrounds, so cells scrolled under the fixed column stay hidden.
                cell.setBackgroundColor(ContextCompat.getColor(context, row % 2 == 0
                        ? R.color.screens_coins_table_background : R.color.screens_coins_table_even_background));
            }
            // Names are left-aligned and numbers right-aligned, all vertically centred.
            cell.setGravity(Gravity.CENTER_VERTICAL | (column == -1 ? Gravity.START : Gravity.END));
            cell.setTextColor(textColor);
            cell.setText(text);
            return cell;
        }

        private String formatValue(int column, String value) {
            // The three percent columns share one formatter call with 2 as its argument; volume
            // and market cap share the million-divided formatter.
            switch (column) {
                case PERC_CHANGE_24H_COLUMN:
                case PERC_CHANGE_7D_COLUMN:
                case TOTAL_VOL_PERCENT_COLUMN:
                    return Formatters.parseAndFormatNumberAddPercent(value, 2);
                case VOLUME_COLUMN:
                case MARKET_CAP_COLUMN:
                    return Formatters.parseAndFormatNumberDividedByMillion(value, context);
                default:
                    return value;
            }
        }

        private int getChangeColor(String value) {
            // An empty value counts as 0. For example, "2" gives green, "-1.3" gives red, and "0"
            // or "" stays white.
            double change = value.isEmpty() ? 0 : Formatters.parseStringToDouble(value);
            if (change > 0) {
                return ContextCompat.getColor(context, R.color.text_change_green);
            } else if (change < 0) {
                return ContextCompat.getColor(context, R.color.text_change_red);
            }
            return ContextCompat.getColor(context, R.color.text_white);
        }

        @Override
        public int getItemViewType(int row, int column) {
            // The column is ignored, so the corner cell counts as a header cell.
            return row == -1 ? HEADER_VIEW_TYPE : BODY_VIEW_TYPE;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover both types, because the view sizes its Recycler pools from this count.
            return 2;
        }

        @Override
        public int getWidth(int column) {
            return column == -1 ? fixedColumnWidth : columnWidth;
        }

        @Override
        public int getHeight(int row) {
            return row == -1 ? headerHeight : rowHeight;
        }

        private static int dpToPx(Context context, int dp) {
            // The cast truncates; for example, 48 dp at density 3.0 gives 144 px.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        }
    }

    /**
     * Lays out a TableAdapter's cells: row -1 is a header row pinned at the top, column -1 a
     * column pinned at the left, and the remaining cells scroll in both directions. Only visible
     * cells are attached; cells leaving the screen go to a Recycler by view type and are handed
     * back to the adapter as recycled views.
     */
    static class ScrollableTableView extends ViewGroup {

        /**
         * Receives the body row index of a tap, starting at 0.
         */
        interface OnRowClickListener {
            void onRowClick(int row);
        }

        /**
         * When null, onLayout recycles and removes every cell and adds none.
         */
        private TableAdapter adapter;
        /**
         * Rebuilt for each adapter, because the number of pools comes from that adapter's view
         * type count.
         */
        private Recycler recycler;
        /**
         * View type of each attached child, in child order.
         */
        private final ArrayList<Integer> childViewTypes = new ArrayList<>();
        /**
         * Pixel offsets of the scrolling area, kept between 0 and getMaxScrollX/Y; the pinned
         * header row and column do not move with them.
         */
        private int tableScrollX = 0;
        private int tableScrollY = 0;
        /**
         * Drives flings; computeScroll reads its position on each frame.
         */
        private final OverScroller scroller;
        private final GestureDetector gestureDetector;
        private OnRowClickListener onRowClickListener;

        /**
         * Any data change only requests a layout, because onLayout rebuilds every cell from the
         * adapter.
         */
        private final DataSetObserver dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                requestLayout();
            }

            @Override
            public void onInvalidated() {
                requestLayout();
            }
        };

        ScrollableTableView(Context context) {
            super(context);
            scroller = new OverScroller(context);
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Touching the table stops a running fling.
                    scroller.forceFinished(true);
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // distanceX and distanceY are positive when the finger moves left or up, so
                    // adding them moves the content with the finger.
                    scrollTableTo(tableScrollX + (int) distanceX, tableScrollY + (int) distanceY);
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // The velocities are negated because the fling works in scroll coordinates: a
                    // finger moving right lowers the scroll x. The 0 to max bounds keep the fling
                    // inside the content.
                    scroller.fling(tableScrollX, tableScrollY, (int) -velocityX, (int) -velocityY, 0, getMaxScrollX(), 0, getMaxScrollY());
                    // Makes computeScroll run on the next animation frame.
                    postInvalidateOnAnimation();
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Only y is used, so a tap anywhere in a row, including the fixed column,
                    // selects it.
                    int row = getRowAt((int) e.getY());
                    if (row >= 0 && onRowClickListener != null) {
                        onRowClickListener.onRowClick(row);
                    }
                    return true;
                }
            });
        }

        void setAdapter(TableAdapter adapter) {
            // The old adapter is detached so it stops requesting layouts of this view.
            if (this.adapter != null) {
                this.adapter.unregisterDataSetObserver(dataSetObserver);
            }
            this.adapter = adapter;
            if (adapter != null) {
                adapter.registerDataSetObserver(dataSetObserver);
                recycler = new Recycler(adapter.getViewTypeCount());
            }
            // A new adapter starts at the top-left. Old children are dropped without recycling
            // because the new Recycler has no pools for them.
            tableScrollX = 0;
            tableScrollY = 0;
            removeAllViews();
            childViewTypes.clear();
            requestLayout();
        }

        void setOnRowClickListener(OnRowClickListener onRowClickListener) {
            this.onRowClickListener = onRowClickListener;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes whatever size the parent offers; the container gives it MATCH_PARENT.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Every attached cell goes back to the recycler; the visible ones are then re-bound.
            for (int i = 0; i < getChildCount(); i++) {
                // Children and recorded types share indexes, because addCell appends to both in
                // the same order.
                int viewType = childViewTypes.get(i);
                if (viewType != TableAdapter.IGNORE_ITEM_VIEW_TYPE) {
                    recycler.addRecycledView(getChildAt(i), viewType);
                }
            }
            // The in-layout variant avoids requesting another layout from inside onLayout.
            removeAllViewsInLayout();
            childViewTypes.clear();

            if (adapter == null) {
                return;
            }

            // The data may have shrunk since the last layout.
            tableScrollX = Math.max(0, Math.min(tableScrollX, getMaxScrollX()));
            tableScrollY = Math.max(0, Math.min(tableScrollY, getMaxScrollY()));

            int width = right - left;
            int height = bottom - top;
            int rowCount = adapter.getRowCount();
            int columnCount = adapter.getColumnCount();
            int fixedWidth = adapter.getWidth(-1);
            int fixedHeight = adapter.getHeight(-1);

            // Scrolling cells first, then the fixed column, header row and corner, so the pinned
            // cells are drawn over the cells scrolled beneath them.
            int y = fixedHeight - tableScrollY;
            // Rows start below the header at y = fixedHeight − tableScrollY, and the loop stops at
            // the first row that begins at or past the bottom edge.
            for (int row = 0; row < rowCount && y < height; row++) {
                int rowHeight = adapter.getHeight(row);
                // A row is skipped when it lies fully behind the header. For example, with a
                // header of 80, scrollY 100 and rows of 96, row 0 spans −20 to 76 and is skipped,
                // while row 1 spans 76 to 172 and is added.
                if (y + rowHeight > fixedHeight) {
                    int x = fixedWidth - tableScrollX;
                    for (int column = 0; column < columnCount && x < width; column++) {
                        int columnWidth = adapter.getWidth(column);
                        // Same test horizontally: a cell lying fully behind the fixed column is
                        // skipped.
                        if (x + columnWidth > fixedWidth) {
                            addCell(row, column, x, y, columnWidth, rowHeight);
                        }
                        x += columnWidth;
                    }
                    // The fixed cell is added after that row's scrolling cells so it is drawn over
                    // them at x = 0.
                    addCell(row, -1, 0, y, fixedWidth, rowHeight);
                }
                y += rowHeight;
            }

            // The header row is laid out after every body row, so its cells cover rows scrolled
            // beneath it.
            int x = fixedWidth - tableScrollX;
            for (int column = 0; column < columnCount && x < width; column++) {
                int columnWidth = adapter.getWidth(column);
                if (x + columnWidth > fixedWidth) {
                    addCell(-1, column, x, 0, columnWidth, fixedHeight);
                }
                x += columnWidth;
            }
            // The corner cell comes last and sits above both pinned strips.
            addCell(-1, -1, 0, 0, fixedWidth, fixedHeight);
        }

        private void addCell(int row, int column, int x, int y, int width, int height) {
            int viewType = adapter.getItemViewType(row, column);
            // Cells of the ignored type are never taken from or returned to the Recycler.
            View recycledView = viewType == TableAdapter.IGNORE_ITEM_VIEW_TYPE ? null : recycler.getRecycledView(viewType);
            View cell = adapter.getView(row, column, recycledView, this);
            LayoutParams layoutParams = cell.getLayoutParams();
            if (layoutParams == null) {
                // A cell without layout params gets the ViewGroup's defaults.
                layoutParams = generateDefaultLayoutParams();
            }
            // Recorded before adding; index −1 appends, so the list stays aligned with the
            // children.
            childViewTypes.add(viewType);
            addViewInLayout(cell, -1, layoutParams, true);
            // The cell is sized exactly to the adapter's width and height, whatever it asks for
            // itself.
            cell.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            cell.layout(x, y, x + width, y + height);
        }

        private void scrollTableTo(int x, int y) {
            x = Math.max(0, Math.min(x, getMaxScrollX()));
            y = Math.max(0, Math.min(y, getMaxScrollY()));
            // Clamping can leave the offsets unchanged, for example when dragging past the end,
            // and then no layout is requested.
            if (x != tableScrollX || y != tableScrollY) {
                tableScrollX = x;
                tableScrollY = y;
                requestLayout();
            }
        }

        @Override
        public void computeScroll() {
            // Returns true while a fling is still running, and each frame posts the next until it
            // ends.
            if (scroller.computeScrollOffset()) {
                scrollTableTo(scroller.getCurrX(), scroller.getCurrY());
                postInvalidateOnAnimation();
            }
        }

        /**
         * Content width minus view width, never negative. For example, 240 + 5 × 220 = 1340 px in
         * a 1080 px view gives 260.
         */
        private int getMaxScrollX() {
            if (adapter == null) return 0;
            int contentWidth = adapter.getWidth(-1);
            for (int column = 0; column < adapter.getColumnCount(); column++) {
                contentWidth += adapter.getWidth(column);
            }
            return Math.max(0, contentWidth - getWidth());
        }

        /**
         * Sums every row's height on each call, and is called on every scroll step and layout.
         */
        private int getMaxScrollY() {
            if (adapter == null) return 0;
            int contentHeight = adapter.getHeight(-1);
            for (int row = 0; row < adapter.getRowCount(); row++) {
                contentHeight += adapter.getHeight(row);
            }
            return Math.max(0, contentHeight - getHeight());
        }

        /**
         * Returns the body row under y, or -1 for the header row or below the last row.
         */
        private int getRowAt(int y) {
            // A touch in the header strip never counts as a row.
            if (adapter == null || y < adapter.getHeight(-1)) {
                return -1;
            }
            // rowTop starts at row 0's top and becomes each row's bottom; the first bottom below y
            // wins. For example, with a header of 80, scrollY 100, rows of 96 and a tap at y 120,
            // row 0 ends at 76 and row 1 ends at 172, so row 1 is chosen.
            int rowTop = adapter.getHeight(-1) - tableScrollY;
            for (int row = 0; row < adapter.getRowCount(); row++) {
                rowTop += adapter.getHeight(row);
                if (y < rowTop) {
                    return row;
                }
            }
            return -1;
        }

        /**
         * Returning true takes every touch event away from the cells.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // The cells take no touches; scrolling and taps are handled here.
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // onDown returns true, so the view keeps receiving the rest of the gesture.
            return gestureDetector.onTouchEvent(event);
        }
    }
}
