/*
 * Uses the platform's dialog item row and puts the icon at the same index as each item at the
 * start of that row's text.
 */
package com.sollaro.android.crypto.customcomponents;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Dialog list adapter that shows every item with its icon on the left. items and icons are
 * parallel arrays.
 */
public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

    private final Integer[] icons;

    public ArrayAdapterWithIcon(Context context, String[] items, Integer[] icons) {
        super(context, android.R.layout.select_dialog_item, items);
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        // The icon array is indexed by the item's position, so it needs an entry for every item.
        textView.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
        // The 12 dp gap is converted with the screen density and truncated; for example, 12 × 2.0
        // gives 24 px.
        textView.setCompoundDrawablePadding((int) (12 * getContext().getResources().getDisplayMetrics().density));
        return view;
    }
}
