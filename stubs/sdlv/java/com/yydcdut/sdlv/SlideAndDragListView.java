/*
 * Stand-in for the missing library com.yydcdut.sdlv (SlideAndDragListView), which no registry
 * serves. Written from the app's calls; it holds only what the app uses.
 */
package com.yydcdut.sdlv;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows slide sideways to show the buttons of the menu (setMenu), and whose rows
 * are picked up by a long press and moved by dragging (setOnDragDropListener). The owner keeps the
 * data: it reorders its items in OnDragDropListener and removes them in OnItemDeleteListener.
 */
public class SlideAndDragListView extends ListView {

    public interface OnDragDropListener {

        /**
         * A long press picked up the row at this position.
         */
        void onDragViewStart(int position);

        /**
         * The picked-up row passed a neighbour; the owner moves its item from fromPosition to
         * toPosition (always neighbours). The list redraws its rows afterwards.
         */
        void onDragDropViewMoved(int fromPosition, int toPosition);

        /**
         * The row was let go at this position.
         */
        void onDragViewDown(int position);
    }

    public interface OnItemDeleteListener {

        /**
         * A row slid out after a menu button answered "delete"; the owner removes the item.
         */
        void onItemDeleteAnimationFinished(View view, int position);
    }

    public interface OnMenuItemClickListener {

