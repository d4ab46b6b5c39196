/*
 * Contract a scrollable grid uses to pull cells from a data source: row and column counts,
 * per-column widths and per-row heights, views built or refilled from a recycled one, per-cell
 * view types with their count, and data-set observer registration.
 */
package com.sollaro.android.crypto.customcomponents.scrollabletablelist;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface TableAdapter {

	int IGNORE_ITEM_VIEW_TYPE = -1;
	
	void registerDataSetObserver(DataSetObserver observer);
	void unregisterDataSetObserver(DataSetObserver observer);
	
	int getRowCount();
	int getColumnCount();
	View getView(int row, int column, View recycledView, ViewGroup parent);
	int getItemViewType(int row, int column);
	int getViewTypeCount();
	int getWidth(int column);
	int getHeight(int row);
}
