/*
 * Shows the overview list of crypto pairs and lets the user choose which pairs appear.
 * getSymbolsList filters the configured pairs by the flags that the picker dialog writes into the
 * private preferences. A symbol is shown unless it is stored as false, and an exchange headline
 * appears only when one of its symbols is stored as true. The options menu opens an inline search
 * header or the picker dialog, or switches between the line and details adapters. The picker's OK
 * link calls buildAdapters and reinstalls an adapter so new choices appear. A successful fetch is
 * announced by broadcast.
 */
package com.sollaro.android.crypto.list.overview;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.SymbolsListDataFetcher;
import com.sollaro.android.crypto.list.AbstractListFragment;
import com.sollaro.android.crypto.list.adapters.LineListFragmentAdapter;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.util.Util;
import com.sollaro.android.crypto.util.AppConstants;

import java.util.ArrayList;

public class OverviewListFragment extends AbstractListFragment {

    public SearchView searchView;

    public MenuItem searchMenuItem;

    private Drawable changeAdapterMenuIcon;

    private AlertDialog selectSymbolsAlertDialog;

    /**
     * Set in onCreate rather than here because getString needs the fragment attached, which has
     * not happened when field initialisers run.
     */
    protected String selectCryptoExchangeTextViewValue = "";

    public String searchString = "";

    public static OverviewListFragment newInstance() {
        return new OverviewListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selectCryptoExchangeTextViewValue = getString(R.string.all);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listActivity.setTitle(getString(R.string.crypto_pairs_header));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen closes any open search: the keyboard goes away and the header shown
        // by the search menu item is hidden again.
        Util.hideKeyboard(getActivity());

        header.setVisibility(View.GONE);
    }

    @Override
    protected void refreshData() {
        SymbolsListDataFetcher symbolsListFetcher = new SymbolsListDataFetcher();
        symbolsListFetcher.fetchData(this, getActivity(), DataConfiguration.getInstance().pairsSymbols, false, false, true, "OverviewListFragment.refreshData");
    }

    @Override
    protected ArrayList<Symbol> getSymbolsList() {
        ArrayList<Symbol> symbolsList = new ArrayList<>();

        try {
            SharedPreferences sharedPref = getActivity().getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);
            // The result keeps the order of pairsSymbols, each headline at its own place in that
            // list.
            for (Symbol symbol : DataConfiguration.getInstance().pairsSymbols) {
                if (symbol.isCryptoExchange) {
                    if (checkIfAnySymbolIsVisible(symbol.symbolsDecorativeNamesOnExchange)) {
                        symbolsList.add(symbol);
                    }
                } else {
                    // A symbol with no stored entry counts as visible; only an explicit false
                    // hides it.
                    if (sharedPref.getBoolean(symbol.decorativeName, true)) {
                        symbolsList.add(symbol);
                    }
                }
            }
        } catch (Exception e) {

        }

