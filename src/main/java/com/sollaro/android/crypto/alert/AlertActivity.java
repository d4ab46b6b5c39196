package com.sollaro.android.crypto.alert;

import android.os.Bundle;
import android.view.MenuItem;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.TTActivity;
import com.sollaro.android.crypto.datafetching.ILimitsDataConsumer;
import com.sollaro.android.crypto.datafetching.LimitsDataFetcher;
import com.sollaro.android.crypto.model.Limit;
import com.sollaro.android.crypto.model.NotifyGetSummary;
import com.sollaro.android.crypto.model.Symbol;
import com.sollaro.android.crypto.util.OrientationUtils;

import java.util.ArrayList;

/**
 * Shows the user's price alerts. Opened from the drawer and from an alert notification, with no
 * extras.
 */
public class AlertActivity extends TTActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AlertFragment is built with its data; a re-created one starts empty until the alerts come.
        OrientationUtils.lockOrientationPortrait(this);
        setContentView(R.layout.screens_alert_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.screens_alerts_title);

        // The fetcher never calls back when the user has no alerts, so the empty screen (with
        // its add button) is shown first and replaced once the alerts arrive.
        showAlertFragment(new ArrayList<NotifyGetSummary>(), true);

        LimitsDataFetcher limitsDataFetcher = new LimitsDataFetcher(this, new LimitsDataConsumer());
        limitsDataFetcher.fetchLimitsData();
    }

    private void showAlertFragment(ArrayList<NotifyGetSummary> notifyGetSummaries, boolean isEmpty) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.screens_alert_content, new AlertFragment(notifyGetSummaries, isEmpty))
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    class LimitsDataConsumer implements ILimitsDataConsumer {

        @Override
        public void limitsFetched(ArrayList<Limit> limits, ArrayList<Symbol> symbols) {
            if (isDestroyed()) {
                return;
            }
            // One row for every limit/symbol pair with equal ids, in the order of the limits, as
            // AlertFragment builds them when it reloads.
            ArrayList<NotifyGetSummary> notifyGetSummaries = new ArrayList<>();
            for (Limit limit : limits) {
                for (Symbol symbol : symbols) {
                    if (limit.getId().equals(symbol.id)) {
                        notifyGetSummaries.add(new NotifyGetSummary(limit, symbol));
                    }
                }
            }
            showAlertFragment(notifyGetSummaries, notifyGetSummaries.isEmpty());
        }
    }
}
