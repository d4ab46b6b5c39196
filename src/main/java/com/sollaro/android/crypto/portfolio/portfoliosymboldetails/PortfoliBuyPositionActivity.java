/*
 * Screen for adding a buy of the first symbol in DataConfiguration.buyPositionSymbols to the
 * selected portfolio page. onCreate fills in the name, market, last quote and change, and
 * pre-fills the price with the last quote and the date with today. The buy button sends shares,
 * price and an ISO date string through PorfolioBuyPositionExecutor, which reports back to
 * buyPositionResult. On a "0" result, the position data is fetched again with
 * PortfolioPositionDataFetcher. Its portfolioPositionResult callback closes the screen on "0", so
 * the screen finishes only after the refresh succeeds.
 */
package com.sollaro.android.crypto.portfolio.portfoliosymboldetails;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Selection;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.portfoliofetcher.PorfolioBuyPositionExecutor;
import com.sollaro.android.crypto.datafetching.portfoliofetcher.PortfolioPositionDataFetcher;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.util.Formatters;
import com.sollaro.android.crypto.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PortfoliBuyPositionActivity extends AppCompatActivity implements PorfolioBuyPositionExecutor.IBuyPositionConsumer, PortfolioPositionDataFetcher.IPortfolioPositionDataConsumer {

    private Symbol selectedSymbol;
    private TextView dateBuy;
    private EditText symbolPriceEditText;
    /**
     * ISO date string sent with the buy; set to today in onCreate and replaced only when the date
     * dialog's Ok is pressed.
     */
    private String selectedDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_portfoli_buy_position);
        ImageView backArrow = findViewById(R.id.backArrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Only the first element is used; an empty list would throw here.
        selectedSymbol = DataConfiguration.getInstance().buyPositionSymbols.get(0);
        ImageView coinIcon = findViewById(R.id.coinIcon);
        TextView coinName = findViewById(R.id.coinName);
        coinName.setText(selectedSymbol.getName());

        TextView marketName = findViewById(R.id.marketName);
        marketName.setText(selectedSymbol.stockExchangeName);

        TextView lastValue = findViewById(R.id.lastValue);
        lastValue.setText(selectedSymbol.quote.getLast());

        TextView changePercent = findViewById(R.id.changePercent);
        changePercent.setText(selectedSymbol.quote.getChangePercent());
        // Positive is green, negative is red and anything else is white.
        if (selectedSymbol.quote.isChangePositive()) {
            changePercent.setTextColor(ContextCompat.getColor(this, R.color.text_change_green));
        } else if (selectedSymbol.quote.isChangeNegative())
            changePercent.setTextColor(ContextCompat.getColor(this, R.color.text_change_red));
        else
            changePercent.setTextColor(Color.WHITE);

        EditText sharesAmount = findViewById(R.id.sharesAmount);
        sharesAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Puts the cursor at the end of the text on focus, so typing appends to the
                    // current value.
                    Selection.setSelection(sharesAmount.getText(), sharesAmount.getText().length());
                } else {
                    // Only values above 1 are reformatted on focus loss; an entry such as "0.5" is
                    // left exactly as typed.
                    if (!sharesAmount.getText().toString().isEmpty() && Formatters.parseStringToDouble(sharesAmount.getText().toString()) > 1) // When we focus out from editText and value is not empty then we reformat the value
                    {
                        sharesAmount.setText(Util.setValueByUserInput(sharesAmount.getText().toString()));
                    }
                }
            }
        });

        symbolPriceEditText = findViewById(R.id.symbolPrice);
        // Pre-filled with the last quote, so the buy goes at market price unless the user edits
        // it.
        symbolPriceEditText.setText(selectedSymbol.quote.getLast());

        dateBuy = findViewById(R.id.dateBuy);
        dateBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPickDateDialog();
            }
        });

        symbolPriceEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Selection.setSelection(symbolPriceEditText.getText(), symbolPriceEditText.getText().length());
                } else {  // When we focus out from editText and value is not empty then we reformat the value
                    if (!symbolPriceEditText.getText().toString().isEmpty() && Formatters.parseStringToDouble(symbolPriceEditText.getText().toString()) > 1) {
                        symbolPriceEditText.setText(Util.setValueByUserInput(symbolPriceEditText.getText().toString()));
                    }
                }
            }
        });

        // Default date is today, shown as e.g. "March 05, 2021"; the ISO form is kept separately
        // for the request.
        Date date = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
        String dateValue = dateFormat.format(date);
        selectedDate = Formatters.formatToISODateTimeString(date);
        dateBuy.setText(dateValue);

        String resourceString = Util.drawableCoinIconNameCorrection(selectedSymbol.getName());
        resourceString = Util.getStringResourceByName(resourceString, this);
        int resId = getResources().getIdentifier(resourceString, "drawable", AppConstants.packageName);
        // When no drawable matches, the layout's own icon is left in place.
        if (resId > 0)
            coinIcon.setImageResource(resId);

        TextView buyPositionButton = findViewById(R.id.buyPositionButton);
        buyPositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty shares field falls back to its hint text; commas are stripped so
                // grouped values parse, e.g. "1,250.50" becomes "1250.50".
                String sharesValue = sharesAmount.getText().toString().isEmpty() ? sharesAmount.getHint().toString() : sharesAmount.getText().toString();
                sharesValue = sharesValue.replace(",", "");
                String symbolPriceValue = symbolPriceEditText.getText().toString().isEmpty() ? selectedSymbol.quote.getLast() : symbolPriceEditText.getText().toString();
                symbolPriceValue = symbolPriceValue.replace(",", "");
                // Only the price is checked before sending; zero, negative or unparseable prices
                // show a toast instead.
                if (Formatters.parseStringToDouble(symbolPriceValue) > 0) {
                    PorfolioBuyPositionExecutor porfolioBuyPositionExecutor = new PorfolioBuyPositionExecutor(PortfoliBuyPositionActivity.this);
                    // The executor calls buyPositionResult on this activity when the request
                    // completes.
                    porfolioBuyPositionExecutor.buyPortfolioPosition(PortfoliBuyPositionActivity.this,
                            selectedSymbol.id,
                            DataConfiguration.getInstance().selectedPortfolioPage.getId(),
                            sharesValue, symbolPriceValue, selectedDate);
                } else {
                    Toast.makeText(PortfoliBuyPositionActivity.this, R.string.price_can_not_be, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void buyPositionResult(String errorCode) {
        // Any code other than "0" is ignored, so the screen stays open with no message.
        if (errorCode.equalsIgnoreCase("0")) {
            Toast.makeText(this, getString(R.string.symbol) + selectedSymbol.getName() + getString(R.string.successfully_added), Toast.LENGTH_SHORT).show();
            // Refreshes the selected page's positions; the screen closes in
            // portfolioPositionResult only after this refresh succeeds.
            new PortfolioPositionDataFetcher(this, DataConfiguration.getInstance().selectedPortfolioPage).getPortfolioPositionData(this, DataConfiguration.getInstance().selectedPortfolioPage.getId());
        }
    }

    @Override
    public void portfolioPositionResult(String errorCode) {
        if (errorCode.equalsIgnoreCase("0")) {
            finish();
        }
    }

    private void openPickDateDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        final View pickDateDialog = getLayoutInflater().inflate(R.layout.pick_date_dialog, null);
        alertDialog.setView(pickDateDialog);

        final AlertDialog alertDialogMain = alertDialog.create();

        final DatePicker datePicker = pickDateDialog.findViewById(R.id.datePicker);

        // The same Calendar is changed by the picker listener and read by Ok, so Ok sees the last
        // picked day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // set(year, month, day) keeps the current time of day, so the ISO string carries
                // the dialog's opening time.
                calendar.set(year, monthOfYear, dayOfMonth);
            }
        });

        TextView ok = pickDateDialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picked day is formatted twice, once for display and once as the ISO value
                // used in the buy request.
                Date date = calendar.getTime();
                DateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
                String dateValue = dateFormat.format(date);
                dateBuy.setText(dateValue);
                selectedDate = Formatters.formatToISODateTimeString(calendar.getTime());
                alertDialogMain.dismiss();
            }
        });

        TextView cancel = pickDateDialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogMain.dismiss();
            }
        });

        // Not cancelable, so only Ok or Cancel closes the dialog; Cancel keeps the earlier date.
        alertDialogMain.setCancelable(false);
        alertDialogMain.show();
    }

    /**
     * Parses the text to a number rounded to 2 decimals and formats it back in standard form; the
     * focus listeners call the Util version instead.
     */
    private String setValueByUserInput(String value) {
        Number parsedValue = Formatters.parseStandardNumber(value, 2);
        return Formatters.formatToStandardNumber(parsedValue.doubleValue(), 2);
    }
}