        /**
         * A menu button of the row at itemPosition was tapped; buttonPosition counts the buttons
         * on its side from 0 and direction is the item's. The answer tells the row what to do:
         * 1 closes the menu, 2 deletes the row, anything else leaves it open.
         */
        int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction);
    }

    private static final int MENU_ITEM_CLOSE = 1;
    private static final int MENU_ITEM_DELETE = 2;

    private Menu menu;
    private OnDragDropListener onDragDropListener;
    private OnItemDeleteListener onItemDeleteListener;
    private OnMenuItemClickListener onMenuItemClickListener;

    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * True until the finger of the current gesture moved past the touch slop.
     */
    private boolean undecided;
    /**
     * The current gesture only closed the open row; the rest of it is ignored.
     */
    private boolean swallowed;
    private Row slidingRow;
    private float slideStart;
    private Row openRow;
    private int dragPosition = INVALID_POSITION;

    private final Runnable startDrag = new Runnable() {
        @Override
        public void run() {
            int position = pointToPosition((int) downX, (int) downY);
            if (position == INVALID_POSITION) {
                return;
            }
            cancelListGesture();
            if (openRow != null) {
                openRow.slideTo(0);
                openRow = null;
            }
            undecided = false;
            dragPosition = position;
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            invalidateViews();
            onDragDropListener.onDragViewStart(position);
        }
    };

    public SlideAndDragListView(Context context) {
        this(context, null);
    }

    public SlideAndDragListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SlideAndDragListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Set before setAdapter: the rows get their buttons when they are built.
     */
    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    public void setOnDragDropListener(OnDragDropListener onDragDropListener) {
        this.onDragDropListener = onDragDropListener;
    }

    public void setOnItemDeleteListener(OnItemDeleteListener onItemDeleteListener) {
        this.onItemDeleteListener = onItemDeleteListener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    /**
     * Each row of the adapter is shown inside a row that also holds the menu buttons.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new RowAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                undecided = true;
                swallowed = openRow != null && (y < openRow.getTop() || y >= openRow.getBottom());
                if (swallowed) {
                    // a touch beside the open row only closes it
                    openRow.slideTo(0);
                    openRow = null;
                    return true;
                }
                if (onDragDropListener != null) {
                    postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (swallowed) {
                    return true;
                }
                if (dragPosition != INVALID_POSITION) {
                    dragTo(y);
                    return true;
                }
                if (slidingRow != null) {
                    slidingRow.slideTo(slideStart + x - downX);
                    return true;
                }
                if (undecided && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
                    undecided = false;
                    removeCallbacks(startDrag);
                    Row row = rowAt(downY);
                    if (Math.abs(x - downX) > Math.abs(y - downY) && row != null && row.hasMenu()) {
                        slidingRow = row;
                        slideStart = row.front.getTranslationX();
                        cancelListGesture();
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(startDrag);
                if (swallowed) {
                    swallowed = false;
                    return true;
                }
                if (dragPosition != INVALID_POSITION) {
                    int position = dragPosition;
                    dragPosition = INVALID_POSITION;
                    invalidateViews();
                    onDragDropListener.onDragViewDown(position);
                    return true;
                }
                if (slidingRow != null) {
                    // a row slid past half its menu opens fully, otherwise it closes
                    float offset = slidingRow.front.getTranslationX();
                    float target = offset > slidingRow.leftWidth / 2f ? slidingRow.leftWidth
                            : offset < -slidingRow.rightWidth / 2f ? -slidingRow.rightWidth : 0;
                    slidingRow.slideTo(target);
                    openRow = target != 0 ? slidingRow : null;
                    slidingRow = null;
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The list (and any row view) stops treating the gesture as a tap or a scroll.
     */
    private void cancelListGesture() {
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, downX, downY, 0);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void dragTo(float y) {
        int target = pointToPosition(getWidth() / 2, (int) y);
        if (target != INVALID_POSITION && target != dragPosition) {
            while (dragPosition != target) {
                int next = dragPosition + (target > dragPosition ? 1 : -1);
                onDragDropListener.onDragDropViewMoved(dragPosition, next);
                dragPosition = next;
            }
            invalidateViews();
        }
        // near the top or bottom edge the list scrolls so rows out of sight can be reached
        int edge = getHeight() / 8;
        if (y < edge) {
            smoothScrollBy((int) y - edge, 100);
        } else if (y > getHeight() - edge) {
            smoothScrollBy((int) y - getHeight() + edge, 100);
        }
    }

    private Row rowAt(float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Row && y >= child.getTop() && y < child.getBottom()) {
                return (Row) child;
            }
        }
        return null;
    }

    private void menuItemClicked(final Row row, View button, int buttonPosition, int direction) {
        int action = onMenuItemClickListener == null ? 0
                : onMenuItemClickListener.onMenuItemClick(button, row.position, buttonPosition, direction);
        if (action == MENU_ITEM_CLOSE) {
            row.slideTo(0);
            openRow = null;
        } else if (action == MENU_ITEM_DELETE) {
            openRow = null;
            final int position = row.position;
            row.front.animate().translationX(row.front.getTranslationX() < 0 ? -getWidth() : getWidth())
                    .setDuration(200).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            row.slideTo(0);
                            if (onItemDeleteListener != null) {
                                onItemDeleteListener.onItemDeleteAnimationFinished(row, position);
                            }
                        }
                    });
        }
    }

    private static Drawable copy(Drawable drawable) {
        return drawable == null || drawable.getConstantState() == null ? drawable
                : drawable.getConstantState().newDrawable();
    }

    /**
     * One list row: the menu buttons of each side behind the owner's row view (front).
     */
    private class Row extends FrameLayout {

        private final LinearLayout left;
        private final LinearLayout right;
        private int leftWidth;
        private int rightWidth;
        private View front;
        private int position;

        Row(Context context) {
            super(context);
            left = addSide(Gravity.START);
            right = addSide(Gravity.END);
            if (menu == null) {
                return;
            }
            for (final MenuItem item : menu.items) {
                LinearLayout side = item.direction > 0 ? left : right;
                final int buttonPosition = side.getChildCount();
                ImageView button = new ImageView(context);
                button.setScaleType(ImageView.ScaleType.CENTER);
                button.setImageDrawable(copy(item.icon));
                button.setBackground(copy(item.background));
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuItemClicked(Row.this, v, buttonPosition, item.direction);
                    }
                });
                side.addView(button, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
                if (side == left) {
                    leftWidth += item.width;
                } else {
                    rightWidth += item.width;
                }
            }
        }

        private LinearLayout addSide(int gravity) {
            LinearLayout side = new LinearLayout(getContext());
            side.setVisibility(GONE);
            addView(side, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, gravity));
            return side;
        }

        boolean hasMenu() {
            return leftWidth + rightWidth > 0;
        }

        /**
         * Moves the front by offset (positive: to the right, showing the left buttons), within
         * the width of the buttons.
         */
        void slideTo(float offset) {
            offset = Math.max(-rightWidth, Math.min(leftWidth, offset));
            front.setTranslationX(offset);
            left.setVisibility(offset > 0 ? VISIBLE : GONE);
            right.setVisibility(offset < 0 ? VISIBLE : GONE);
        }
    }

    /**
     * Wraps the owner's adapter; its data changes reach the list through the owner's adapter.
     */
    private class RowAdapter extends BaseAdapter {

        private final ListAdapter adapter;

        RowAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
            View front = adapter.getView(position, row.front, row);
            if (front != row.front) {
                if (row.front != null) {
                    row.removeView(row.front);
                }
                ViewGroup.LayoutParams params = front.getLayoutParams();
                row.addView(front, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        params != null ? params.height : LayoutParams.WRAP_CONTENT));
                row.front = front;
            }
            if (row == openRow) {
                openRow = null;
            }
            row.position = position;
            row.slideTo(0);
            row.setAlpha(position == dragPosition ? 0.5f : 1f);
            return row;
        }
    }
}
