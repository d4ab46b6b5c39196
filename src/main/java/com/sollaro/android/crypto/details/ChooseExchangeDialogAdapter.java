/*
 * Turns a list of exchange name strings into dialog list rows. Each row is a
 * stock_exchange_dialog_list_item layout whose exchangeName text shows the name at that position.
 */
package com.sollaro.android.crypto.details;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sollaro.android.crypto.R;

import java.util.List;

/**
 * An adapter class for displaying stock exchange names in a dialog list
 */

public class ChooseExchangeDialogAdapter extends ArrayAdapter<String> {

    private Context context;
    /**
     * Names shown in the dialog; the adapter reads this list directly rather than ArrayAdapter's
     * own storage.
     */
    private List<String> dialogExchangeNameList;

    public ChooseExchangeDialogAdapter(Context context, List<String> dialogExchangeNameList){
        super(context, 0); // no layout resources => we need getView()
        this.context = context;
        this.dialogExchangeNameList = dialogExchangeNameList;
    }

    /**
     * No items are passed to the superclass, so its internal list is empty and the row count has
     * to come from dialogExchangeNameList.
     */
    public int getCount(){
        return dialogExchangeNameList.size();
    }

    public View getView(int position, View convertView, ViewGroup parent){
        View dialogListItem = LayoutInflater.from(getContext()).inflate(R.layout.stock_exchange_dialog_list_item,
                parent, false);
        // The row is inflated without attaching it to parent; the parent only supplies layout
        // parameters.
        TextView exchangeName = (TextView)dialogListItem.findViewById(R.id.exchangeName);
        exchangeName.setText(dialogExchangeNameList.get(position));
        return dialogListItem;
    }
}
