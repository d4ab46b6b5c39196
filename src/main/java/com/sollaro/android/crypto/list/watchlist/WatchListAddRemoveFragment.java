/*
 * Shows the configured pair symbols in a ListView through WatchListAddRemoveAdapter, with a search
 * field above it whose text is passed to the adapter's filter on every change. onCreateView
 * inflates the layout, builds the adapter, binds it to the list and attaches the search watcher.
 * onResume sets the activity title and toolbar each time the screen comes back to the front.
 */
package com.sollaro.android.crypto.list.watchlist;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTFragment;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;

/**
 * The device watchlist screen: every configured pair with a star that adds it to or removes it
 * from the watchlist kept on the device, with a search field on top.
 */
public class WatchListAddRemoveFragment extends TTFragment {

    /**
     * Set in onCreateView before the search watcher is attached, because the watcher reads this
     * field on every keystroke.
     */
    private WatchListAddRemoveAdapter watchListAddRemoveAdapter;

    public static WatchListAddRemoveFragment newInstance() {
        return new WatchListAddRemoveFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screens_watchlist_add_remove, container, false);

        watchListAddRemoveAdapter = new WatchListAddRemoveAdapter(getActivity(), DataConfiguration.getInstance().pairsSymbols);

        ListView listView = view.findViewById(R.id.screens_watchlist_add_remove_list);
        listView.setAdapter(watchListAddRemoveAdapter);

        EditText editTextSearch = view.findViewById(R.id.screens_watchlist_add_remove_search);
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filter.filter runs asynchronously and cancels requests not yet run, so fast
                // typing only filters by the latest text; clearing the field passes an empty
                // sequence.
                watchListAddRemoveAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because this runs on every resume, coming back to this screen restores its title and
        // toolbar.
        listActivity.setTitle(getString(R.string.screens_watchlist_add_remove_title));
        toolbarCustomization();
    }
}
