/*
 * Converts an amount between two coins using their prices from DataConfiguration. The chosen pair
 * is restored by name from shared preferences in onResume, or defaults to the first two coins, and
 * is saved back in onPause. Picking a coin opens a dialog backed by CryptoConverterAdapter, which
 * calls selectedCoin; the two row flags tell that call which row to replace. As the user types in
 * either edit box, the other box is recalculated, and fillViews redraws the icons, names, one-unit
 * rates and second amount whenever the pair changes.
 */
package com.sollaro.android.crypto.cryptoconverter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTFragment;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.model.Coin;
import com.sollaro.android.crypto.util.Formatters;
import com.sollaro.android.crypto.util.TTLog;
import com.sollaro.android.crypto.util.Util;

public class CryptoConverterFragment extends TTFragment {

    private ImageView firstCurrencyIcon;
    private ImageView secondCurrencyIcon;
    private TextView currencyLabelFirstRow;
    private TextView currencyLabelSecondRow;
    private TextView valueForOneFirstRow;
    private TextView valueForOneSecondRow;
    private EditText editTextFirstRow;
    private EditText editTextSecondRow;
    private ImageView replaceCurrency;
    /**
     * Kept so that selectedCoin can dismiss the dialog opened by the latest
     * openDialogForPickSymbol call.
     */
    private AlertDialog selectSymbolsAlertDialog;
    /**
     * Set by the label click listeners so that at most one flag is true at a time. selectedCoin
     * reads them to choose which coin to replace, then clears the flag it used.
     */
    private boolean currencyLabelFirstRowPressed = false;
    private boolean currencyLabelSecondRowPressed = false;

    /**
     * Both coins stay null until onResume finds a pair, and fillViews and onPause skip their work
     * while either one is null.
     */
    private Coin firstCoin;
    private Coin secondCoin;

    public static CryptoConverterFragment newInstance() {
        CryptoConverterFragment fragment = new CryptoConverterFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listActivity.setTitle(getString(R.string.crypto_converter_header));
    }

    @Override
    public void onResume() {
        super.onResume();

        // context is not declared in this class. It is filled from the host activity here when it
        // is still null, before the preferences and resources below use it.
        if (context == null) {
            context = getActivity();
        }

        toolbarCustomization();

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.sollaro.android.crypto", 0);

        // Both names must be present to restore the pair. Otherwise the first two coins are used,
        // and with fewer than two coins the pair already held, possibly null, is kept.
        if (sharedPreferences.contains("FIRST_COIN_NAME") && sharedPreferences.contains("SECOND_COIN_NAME")) {
            String firstCoinString = sharedPreferences.getString("FIRST_COIN_NAME", "");
            String secondCoinString = sharedPreferences.getString("SECOND_COIN_NAME", "");

            firstCoin = Util.findCoinByName(firstCoinString, DataConfiguration.getInstance().coins);
            secondCoin = Util.findCoinByName(secondCoinString, DataConfiguration.getInstance().coins);
        } else {
            if (DataConfiguration.getInstance().coins.size() > 1) {
                firstCoin = DataConfiguration.getInstance().coins.get(0);
                secondCoin = DataConfiguration.getInstance().coins.get(1);
            }
        }

        // On first creation fillViews already returned early in onCreateView because the coins
        // were still null, so this call is the one that fills the screen with the restored pair.
        fillViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        listActivity.hideBottomNavigation(false);
        hideSoftKeyBoard();

        // Only the names are stored; onResume maps them back to Coin objects from the current coin
        // list.
        if (firstCoin != null && secondCoin != null) {
            saveCoinsInSharedPreferences(firstCoin, secondCoin);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View cryptoConverter = inflater.inflate(R.layout.crypto_converter, container, false);
        createViews(cryptoConverter);
        // Must follow createViews, because fillViews writes into the views it finds. It does
        // nothing while either coin is null.
        fillViews();

        return cryptoConverter;
    }

    private void saveCoinsInSharedPreferences(Coin firstCoin, Coin secondCoin) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.sollaro.android.crypto", 0).edit();
        editor.putString("FIRST_COIN_NAME", firstCoin.name);
        editor.putString("SECOND_COIN_NAME", secondCoin.name);
        editor.apply();
    }

