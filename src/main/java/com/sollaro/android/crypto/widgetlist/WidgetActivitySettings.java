/*
 * Lets the user choose which watchlist the widget shows and how many widget update calls pass
 * between refreshes, saving both in WidgetSharedPreferences. The watchlist list comes from
 * DataConfiguration, or is fetched first if it is empty and the user is logged in. Its OK button
 * stores the chosen id and broadcasts USER_PICK_WATCHLIST_ACTION, so MyWidgetProvider reloads the
 * list at once. The interval dialog stores its value in two forms, and MyWidgetProvider.onUpdate
 * reads the string form.
 */
package com.sollaro.android.crypto.widgetlist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.dataconfiguration.DataConfiguration;
import com.sollaro.android.crypto.datafetching.watchlistfetcher.WatchlistSummaryFetcher;
import com.sollaro.android.crypto.model.WatchlistSummary;
import com.sollaro.android.crypto.util.AppConstants;
import com.sollaro.android.crypto.util.Util;

import java.util.ArrayList;

/**
 * Activity for widget settings where user choose watchlist and update interval
 */
public class WidgetActivitySettings extends AppCompatActivity
        implements WatchlistSummaryFetcher.IWatchlistSummaryConsumer {

    private static final String LIST_PREFERENCE_KEY = "interval_list";
    /**
     * Integer copy of the interval, used only to preselect the matching radio button when the
     * dialog reopens.
     */
    private static final String SELECTED_LIST_VALUE = "selected_value";

    /**
     * Index into watchlistSummaries of the last saved pick, used to pre-check that button.
     */
    public static final String SELECTED_WATCHLIST_POSITION = "SELECTED_WATCHLIST_POSITION";

    private SharedPreferences sharedPreferences;

    private RadioButton radio30minutes, radio1hour, radio2hours, radio4hours, radio6hours, radio12hours, radioEveryDay;

    private AlertDialog watchlistDialog;
    private ArrayList<WatchlistSummary> watchlistSummaries;
    /**
     * A field, so a pick made in one opening of the dialog is still held when it is opened again;
     * -1 means nothing has been picked in this activity yet.
     */
    int selectedWatchlistPosition = -1;
    /**
     * Set by the interval radio listener; it stays -1 only if the stored value matches none of the
     * seven buttons.
     */
    private int checkedValue = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // May be null or empty, and the watchlist box click handles both cases by fetching.
        watchlistSummaries = DataConfiguration.getInstance(this).watchlistSummaries;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_widget_settings);

        // The same preferences file MyWidgetProvider and ListViewWidgetService read.
        sharedPreferences = getSharedPreferences("WidgetSharedPreferences", Context.MODE_PRIVATE);

        RelativeLayout updatesIntervalBox = findViewById(R.id.updatesIntervalBox);
        updatesIntervalBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUpdatesIntervalDialog();
            }
        });

        RelativeLayout userChooseWatchlistBox = findViewById(R.id.watchlistBox);
        userChooseWatchlistBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a user token only a toast is shown, and no watchlist dialog or fetch
                // takes place.
                if (AppConstants.hasUserToken(WidgetActivitySettings.this)) {

                    if (watchlistSummaries != null && !watchlistSummaries.isEmpty()) {
                        openWatchlistDialog();
                    } else {

                        // The result comes back through watchlistSummaryFetched, which opens the
                        // dialog once the fetch succeeds.
                        new WatchlistSummaryFetcher(WidgetActivitySettings.this)
                                .getWatchlistSummary(WidgetActivitySettings.this,
                                        "WidgetActivitySettings");
                    }

                } else {
                    Util.showToast(WidgetActivitySettings.this,
                            getString(R.string.you_must_logged_in));
                }
            }
        });
    }

    @Override
    public void watchlistSummaryFetched(String result) {
        // Only a "0" result reloads the summaries and opens the dialog; any other result does
        // nothing here.
        if (result.equalsIgnoreCase("0")) {
            watchlistSummaries = DataConfiguration.getInstance().watchlistSummaries;
            openWatchlistDialog();
        }
    }

    private void openWatchlistDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        final View dialogLayout = getLayoutInflater().inflate(R.layout.pick_watchlist_portfolio_dialog, null);
        int savedPosition = sharedPreferences.getInt(SELECTED_WATCHLIST_POSITION,-1);

        RadioGroup listRadioGroup = dialogLayout.findViewById(R.id.radioGroup);

        int rbCount = watchlistSummaries.size();
        final RadioButton radioButtons[] = new RadioButton[rbCount];

        for(int index = 0; index <rbCount; index++) {

            radioButtons[index] = new RadioButton(WidgetActivitySettings.this);
            radioButtons[index].setTextColor(getResources().getColor(R.color.text_white));
            radioButtons[index].setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.text_white)));

            radioButtons[index].setHighlightColor(getResources().getColor(R.color.text_white));

            radioButtons[index].setText(watchlistSummaries.get(index).getName());
            // Using the list index as the view id makes the checkedId in the listener equal to the
            // position in watchlistSummaries.
            radioButtons[index].setId(index);

            // Pre-checked before the change listener is attached, so this does not set
            // selectedWatchlistPosition.
            if (savedPosition == index) {
                radioButtons[index].setChecked(true);
            }

            listRadioGroup.addView(radioButtons[index]);
        }

        listRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                selectedWatchlistPosition = checkedId;

            }
        });

        final TextView ok = dialogLayout.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A single watchlist is saved even if the user never tapped it; with several, OK
                // without a selection in this activity only closes the dialog.
                if (selectedWatchlistPosition != -1 || radioButtons.length == 1) {

                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    if (radioButtons.length == 1) {
                        selectedWatchlistPosition = 0;
                    }

                    // ListViewWidgetService reads this id to choose the server watchlist request.
                    editor.putString("USER_WIDGET_WATCHLIST_ID", watchlistSummaries.get(selectedWatchlistPosition).getId());
                    editor.putInt(SELECTED_WATCHLIST_POSITION, selectedWatchlistPosition);

                    editor.apply();

                    // MyWidgetProvider shows its progress indicator and reloads all widget lists
                    // for this action.
                    Intent intent = new Intent(getApplicationContext(), MyWidgetProvider.class);
                    intent.setAction(MyWidgetProvider.USER_PICK_WATCHLIST_ACTION);
                    sendBroadcast(intent);

                    watchlistDialog.dismiss();
                } else {
                    watchlistDialog.dismiss();
                }
            }
        });

        final TextView cancel = dialogLayout.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                watchlistDialog.dismiss();
            }
        });

        dialogBuilder.setView(dialogLayout);
        watchlistDialog = dialogBuilder.create();
        // Unlike the interval dialog, this one can be dismissed with back or an outside tap.
        watchlistDialog.setCancelable(true);
        watchlistDialog.show();
    }


    private void openUpdatesIntervalDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        final View dialogLayout = getLayoutInflater().inflate(R.layout.updates_interval_dilaog_widget, null);

        dialogBuilder.setView(dialogLayout);

        AlertDialog alertDialog = dialogBuilder.create();

        RadioGroup listRadioGroup = dialogLayout.findViewById(R.id.radioGroup);
        // Attached before the stored value is applied below, so pre-checking a button also runs
        // this listener and sets checkedValue to the stored value.
        listRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {
                    // Each button maps to the number of onUpdate calls between refreshes: 1, 2, 4,
                    // 8, 12, 24 or 48.
                    case R.id.radio30minutes:
                        checkedValue = 1;
                        radio30minutes.setChecked(true);
                        break;

                    case R.id.radio1hour:
                        checkedValue = 2;
                        radio1hour.setChecked(true);
                        break;

                    case R.id.radio2hours:
                        checkedValue = 4;
                        radio2hours.setChecked(true);
                        break;

                    case R.id.radio4hours:
                        checkedValue = 8;
                        radio4hours.setChecked(true);
                        break;

                    case R.id.radio6hours:
                        checkedValue = 12;
                        radio6hours.setChecked(true);
                        break;

                    case R.id.radio12hours:
                        checkedValue = 24;
                        radio12hours.setChecked(true);
                        break;

                    case R.id.radioEveryDay:
                        checkedValue = 48;
                        radioEveryDay.setChecked(true);
                        break;

                    default:
                        break;
                }
            }
        });

        // Defaults to 1, so the first opening pre-checks the first button and checkedValue becomes
        // 1.
        int selectedValue = sharedPreferences.getInt(SELECTED_LIST_VALUE,1);

        // These fields must be assigned before the switch below, because its setChecked calls run
        // the listener, which calls setChecked on these fields again.
        radio30minutes = dialogLayout.findViewById(R.id.radio30minutes);
        radio1hour = dialogLayout.findViewById(R.id.radio1hour);
        radio2hours = dialogLayout.findViewById(R.id.radio2hours);
        radio4hours = dialogLayout.findViewById(R.id.radio4hours);
        radio6hours = dialogLayout.findViewById(R.id.radio6hours);
        radio12hours = dialogLayout.findViewById(R.id.radio12hours);
        radioEveryDay = dialogLayout.findViewById(R.id.radioEveryDay);

        // Example: a stored 8 checks radio4hours, the listener sets checkedValue to 8, and
        // pressing OK unchanged saves 8 again.
        switch (selectedValue) {

            case 1:
                radio30minutes.setChecked(true);
                break;

            case 2:
                radio1hour.setChecked(true);
                break;

            case 4:
                radio2hours.setChecked(true);
                break;

            case 8:
                radio4hours.setChecked(true);
                break;

            case 12:
                radio6hours.setChecked(true);
                break;

            case 24:
                radio12hours.setChecked(true);
                break;

            case 48:
                radioEveryDay.setChecked(true);
                break;

            default:
                break;
        }

        final TextView ok = dialogLayout.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The string is what MyWidgetProvider.onUpdate parses; the int only restores the
                // selection here.
                editor.putString("WIDGET_UPDATE_INTERVAL", String.valueOf(checkedValue));
                editor.putInt(SELECTED_LIST_VALUE, checkedValue);
                editor.apply();

                Intent intent = new Intent(getApplicationContext(), MyWidgetProvider.class);
                intent.setAction("WIDGET_UPDATE_INTERVAL_ACTION");
                intent.putExtra("WIDGET_UPDATE_INTERVAL_KEY", checkedValue);
                sendBroadcast(intent);

                alertDialog.dismiss();
            }
        });

        final TextView cancel = dialogLayout.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        // Can only be closed with OK or Cancel.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }
}
