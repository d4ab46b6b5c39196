/*
 * Builds and refreshes the home-screen list widget, whose rows come from ListViewWidgetService.
 * onUpdate counts system update calls in shared preferences and rebuilds the widgets only once the
 * count reaches the stored interval, then resets the count to 1. A manual refresh or a new
 * watchlist choice shows the progress indicator and asks every widget list to reload its data. The
 * service's DATA_FETCHED_ACTION broadcast hides the indicator again. The settings screen, the
 * update button and taps on the widget body are wired up here as pending intents.
 */
package com.sollaro.android.crypto.widgetlist;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.sollaro.android.crypto.R;
import com.sollaro.android.crypto.SplashScreenActivity;

public class MyWidgetProvider extends AppWidgetProvider {

    /**
     * Custom actions sent back to this provider: the manual refresh button, the settings screen
     * after a watchlist pick, and the list service when a fetch ends; EXTRA_ITEM is the row-click
     * extra filled in by the list service.
     */
    public static final String ACTION_MANUAL_UPDATE = "ACTION_MANUAL_UPDATE";
    public static final String ACTION_AUTO_UPDATE = "ACTION_AUTO_UPDATE";
    public static final String USER_PICK_WATCHLIST_ACTION = "USER_PICK_WATCHLIST_ACTION";
    public static final String EXTRA_ITEM = "EXTRA_ITEM";
    public static final String DATA_FETCHED_ACTION = "DATA_FETCHED_ACTION";

    /**
     * Set at the start of each callback, because the preference helpers, updateWidget and
     * getIntentForOpenWidgetSettings read it instead of taking a context parameter.
     */
    private Context context;

    @Override
    public void onEnabled(Context context) {

        // Must come before saveUpdateCount, which reads the field.
        this.context = context;
        // Reset the update counter when the widget is enabled
        saveUpdateCount(-1);
    }

