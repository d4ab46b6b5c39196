/*
 * Creates a watchlist from a typed name, then reloads the watchlist summary and moves on to the
 * watchlists screen. A tap on the create button sends the name through CreateWatchlist with this
 * fragment as consumer. That calls back watchlistCreated, which starts WatchlistSummaryFetcher,
 * which in turn calls back watchlistSummaryFetched. Each step continues only on a result of "0".
 * While the form is visible the bottom navigation is hidden, and onPause shows it again and hides
 * the keyboard.
 */
package com.sollaro.android.crypto.list.watchlist.watchlistserver;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTFragment;
import com.sollaro.android.crypto.datafetching.watchlistfetcher.CreateWatchlist;
import com.sollaro.android.crypto.datafetching.watchlistfetcher.WatchlistSummaryFetcher;
import com.sollaro.android.crypto.util.Util;

public class WatchlistAddNewWatchlist extends TTFragment implements
        CreateWatchlist.ICreateWatchlistConsumer,
        WatchlistSummaryFetcher.IWatchlistSummaryConsumer {

    private AppCompatEditText inputWatchlistNameEditText;
    private TextView createNewWatchlistButton;
    public static WatchlistAddNewWatchlist newInstance() {
        return new WatchlistAddNewWatchlist();
    }

    public WatchlistAddNewWatchlist() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbarCustomization();
    }

    @Override
    public void onResume() {
        super.onResume();
        listActivity.setTitle(getString(R.string.add_new_watchlist));
        // Hidden here and shown again in onPause, so the two calls must stay paired.
        listActivity.hideBottomNavigation(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        listActivity.hideBottomNavigation(false);
        Util.hideKeyboard(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.add_new_watchlist, container, false);
        inputWatchlistNameEditText = rootView.findViewById(R.id.inputWatchlistName);
        // Plain text with suggestions turned off.
        inputWatchlistNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        createNewWatchlistButton = rootView.findViewById(R.id.createNewWatchlistButton);
        createNewWatchlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank name such as "   " passes the isEmpty check but trims to length 0, so it
                // gets the toast. A valid name is sent untrimmed.
                if (!inputWatchlistNameEditText.getText().toString().isEmpty() &&
                        inputWatchlistNameEditText.getText().toString().trim().length() != 0) {
                    // The name is passed as typed; CreateWatchlist percent-encodes it.
                    CreateWatchlist createWatchlist = new CreateWatchlist(getActivity());
                    createWatchlist.createWatchlist(WatchlistAddNewWatchlist.this, inputWatchlistNameEditText.getText().toString());
                } else {
                    Toast.makeText(getActivity(), R.string.watchlist_name_not_be_empty, Toast.LENGTH_LONG).show();
                }
                // Runs in both branches after the text has been read, so a rejected entry is wiped
                // as well as a sent one.
                inputWatchlistNameEditText.setText("");
            }
        });
        inputWatchlistNameEditText.requestFocus();
        Util.showKeyboard(inputWatchlistNameEditText, getActivity());
        return rootView;
    }

    @Override
    public void watchlistCreated(String result, String id) {
        // Any result other than "0" ends the chain silently, leaving the user on the emptied form.
        if (result.equalsIgnoreCase("0")) {
            WatchlistSummaryFetcher watchlistSummaryFetcher = new WatchlistSummaryFetcher(getActivity());
            watchlistSummaryFetcher.getWatchlistSummary(this, this.getClass().getSimpleName());
        }
    }

    @Override
    public void watchlistSummaryFetched(String result) {
        if (result.equalsIgnoreCase("0")) {
            // Reached only after both the create and the summary requests returned "0".
            listActivity.replaceFragment(listActivity.getWatchListsFragment(), false);
            listActivity.customizeDrawerIcon();

        }
    }
}