    private void createViews(View cryptoConverter) {
        firstCurrencyIcon = cryptoConverter.findViewById(R.id.firstCurrencyIcon);

        currencyLabelFirstRow = cryptoConverter.findViewById(R.id.currencyLabel_First_Row);
        // Each label click records which row is being changed before opening the picker.
        currencyLabelFirstRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currencyLabelFirstRowPressed = true;
                currencyLabelSecondRowPressed = false;
                openDialogForPickSymbol();
            }
        });

        currencyLabelSecondRow = cryptoConverter.findViewById(R.id.currencyLabel_Second_Row);
        currencyLabelSecondRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currencyLabelSecondRowPressed = true;
                currencyLabelFirstRowPressed = false;
                openDialogForPickSymbol();
            }
        });

        replaceCurrency =  cryptoConverter.findViewById(R.id.replaceCurrency);
        replaceCurrency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the pair and redraws. The amount typed in the first row stays, and the
                // second row is recalculated for the new direction.
                Coin tempCoin = firstCoin;
                firstCoin = secondCoin;
                secondCoin = tempCoin;
                fillViews();
            }
        });

        secondCurrencyIcon = cryptoConverter.findViewById(R.id.secondCurrencyIcon);

        editTextFirstRow = cryptoConverter.findViewById(R.id.editText_First_Row);
        editTextFirstRow.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.edit_text_in_focus_background);
                } else {
                    v.setBackgroundResource(R.drawable.converter_edit_text_background);
                }
            }
        });
        editTextFirstRow.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The focus check stops a feedback loop. Setting the second row's text fires that
                // row's watcher, but that row is not focused, so it only resizes and never writes
                // back into this row.
                if (editTextFirstRow.isFocused()) {

                    CharSequence firstRowUserInput = s;
                    resizeEditText(editTextFirstRow, firstRowUserInput);

                    // For example, 2 units of a coin priced 100 converted into one priced 4 gives
                    // 2 × 100 / 4 = 50.
                    String  secondRowCalculatedValue = calculatePriceBasedOnUserInput(firstCoin, secondCoin, firstRowUserInput);
                    editTextSecondRow.setText(secondRowCalculatedValue);
                }
                // Resizing also runs when the text was set from code by the other row's watcher or
                // by fillViews, so the written result fits its box too.
                CharSequence firstRowUserInput = s;
                resizeEditText(editTextFirstRow, firstRowUserInput);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editTextSecondRow = cryptoConverter.findViewById(R.id.editText_Second_Row);
        editTextSecondRow.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.edit_text_in_focus_background);
                } else {
                    v.setBackgroundResource(R.drawable.converter_edit_text_background);
                }
            }
        });
        editTextSecondRow.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirrors the first row: only typing while focused recalculates the first row. The
                // coin order is reversed here so the rate runs the other way.
                if (editTextSecondRow.isFocused()) {

                    CharSequence secondRowUserImput = s;
                    resizeEditText(editTextSecondRow, secondRowUserImput);

                    String firstRowCalculatedValue = calculatePriceBasedOnUserInput(secondCoin, firstCoin, secondRowUserImput);
                    editTextFirstRow.setText(firstRowCalculatedValue);
                }
                CharSequence secondRowUserImput = s;
                resizeEditText(editTextSecondRow, secondRowUserImput);

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        valueForOneFirstRow = cryptoConverter.findViewById(R.id.valueForOne_First_Row);
        valueForOneSecondRow = cryptoConverter.findViewById(R.id.valueForOne_Second_Row);

    }

    /**
     * Shrinks the font in steps as the text grows: up to 10 characters uses 22sp, 11 to 15 uses
     * 18sp, 16 to 20 uses 14sp, and anything longer uses 10sp. For example, a 12-character amount
     * is shown at 18sp.
     */
    private void resizeEditText(EditText editText, CharSequence s) {
        if (s.length() >= 0 && s.length() <= 10) {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        } else  if (s.length() > 10 && s.length() <= 15) {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18 );
        } else  if (s.length() > 15 && s.length() <= 20) {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 );
        } else  if (s.length() > 20) {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10 );
        }
    }

    /**
     * Redraws everything derived from the current pair, and is called after restoring, swapping or
     * picking a coin.
     */
    private void fillViews() {

        if (firstCoin == null || secondCoin == null) {
            return;
        }

        setIconDrawable(firstCoin, firstCurrencyIcon);
        currencyLabelFirstRow.setText(firstCoin.name);

        setIconDrawable(secondCoin, secondCurrencyIcon);
        currencyLabelSecondRow.setText(secondCoin.name);

        //fill texts for one
        valueForOneFirstRow.setText(calculatePriceForOne(firstCoin, secondCoin));
        // The second line uses the reversed pair, so with prices 100 and 4 the two lines carry
        // rates of 25 and 0.04 before formatting.
        valueForOneSecondRow.setText(calculatePriceForOne(secondCoin, firstCoin));

        //fill edit text
        String secondRowCalculatedValue = calculatePriceBasedOnUserInput(firstCoin, secondCoin, editTextFirstRow.getText());
        // The first row is treated as the source amount: its current text is converted and written
        // into the second row, replacing anything typed there.
        editTextSecondRow.setText(secondRowCalculatedValue);

    }

    private void setIconDrawable(Coin coin, ImageView imageView) {
        try {

            // getIdentifier returns 0 when no drawable has that name, which picks default_coin
            // below. Any exception leaves the icon as it was.
            String coinIconDrawableName = coin.getDrawableIconName();
            final int drawableResourceId = this.getResources()
                    .getIdentifier(coinIconDrawableName, "drawable", context.getPackageName());

            if (drawableResourceId > 0) {
                imageView.setImageDrawable(getResources().getDrawable(drawableResourceId));
            } else {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.default_coin));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds text of the form "1 <first name> = <rate> <second name>", where the rate is the first
     * price divided by the second and is passed to the formatter with 8. A second price of 0 gives
     * a rate of 0 instead of dividing. Any exception is logged and an empty string is returned.
     */
    private String calculatePriceForOne(Coin firstCoin, Coin secondCoin) {
        String calculatedPricevalue = "";
        try {
            double first = firstCoin.getPriceFloat();
            double second = secondCoin.getPriceFloat();
            StringBuilder sb = new StringBuilder();
            if (second != 0) {
                sb.append("1");
                sb.append(" " + firstCoin.name);
                sb.append(" " + "=");
                double division = first / second;
                calculatedPricevalue = String.valueOf(division);
                sb.append(" " + Formatters.formatToStandardNumber(calculatedPricevalue, 8));
                sb.append(" " + secondCoin.name);
            } else {
                sb.append("1");
                sb.append(" " + firstCoin.name);
                sb.append(" " + "=");
                sb.append(" " + 0);
                sb.append(" " + secondCoin.name);
            }

            return sb.toString();

        } catch (Exception ex) {
            TTLog.e("Exception", getActivity().getPackageName() + " CryptoConverterFragment  calculatePriceForOne " + ex.toString());
        }

        return "";
    }

    /**
     * Converts an amount of firstCoin into secondCoin. Commas are dropped and a leading dot gets a
     * 0, so ".5" becomes "0.5". Empty text, or text not starting with a digit, gives an empty
     * result. Otherwise the amount is multiplied by the first price, divided by the second, then
     * formatted; for example, "1,000" of a coin priced 2 into one priced 4 gives 500. Exceptions
     * are logged and give an empty string.
     */
    private String calculatePriceBasedOnUserInput(Coin firstCoin, Coin secondCoin, CharSequence userInputEditText1) {
        String bindingValue = userInputEditText1.toString().replace(",", "");

        try {
            if (bindingValue.length() > 0) {

                StringBuilder sb = new StringBuilder(bindingValue.length());
                sb.append(bindingValue);

                bindingValue = sb.toString();
                bindingValue = bindingValue.replace(",", "");

                if (bindingValue.startsWith(".")) {
                    bindingValue = "0" + bindingValue;
                }

                boolean beginsFromNumber = Character.isDigit(bindingValue.charAt(0));

                if (beginsFromNumber) {
                    double convertedDouble = Formatters.parseStringToDouble(bindingValue);
                    double coefficient = (firstCoin.getPriceFloat() * convertedDouble) / secondCoin.getPriceFloat();

                    bindingValue = String.valueOf(coefficient);

                    bindingValue = Formatters.formatToStandardNumber(bindingValue, 8);
                } else {
                    bindingValue = "";
                }
            } else {
                bindingValue = "";
            }
            return bindingValue;

        } catch (Exception ex) {
            TTLog.e("Exception", getActivity().getPackageName() + " CryptoConverterFragment  calculatePriceBasedOnUserInput " + Util.throwableStackTraceToString(ex));
        }

        return "";
    }

    private void hideSoftKeyBoard() {
        // hideSoftInputFromWindow needs a window token, so when nothing holds focus the decor
        // view's token is used instead.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm.isAcceptingText()) {
            View focusedView = getActivity().getCurrentFocus();
            if (focusedView == null) {
                focusedView = getActivity().getWindow().getDecorView();
            }
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    private void openDialogForPickSymbol() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // A new adapter over the full coin list is built for each dialog, so every search starts
        // unfiltered. It gets this fragment so that row taps reach selectedCoin.
        final CryptoConverterAdapter currencyConverterAdapter = new CryptoConverterAdapter(getActivity(), DataConfiguration.getInstance().coins, CryptoConverterFragment.this);

        View view = inflater.inflate(R.layout.dialog_symbol_list, null);

        final ListView listView = view.findViewById(R.id.listView);
        listView.setSelector(getActivity().getDrawable(R.drawable.list_selector));

        view.findViewById(R.id.footer).setVisibility(View.GONE);

        final EditText editText = view.findViewById(R.id.editText);
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filter.filter works asynchronously and publishes its results to the adapter. The
                // search loupe icon is shown only while the box is empty.
                currencyConverterAdapter.getFilter().filter(s);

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

        listView.setAdapter(currencyConverterAdapter);

        builder.setView(view);

        selectSymbolsAlertDialog = builder.create();
        selectSymbolsAlertDialog.show();
    }

    /**
     * Called from a row tap in the picker adapter. If neither flag is set, nothing changes and the
     * dialog stays open.
     */
    public void selectedCoin(Coin coin) {

        if (currencyLabelFirstRowPressed) {
            firstCoin = coin;
            currencyLabelFirstRowPressed = false;
            // Redraws before dismissing. The first row's amount is kept, and the second row is
            // recalculated with the new coin.
            fillViews();
            selectSymbolsAlertDialog.dismiss();
        } else if (currencyLabelSecondRowPressed) {
            secondCoin = coin;
            currencyLabelSecondRowPressed = false;
            fillViews();
            selectSymbolsAlertDialog.dismiss();
        }
    }
}