    @Override
    public void onDisabled(Context context) {

        this.context = context;
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Counter lives in the same WidgetSharedPreferences file the list service and settings screen
     * use.
     */
    private void saveUpdateCount(int count) {

        SharedPreferences sharedPreferences = context.
                getSharedPreferences("WidgetSharedPreferences", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt("WIDGET_UPDATE_COUNTER", count);
        editor.apply();

    }

    private int getUpdateCount() {

        SharedPreferences sharedPreferences = context.
                getSharedPreferences("WidgetSharedPreferences", Context.MODE_PRIVATE);

        // -1 is returned both when nothing is stored and after onEnabled, and onUpdate treats it
        // as "refresh now".
        return sharedPreferences.getInt("WIDGET_UPDATE_COUNTER", -1);
    }

    /**
     * Called from OS on widget update
     * from {@link AppWidgetManager}
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Counter example with interval "4": after a refresh the counter is 1; the next calls
        // store 2, 3 and 4 and return early; the call that reads 4 refreshes and stores 1 again.
        // With the default "1", every call refreshes.
        this.context = context;

        SharedPreferences sharedPreferences = context.
                getSharedPreferences("WidgetSharedPreferences", Context.MODE_PRIVATE);

        String widgetUpdateInterval = sharedPreferences.getString("WIDGET_UPDATE_INTERVAL", "1");
        // The interval is stored as a string by WidgetActivitySettings; a value that is not an
        // integer makes parseInt throw here.
        int parsedImterval = Integer.parseInt(widgetUpdateInterval);

        int updateCount = getUpdateCount();

        if (updateCount == -1 || updateCount >= parsedImterval ){

        } else {
            saveUpdateCount(updateCount + 1);
            return;
        }

        for (int i = 0; i < appWidgetIds.length; i++) {

            Intent intent = new Intent(context.getApplicationContext(), ListViewWidgetService.class);

            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Extras are ignored when intents are compared, so encoding the whole intent, widget
            // id included, into the data URI keeps each widget's adapter intent distinct.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_crypto);
            // Binds the list to ListViewWidgetService, whose factory supplies the rows.
            remoteViews.setRemoteAdapter(R.id.list_view, intent);

            Intent startActivityIntent = new Intent(context, SplashScreenActivity.class);

            PendingIntent startActivityPendingIntent = PendingIntent.
                    getActivity(context, 0, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            remoteViews.setOnClickPendingIntent(R.id.widget_settingsIcon, getIntentForOpenWidgetSettings());

            remoteViews.setOnClickPendingIntent(R.id.updateImage, getPendingIntentForUpdateWidget(context, ACTION_MANUAL_UPDATE));

            // The template is combined with each row's fill-in intent from
            // ListViewWidgetService.getViewAt.
            remoteViews.setPendingIntentTemplate(R.id.list_view, startActivityPendingIntent);

            remoteViews.setOnClickPendingIntent(R.id.containerWidget, getIntentForStartApp(context));

            remoteViews.setOnClickPendingIntent(R.id.empty_view, getIntentForStartApp(context));

            // The empty view is shown when the factory reports zero rows, and tapping it opens the
            // app.
            remoteViews.setEmptyView(R.id.list_view, R.id.empty_view);

            appWidgetManager.updateAppWidget( appWidgetIds[i], remoteViews );

            // Makes the list service's factory run onDataSetChanged and fetch fresh data for this
            // widget.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.list_view);
        }

        // Resets the count to 1 after a full refresh, so the next refresh comes after interval - 1
        // skipped calls.
        saveUpdateCount(1);

        // Called last, after all widgets have been rebuilt and the counter saved.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Called from OS when any action happen called
     * from {@link AppWidgetManager}
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        
        final String action = intent.getAction();

        // Only these three custom actions are handled here; every intent, these included, then
        // goes on to super.onReceive, which dispatches the standard widget broadcasts such as
        // onUpdate and onEnabled.
        switch (action){

            case DATA_FETCHED_ACTION:
                showProgress(false, this.context);
                break;

            case USER_PICK_WATCHLIST_ACTION:
                showProgress(true, this.context);
                // Shows the progress indicator before the reload; DATA_FETCHED_ACTION from the
                // list service hides it again once the fetch ends.
                updateWidget();
                break;

            case ACTION_MANUAL_UPDATE:
                showProgress(true, this.context);
                updateWidget();
                break;
        }

        super.onReceive(this.context, intent);
    }

    /**
     * Reloads the list data of every widget of this provider, without rebuilding their layouts as
     * onUpdate does.
     */
    private void updateWidget() {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class));

        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list_view);
    }

    /**
     * Show loader image and hide update button if {@param showProgress} is true
     * If {@param showProgress} false show update button and hide loader image
     * @param showProgress
     * @param context
     */
    private void showProgress(boolean showProgress, Context context) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_crypto);

        if (showProgress) {

            remoteViews.setViewVisibility(R.id.updateImage, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.updateProgres, View.VISIBLE);
        } else {

            remoteViews.setViewVisibility(R.id.updateImage, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.updateProgres, View.INVISIBLE);
        }

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class));
        // A partial update applies only the two visibility changes and keeps the adapter and click
        // handlers set in onUpdate.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, remoteViews);
    }

    private PendingIntent getIntentForStartApp(Context context) {

        Intent startActivityIntent = new Intent(context, SplashScreenActivity.class);
        PendingIntent startActivityPendingIntent = PendingIntent.
                getActivity(context, 0, startActivityIntent, 0);

        return startActivityPendingIntent;
    }

    private PendingIntent getIntentForOpenWidgetSettings() {

        Intent openWidgetSettingsIntent = new Intent(context, WidgetActivitySettings.class);
        PendingIntent openWidgetSettingsPendingIntent = PendingIntent.
                getActivity(context, 0, openWidgetSettingsIntent, 0);

        return openWidgetSettingsPendingIntent;
    }

    /**
     * Sends a broadcast with the given action back to this provider, where onReceive handles it.
     */
    protected PendingIntent getPendingIntentForUpdateWidget(Context context, final String action) {

        Intent intent = new Intent(context, MyWidgetProvider.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

}