        // Any exception in the loop, for example getActivity returning null once the fragment is
        // detached, ends it silently, so the list holds only what was added before the failure,
        // possibly nothing.
        return symbolsList;
    }

    /**
     * True at the first name stored as true. Names with no entry are skipped, unlike in
     * getSymbolsList. So an exchange whose symbols have never been stored gets no headline,
     * although those symbols themselves are listed. An empty list gives false.
     */
    private boolean checkIfAnySymbolIsVisible(ArrayList<String> namesOnExchange) {
        boolean isExchangeVisible = false;
        SharedPreferences sharedPref = getActivity().getSharedPreferences("com.sollaro.android.crypto", Context.MODE_PRIVATE);

        for (String symbolDecorativeName : namesOnExchange) {
            if (sharedPref.contains(symbolDecorativeName)) {
                if (sharedPref.getBoolean(symbolDecorativeName, true)) {
                    isExchangeVisible = true;
                    break;
                }
            }
        }

        return isExchangeVisible;
    }

    @Override
    public void fetchMoreData() {

    }

    @Override
    protected void getData(boolean isFirstDataRequest) {

    }

    @Override
    public int getSymbolsListType() {
        return 0;
    }

    @Override
    public void dataFetched(boolean success) {
        super.dataFetched(success);

        // Runs after the base class has handled the result; receivers of this action hear only
        // about successful fetches.
        if(success) {
            getActivity().sendBroadcast(new Intent("com.sollaro.android.crypto.WATCHLIST_CHANGED"));
        }
    }

    @Override
    protected void updateSymbolsList() {

    }

    //region MENU
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.list_overview_fragment, menu);

        // The icon is taken by position, so the third entry of the menu resource must stay the
        // change-adapter item; it is dimmed to 60 percent while the line adapter is active and
        // fully opaque otherwise.
        changeAdapterMenuIcon = menu.getItem(2).getIcon();
        if (currentAdapter instanceof LineListFragmentAdapter) {
            changeAdapterMenuIcon.setAlpha(AppConstants.VISIBILITY_OF_60_PERCENT);
        } else {
            changeAdapterMenuIcon.setAlpha(AppConstants.VISIBILITY_OF_100_PERCENT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search_symbol:
                // Search swaps the action bar for the fragment's header and opens the keyboard on
                // its field; onPause undoes the header part.
                listActivity.getSupportActionBar().hide();
                header.setVisibility(View.VISIBLE);

                editTextSearch.requestFocus();
                Util.showKeyboard(editTextSearch, getActivity());
                break;
            case R.id.action_pick_symbol:
                openDialogForPickSymbol();
                break;
            case R.id.action_change_adapter:
                changeAdapter();
                if (currentAdapter instanceof LineListFragmentAdapter) {
                    changeAdapterMenuIcon.setAlpha(AppConstants.VISIBILITY_OF_60_PERCENT);
                } else {
                    changeAdapterMenuIcon.setAlpha(AppConstants.VISIBILITY_OF_100_PERCENT);
                }
                break;
            default:
                break;
        }

        // Every item, unknown ones included, is reported as handled.
        return true;
    }

    private void openDialogForPickSymbol() {
        AlertDialog.Builder selectSymbolsAlertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The adapter wraps the shared configuration list itself, and its checkbox taps save
        // immediately, whether or not OK is pressed later.
        DialogSymbolListAdapter symbolListAdapter = new DialogSymbolListAdapter(getActivity(), DataConfiguration.getInstance().pairsSymbols);

        View dialogView;
        dialogView = inflater.inflate(R.layout.dialog_symbol_list, null);

        ListView listView = dialogView.findViewById(R.id.listView);

        TextView okTextView = dialogView.findViewById(R.id.OK_Text);

        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK only redraws the overview: after buildAdapters it chooses the same kind of
                // adapter that was shown, line or details, and sets it on the fragment's list.
                buildAdapters();

                if (currentAdapter instanceof LineListFragmentAdapter) {
                    currentAdapter = lineListFragmentAdapter;
                } else {
                    currentAdapter = detailsListFragmentAdapter;
                }

                // Qualified because the dialog's local listView shadows the fragment's field of
                // the same name.
                OverviewListFragment.this.listView.setAdapter(currentAdapter);

                // The field is assigned below before show, so it is set by the time OK can be
                // tapped.
                selectSymbolsAlertDialog.dismiss();
            }
        });

        EditText editText = dialogView.findViewById(R.id.editText);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                // Consumes the keyboard's search action so pressing it does nothing more;
                // filtering already follows each text change.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    return true;
                }
                return false;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke starts a new filter pass, and the dialog list updates when that
                // pass publishes.
                symbolListAdapter.getFilter().filter(s);
                //show the search icon only while the field is empty
                if (s.length() == 0) {
                    editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.action_search_loupe, 0);
                } else {
                    editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        listView.setAdapter(symbolListAdapter);

        selectSymbolsAlertDialogBuilder.setView(dialogView);
        selectSymbolsAlertDialog = selectSymbolsAlertDialogBuilder.create();
        // Back or an outside tap closes the dialog without running the OK handler, so the overview
        // is not rebuilt then, though checkbox changes are already saved.
        selectSymbolsAlertDialog.setCancelable(true);
        selectSymbolsAlertDialog.show();
    }

    //endregion
}
