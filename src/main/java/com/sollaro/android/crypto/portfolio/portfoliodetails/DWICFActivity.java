/*
 * Lets the user record one of four kinds of cash movement (deposit, withdrawal, income or cost)
 * against the portfolio held in DataConfiguration's selectedPortfolioPage, and closes once the
 * server has been updated. onCreate reads the kind from the launching intent, sets the title and
 * button label, shows the portfolio's current figures and sets the date to today. The button sends
 * the amount, the mapped cash type, the chosen date and the comment through
 * PortfolioCashAccountDataFetcher. A "0" reply starts a reload of position data through
 * PortfolioPositionDataFetcher, and a "0" reply to that finishes the activity. selectedDate is the
 * state shared between the date picker and the submit handler.
 */
package com.sollaro.android.crypto.portfolio.portfoliodetails;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Selection;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.portfoliofetcher.PortfolioCashAccountDataFetcher;
import com.sollaro.android.crypto.datafetching.portfoliofetcher.PortfolioPositionDataFetcher;
import com.sollaro.android.crypto.model.portfoliomodel.PortfolioPage;
import com.sollaro.android.crypto.util.Formatters;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DWICFActivity extends AppCompatActivity implements PortfolioCashAccountDataFetcher.IPortfolioCashAccountConsumer, PortfolioPositionDataFetcher.IPortfolioPositionDataConsumer {

    /**
     * These four constants are the values expected in the intent extra named by DWIC_TYPE_KEY, and
     * both getCashType and setAppropriateTitle switch on them.
     */
    public static final String DEPOSIT = "DEPOSIT";
    public static final String WITHDRAWAL = "WITHDRAWAL";
    public static final String INCOME = "INCOME";
    public static final String COST = "COST";
    private static final String DWIC_TYPE_KEY = "DWIC_TYPE_KEY";

    /**
     * Must be non-null, because a Java switch on a null String throws, and it should match one of
     * the four constants.
     */
    private String DWIC_TYPE;
    /**
     * ISO date-time string sent with the request; it is set to now in onCreate and replaced only
     * when OK is pressed in the picker.
     */
    private String selectedDate;
    private TextView dwicfTypeTitle;
    private TextView dwicfButton;
    private TextView date;
    private PortfolioPage portfolioPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_dwicfragment);

        DWIC_TYPE = getIntent().getStringExtra(DWIC_TYPE_KEY);
        dwicfTypeTitle = findViewById(R.id.dwicfTypeTitle);
        ImageView backArrow = findViewById(R.id.backArrow);
        dwicfButton = findViewById(R.id.dwicfButton);

        backArrow.setOnClickListener(v -> {
            finish();
        });

        setAppropriateTitle(DWIC_TYPE);

        // Read once here, so the singleton's selectedPortfolioPage must be set before this screen
        // opens; the fetch callback reads it again from the singleton.
        portfolioPage = DataConfiguration.getInstance().selectedPortfolioPage;

        TextView portfolioName = findViewById(R.id.portfolioName);
        TextView portfolioValue = findViewById(R.id.depositeAmountValue);
        TextView cashAccountValue = findViewById(R.id.cashAccountValue);
        TextView otherIncomeValue = findViewById(R.id.otherIncomeValue);
        TextView totalAssetsValue = findViewById(R.id.totalAssetsValue);

        portfolioName.setText(portfolioPage.getName());
        // Each figure is parsed, reformatted to two decimal places and given a "$ " prefix.
        portfolioValue.setText("$ " + Formatters.parseAndFormatNumber(portfolioPage.getCapitalString(), 2));
        cashAccountValue.setText("$ " + Formatters.parseAndFormatNumber(portfolioPage.getCashAccountString(), 2));
        otherIncomeValue.setText("$ " + Formatters.parseAndFormatNumber(portfolioPage.getOtherRevenuesExpenditures(), 2));
        totalAssetsValue.setText("$ " + Formatters.parseAndFormatNumber(portfolioPage.getTotalAssets(), 2));

        EditText amountEditText = findViewById(R.id.amountEditText);

        // On gaining focus the cursor moves to the end of the text; on losing focus any non-empty
        // amount is rewritten through setValueByUserInput.
        amountEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                Selection.setSelection(amountEditText.getText(), amountEditText.getText().length());
            } else {
                if (!amountEditText.getText().toString().isEmpty()) {
                    String amount = amountEditText.getText().toString();
                    amountEditText.setText(setValueByUserInput(amount));
                }
            }
        });

        EditText commentEditText = findViewById(R.id.commentEditText);
        date = findViewById(R.id.date);

        date.setOnClickListener(v -> {
            openPickDateDialog();
        });

        // Set initial date to current date.
        Date currentDate = Calendar.getInstance().getTime();
        // The display uses the full month name, a two-digit day and a four-digit year, while the
        // request uses the separate ISO string kept in selectedDate.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
        String convertedDate = sdf.format(currentDate);
        selectedDate = Formatters.formatToISODateTimeString(currentDate);
        date.setText(convertedDate);

        dwicfButton.setOnClickListener(v -> {
            // An empty amount only shows a toast and nothing is sent.
            if (amountEditText.getText().toString().isEmpty()){
                Toast.makeText(this, R.string.amount_can_not_be_empty, Toast.LENGTH_LONG).show();
            } else {
                String cashType = getCashType(DWIC_TYPE);
                // Grouping commas left by the formatter are stripped before sending, so "1,250.00"
                // goes out as "1250.00".
                String amount = amountEditText.getText().toString().replace(",","");
                new PortfolioCashAccountDataFetcher(this).getCashAccount(this, portfolioPage.getId(), amount, cashType, selectedDate, commentEditText.getText().toString().toString());
            }
        });
    }

    @Override
    public void portfolioCashAccountResult(String cashStructureId) {
        if (cashStructureId.equalsIgnoreCase("0")){
            new PortfolioPositionDataFetcher(this, DataConfiguration.getInstance().selectedPortfolioPage).getPortfolioPositionData(this, DataConfiguration.getInstance().selectedPortfolioPage.getId());
        }
    }

    /**
     * Maps the screen's kind to the cash type string sent with the request; any other value yields
     * an empty string.
     */
    private String getCashType(String dwicType) {
        switch (dwicType) {
            case DEPOSIT:
                return "InPayment";
            case WITHDRAWAL:
                return "OutPayment";
            case INCOME:
                return "Income";
            case COST:
                return "Cost";
            default:
                return "";
        }
    }

    /**
     * Gives the title and the button the same localized label; a value outside the four constants
     * leaves both unchanged.
     */
    private void setAppropriateTitle(String dwicType) {
        switch (dwicType) {
            case DEPOSIT:
                dwicfTypeTitle.setText(getString(R.string.deposit));
                dwicfButton.setText(getString(R.string.deposit));
                break;
            case WITHDRAWAL:
                dwicfTypeTitle.setText(getString(R.string.withdrawal));
                dwicfButton.setText(getString(R.string.withdrawal));
                break;
            case INCOME:
                dwicfTypeTitle.setText(getString(R.string.income));
                dwicfButton.setText(getString(R.string.income));
                break;
            case COST:
                dwicfTypeTitle.setText(getString(R.string.cost));
                dwicfButton.setText(getString(R.string.cost));
                break;
        }
    }

    /**
     * Shows a date picker that starts on today and commits the choice only when OK is pressed.
     */
    private void openPickDateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.pick_date_dialog, null);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();

        DatePicker datePicker = view.findViewById(R.id.datePicker);
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                // Only the year, month and day change, and the calendar keeps its current time of
                // day; monthOfYear is zero-based, the same as Calendar's month field.
                calendar.set(year, monthOfYear, dayOfMonth);
            }
        });

        TextView ok = view.findViewById(R.id.ok);
        TextView cancel = view.findViewById(R.id.cancel);

        // The shown date and selectedDate are both taken from the same calendar, so the two stay
        // in step.
        ok.setOnClickListener(v -> {

            Date newDate = calendar.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
            String convertedDate = sdf.format(newDate);

            date.setText(convertedDate);
            selectedDate = Formatters.formatToISODateTimeString(calendar.getTime());

            alertDialog.dismiss();
        });

        cancel.setOnClickListener(v -> {
            alertDialog.dismiss();
        });

        // The dialog is not cancelable, so back presses and outside taps do not close it; only OK
        // or Cancel do.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Parses the typed amount to two decimals and formats it back, so after focus leaves the field
     * it holds the standard two-decimal form.
     */
    private String setValueByUserInput(String amount) {
        Number number = Formatters.parseStandardNumber(amount, 2);
        return Formatters.formatToStandardNumber(number.doubleValue(), 2);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    public void portfolioPositionResult(String success) {
        if (success.equalsIgnoreCase("0")){
            finish();
        }
    }
}
