/*
 * Lets the user sell shares from one portfolio position. onCreate reads the position index from
 * the intent and looks the position up in the shared DataConfiguration's selected portfolio page.
 * It then fills the header from that position and its symbol's quote, and sets up the amount,
 * price and sell-date inputs. The sell button submits through PortfolioSellPositionExecutor, and a
 * result of "0" in sellPositionResult starts a PortfolioPositionDataFetcher refetch. A "0" from
 * that refetch in portfolioPositionResult finishes the activity. selectedDate carries the chosen
 * sell date from the date dialog to the request.
 */
package com.sollaro.android.crypto.portfolio.portfoliosymboldetails;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.portfoliofetcher.PortfolioPositionDataFetcher;
import com.sollaro.android.crypto.datafetching.portfoliofetcher.PortfolioSellPositionExecutor;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.model.portfoliomodel.PortfolioPage;
import com.sollaro.android.crypto.model.portfoliomodel.Position;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.util.Formatters;
import com.sollaro.android.crypto.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PortfolioSellPositionActivity extends AppCompatActivity implements PortfolioSellPositionExecutor.ISellPositionConsumer,
        PortfolioPositionDataFetcher.IPortfolioPositionDataConsumer {

    /**
     * The same key serves as the extra read from this activity's intent and the extra passed to
     * the details screen it opens.
     */
    private static String SELECTED_SYMBOL_KEY = "SELECTED_SYMBOL_KEY";
    private PortfolioPage portfolioPage;
    private Symbol selectedSymbol;
    private Position position;
    private EditText symbolPriceEditText;
    private int selectedSymbolIndex;
    /**
     * The ISO date-time string sent with the sell request. It starts as today and is replaced when
     * the date dialog is confirmed.
     */
    private String selectedDate;
    private TextView dateSell;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is hidden, and the layout's own back arrow finishes the activity instead.
        getSupportActionBar().hide();
        setContentView(R.layout.activity_portfolio_sell_position);

        // A missing extra gives -1. The lookup below uses the index without a check, so it must
        // point at an existing position.
        selectedSymbolIndex = getIntent().getIntExtra(SELECTED_SYMBOL_KEY, -1);

        ImageView backButton = findViewById(R.id.backArrow);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        portfolioPage = DataConfiguration.getInstance().selectedPortfolioPage;
        // The position list holds untyped entries, so each one is cast to Position.
        position = (Position) DataConfiguration.getInstance().selectedPortfolioPage.getPositionArrayList().get(selectedSymbolIndex);
        selectedSymbol = position.getSymbol();

        ImageView coinIcon = findViewById(R.id.coinIcon);
        // The icon resource name is derived from the coin name through two Util helpers.
        // getIdentifier returns 0 when no drawable matches, and then the icon keeps its layout
        // default.
        String drawableCoinIconString = Util.getStringResourceByName(
                Util.drawableCoinIconNameCorrection(selectedSymbol.getName()), this);
        int drawableCoinIconId = getResources().getIdentifier(drawableCoinIconString, "drawable", AppConstants.packageName);
        if (drawableCoinIconId > 0) {
            coinIcon.setImageResource(drawableCoinIconId);
        }

        TextView coinName = findViewById(R.id.coinName);
        coinName.setText(selectedSymbol.getName());

        TextView marketName = findViewById(R.id.marketName);
        marketName.setText(selectedSymbol.stockExchangeName);

        TextView coinPrice = findViewById(R.id.lastValue);
        coinPrice.setText(selectedSymbol.quote.getLast());

        TextView coinPercentage = findViewById(R.id.changePercent);
        coinPercentage.setText(selectedSymbol.quote.getChangePercent());
        // The change percentage shows green for a rise, red for a fall and white when the quote
        // reports neither.
        if (selectedSymbol.quote.isChangePositive()) {
            coinPercentage.setTextColor(ContextCompat.getColor(this, R.color.text_change_green));
        } else if (selectedSymbol.quote.isChangeNegative()) {
            coinPercentage.setTextColor(ContextCompat.getColor(this, R.color.text_change_red));
        } else {
            coinPercentage.setTextColor(Color.WHITE);
        }

        Date purchaseDate = position.getDateTrade();
        // The pattern gives the full month name, a two-digit day and a four-digit year, in the
        // device's default locale.
        String formattedDate = new SimpleDateFormat("MMMM dd, yyyy").format(purchaseDate);

        TextView purchaseDateTextView = findViewById(R.id.dateValue);
        purchaseDateTextView.setText(formattedDate);

        TextView cost = findViewById(R.id.costValue);
        // The cost field shows the page's getTotalBalance value through String.valueOf, with no
        // number formatting.
        cost.setText(String.valueOf(portfolioPage.getTotalBalance()));

        TextView profitLoss = findViewById(R.id.profitLossValue);
        // The profit/loss field shows the position's percentage value in the portfolio currency,
        // unformatted.
        profitLoss.setText(String.valueOf(position.getPercentageValueInPfCurrency()));

        final EditText sharesAmount = findViewById(R.id.sharesAmount);
        sharesAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Putting the caret at the end on focus lets the user extend the current text.
                if (hasFocus) {
                    Selection.setSelection(sharesAmount.getText(), sharesAmount.getText().length());
                } else {
                    // When the field loses focus, values above 1 are reformatted with
                    // Util.setValueByUserInput. Empty text and values up to 1 stay as typed.
                    if (!sharesAmount.getText().toString().isEmpty()
                            && Formatters.parseStringToDouble(sharesAmount.getText().toString()) > 1) {
                        sharesAmount.setText(Util.setValueByUserInput(sharesAmount.getText().toString()));
                    }
                }
            }
        });
        sharesAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().isEmpty()) {
                    // Commas are removed before parsing, so "1,250.5" parses as 1250.5.
                    double currentSymbolPrice = Formatters.parseStringToDouble(s.toString().replace(",", ""));
                    if (currentSymbolPrice > position.getShares() || currentSymbolPrice < 0) {
                        // Only marks the field: the amount must lie between 0 and the position's
                        // shares. The sell button checks the same bounds.
                        sharesAmount.setError("Incorrect number");
                    }
                }
            }
        });

        symbolPriceEditText = findViewById(R.id.symbolPrice);
        // The price field is prefilled with the last quote.
        symbolPriceEditText.setText(selectedSymbol.quote.getLast());

        dateSell = findViewById(R.id.dateSell);
        dateSell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPickDateDialog();
            }
        });

        // Follows the same focus rules as the amount field: caret to the end on focus,
        // reformatting above 1 on exit.
        symbolPriceEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Selection.setSelection(symbolPriceEditText.getText(), symbolPriceEditText.getText().length());
                } else {
                    if (!symbolPriceEditText.getText().toString().isEmpty()
                            && Formatters.parseStringToDouble(symbolPriceEditText.getText().toString()) > 1) {
                        symbolPriceEditText.setText(Util.setValueByUserInput(symbolPriceEditText.getText().toString()));
                    }
                }
            }
        });

        //  set date equal to today`s by default
        Date date = Calendar.getInstance().getTime();
        String todayDate = new SimpleDateFormat("MMMM dd, yyyy").format(date);
        // The label shows a readable date, while selectedDate keeps the ISO form that the request
        // needs.
        selectedDate = Formatters.formatToISODateTimeString(date);
        dateSell.setText(todayDate);

        TextView sellPosition = findViewById(R.id.sellPosition);
        sellPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String shares;
                String marketPrice;
                // An empty amount field falls back to its hint text.
                if (sharesAmount.getText().toString().isEmpty()) {
                    shares = sharesAmount.getHint().toString();
                } else shares = sharesAmount.getText().toString().replace(",", "");

                // The bounds check runs only on a typed amount; the hint fallback goes to the
                // request as it is.
                if (!sharesAmount.getText().toString().isEmpty()) {
                    double sharesValue = Formatters.parseStringToDouble(shares);
                    if (sharesValue > position.getShares() || sharesValue < 0) {
                        sharesAmount.setError("Incorrect number");
                        // Returning here keeps an out-of-range amount from being submitted.
                        return;
                    }
                }

                // An empty price falls back to the last quote, and a typed price has its commas
                // stripped.
                if (symbolPriceEditText.getText().toString().isEmpty()) {
                    marketPrice = selectedSymbol.quote.getLast();
                } else marketPrice = symbolPriceEditText.getText().toString().replace(",", "");

                // The activity is passed as the consumer, so the executor reports back through
                // sellPositionResult.
                PortfolioSellPositionExecutor portfolioSellPositionExecutor = new PortfolioSellPositionExecutor(PortfolioSellPositionActivity.this);
                portfolioSellPositionExecutor.sellPortfolioSymbol(PortfolioSellPositionActivity.this, portfolioPage.getId(), position.getId(), shares, marketPrice, selectedDate);
            }
        });

        TextView coinDetails = findViewById(R.id.coinDetails);
        coinDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PortfolioSellPositionActivity.this, PortfolioSymbolDetailsActivity.class);
                // Passes the same index, so the details screen looks up the same position.
                intent.putExtra(SELECTED_SYMBOL_KEY, selectedSymbolIndex);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds a non-cancelable dialog with a DatePicker. Only OK copies the picked date into the
     * label and into selectedDate; Cancel leaves both unchanged.
     */
    private void openPickDateDialog() {
        // custom dialog
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        final View customView = getLayoutInflater().inflate(R.layout.pick_date_dialog, null);
        builder.setView(customView);

        final android.app.AlertDialog alertDialog = builder.create();

        final DatePicker datePicker = (DatePicker) customView.findViewById(R.id.datePicker);
        final Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(System.currentTimeMillis());

        // The picker starts on today. Calendar months are zero-based like DatePicker's
        // monthOfYear, so the values pass straight through.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // set(year, month, day) changes only the date fields. The time of day from when
                // the dialog opened stays, and it ends up in selectedDate.
                calendar.set(year, monthOfYear, dayOfMonth);
            }
        });

        TextView ok = customView.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date purchaseDate = calendar.getTime();
                String formattedDate = new SimpleDateFormat("MMMM dd, yyyy").format(purchaseDate);
                dateSell.setText(formattedDate);
                selectedDate = Formatters.formatToISODateTimeString(calendar.getTime());
                alertDialog.dismiss();
            }
        });

        TextView cancel = customView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // Because the dialog is not cancelable, tapping outside it or pressing back does not close
        // it; only OK and Cancel do.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    @Override
    public void sellPositionResult(String result) {
        // Only a result equal to "0", compared ignoring case, starts the refetch. Any other value
        // leaves the screen open with no message.
        if (result.equalsIgnoreCase("0")) {
            // The refetch result comes back through portfolioPositionResult.
            PortfolioPositionDataFetcher positionDataFetcher = new PortfolioPositionDataFetcher(this, DataConfiguration.getInstance().selectedPortfolioPage);
            positionDataFetcher.getPortfolioPositionData(this, portfolioPage.getId());
        }
    }

    private String setValueByUserInput(String valueToBeFormatted) {
        // Parses the text as a standard number with 2 decimals, then formats the double back with
        // 2 decimals.
        return Formatters.formatToStandardNumber(Formatters.parseStandardNumber(valueToBeFormatted, 2).doubleValue(), 2);
    }

    @Override
    public void portfolioPositionResult(String result) {
        // The activity finishes only when the refetch also reports "0"; otherwise it stays open.
        if (result.equalsIgnoreCase("0")) {
            finish();
        }
    }
}
