/*
 * Drives a home-screen widget that lists connections. onUpdate builds each widget's RemoteViews,
 * with the list filled through ConnectionWidgetService and the buttons wired to activities or to a
 * refresh broadcast. scheduleUpdate asks the list to reload and registers a persisted periodic job
 * for that widget, and WidgetUpdateJob runs that job to reload the list again. Job ids come from
 * adding 1259 to the widget id, both in scheduleUpdate and in onDeleted, so the two rules must
 * stay in step. Per-widget settings live in a SharedPreferences file named from the package and
 * the widget id.
 */
package com.bridavel.juicessh.widgets;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.widget.RemoteViews;

import com.bridavel.Logger;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.activities.AddressBookActivity;
import com.bridavel.juicessh.activities.ConfigureWidgetActivity;
import com.bridavel.juicessh.activities.MainActivity;
import com.bridavel.juicessh.activities.ManageConnectionActivity;
import com.bridavel.juicessh.activities.PurchaseActivity;
import com.bridavel.juicessh.activities.TerminalEmulatorActivity;

public class ConnectionWidgetProvider extends AppWidgetProvider {

    public static String LOG_TAG = "ConnectionWidget";

    /**
     * Custom broadcast action sent by each widget's refresh button and handled in onReceive rather
     * than by the superclass.
     */
    public static String ACTION_REFRESH = "com.bridavel.juicessh.widget.action.REFRESH";

    @SuppressLint("NewApi")
    public final RemoteViews buildRemoteViews(Context context, int appWidgetId) {

        Logger.debug(LOG_TAG, "Building widget id: " + appWidgetId);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);

        Intent adapterIntent = new Intent(context, ConnectionWidgetService.class);
        // The data URI makes each widget's adapter intent differ under Intent.filterEquals, so
        // widgets with different ids do not share one list factory. The extra hands the id to that
        // factory.
        adapterIntent.setData(Uri.parse("update://" + appWidgetId));
        adapterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // Both branches bind the list to ConnectionWidgetService; the older overload also takes
        // the widget id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            remoteViews.setRemoteAdapter(R.id.lst_connection, adapterIntent);
        } else {
            remoteViews.setRemoteAdapter(appWidgetId, R.id.lst_connection, adapterIntent);
        }

        // The PendingIntent to launch our actual TerminalEmulatorActivity
        Intent terminalIntent = new Intent(context, TerminalEmulatorActivity.class);
        // A timestamped action makes this intent unique, so a fresh template is created instead of
        // an earlier PendingIntent being matched. Each list item's fill-in intent is merged into
        // this template when it is tapped.
        terminalIntent.setAction("do-not-cache" + System.currentTimeMillis());
        terminalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // Casting the millisecond clock to int keeps only its low 32 bits, which still yields a
        // request code that changes from one build to the next.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), terminalIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setPendingIntentTemplate(R.id.lst_connection, pendingIntent);

        // The PendingIntent to refresh this particular widget
        Intent refreshIntent = new Intent(context, ConnectionWidgetProvider.class);
        refreshIntent.setAction(ACTION_REFRESH);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Using the widget id as the request code gives each widget its own refresh PendingIntent,
        // and FLAG_UPDATE_CURRENT replaces its extras, so the id extra matches the widget.
        remoteViews.setOnClickPendingIntent(R.id.btn_refresh, PendingIntent.getBroadcast(context, appWidgetId, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // The pending intent to Configure this widget
        Intent configureIntent = new Intent(context, ConfigureWidgetActivity.class);
        configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        remoteViews.setOnClickPendingIntent(R.id.btn_configure, PendingIntent.getActivity(context, appWidgetId, configureIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Logo and title both load up MainActivity
        Intent mainIntent = new Intent(context, MainActivity.class);
        PendingIntent mainPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.wdt_logo, mainPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.txt_title, mainPendingIntent);

        // Button to create a new connection
        Intent newConnectionIntents[] = {new Intent(context, AddressBookActivity.class), new Intent(context, ManageConnectionActivity.class)};
        // getActivities starts both activities as one stack, with ManageConnectionActivity on top
        // and AddressBookActivity beneath it for the back button.
        remoteViews.setOnClickPendingIntent(R.id.btn_new_connection, PendingIntent.getActivities(context, (int) System.currentTimeMillis(), newConnectionIntents, PendingIntent.FLAG_UPDATE_CURRENT));

        // Purchase button
        Intent purchaseIntent = new Intent(context, PurchaseActivity.class);
        remoteViews.setOnClickPendingIntent(R.id.lay_3_connection_warning_text, PendingIntent.getActivity(context, (int) System.currentTimeMillis(), purchaseIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        return remoteViews;
    }

    /* Refreshes this widget's connection list now and (re)schedules its periodic
     * update job at the frequency configured in the widget's preferences.
     */
    public void scheduleUpdate(Context context, int widgetId) {
        Logger.debug(LOG_TAG, "Updating JuiceSSH widget " + widgetId);

        AppWidgetManager wm = AppWidgetManager.getInstance(context);
        if (wm != null) wm.notifyAppWidgetViewDataChanged(widgetId, R.id.lst_connection);

        // Each widget has its own preferences file; for example, widget 7 reads
        // "<package>_widget-7".
        String prefsName = context.getPackageName() + "_widget-" + widgetId;
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // The frequency is stored as a string of seconds and defaults to 86400. A non-numeric
        // value makes parseLong throw NumberFormatException.
        Long updateFrequency = Long.parseLong(prefs.getString("widget:update_frequency", "86400"));

        PersistableBundle bundle = new PersistableBundle();
        bundle.putInt("widget_id", widgetId);

        Logger.debug(LOG_TAG, String.format("Scheduling an update to JuiceSSH widget %d every %d seconds", widgetId, updateFrequency));
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job id is widgetId + 1259 (widget 7 gives 1266), the same value onDeleted cancels.
        // Scheduling under an existing id replaces that job, so repeated refreshes do not pile up
        // jobs. The period is converted to milliseconds, so 3600 seconds becomes 3,600,000.
        jobScheduler.schedule(new JobInfo.Builder(widgetId + 1259, new ComponentName(context, WidgetUpdateJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setPeriodic(updateFrequency * 1000)
                .setPersisted(true)
                .setExtras(bundle)
                .build()
        );
    }

    /* When widgets are deleted, cancel their periodic update jobs */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for (int id : appWidgetIds) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Uses the same id + 1259 rule as scheduleUpdate, so it cancels exactly that widget's
            // job.
            jobScheduler.cancel(id + 1259);
        }
    }

    /** Refresh broadcasts update and reschedule the widget named in the extras, or every
     * widget of this provider when no extras are given. Any other action is passed on to
     * the superclass.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals(ACTION_REFRESH)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A missing id extra falls back to INVALID_APPWIDGET_ID, and such broadcasts are
                // ignored.
                int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    scheduleUpdate(context, widgetId);
                }
            } else {
                // Without extras, the broadcast refreshes every widget instance this provider
                // currently has.
                ComponentName cn = new ComponentName(context, ConnectionWidgetProvider.class);
                for (int widgetId : AppWidgetManager.getInstance(context).getAppWidgetIds(cn)) {
                    scheduleUpdate(context, widgetId);
                }
            }
        } else {
            // Standard widget broadcasts go to AppWidgetProvider, which dispatches them to
            // onUpdate, onDeleted and the other callbacks.
            super.onReceive(context, intent);
        }
    }

    /* Rebuilds the views of each widget and schedules its periodic update */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int widgetId : appWidgetIds) {
            // Each widget gets its views rebuilt and its periodic job rescheduled, which also
            // picks up a changed update frequency.
            appWidgetManager.updateAppWidget(widgetId, buildRemoteViews(context, widgetId));
            scheduleUpdate(context, widgetId);
        }
    }

    /**
     * The JobService started by the periodic job from scheduleUpdate. It only tells the widget's
     * list that its data changed; the reload itself happens in the list factory.
     */
    public static class WidgetUpdateJob extends JobService {

        @Override
        public boolean onStartJob(JobParameters params) {
            PersistableBundle extras = params.getExtras();

            if (params == null) {
                Logger.error(LOG_TAG, "Attempted a period update of a widget, but no widget id was passed");
                return false;
            }

            // getInt returns 0 when the key is absent, so only negative ids are rejected here.
            int widgetId = extras.getInt("widget_id");
            if (widgetId < 0) {
                Logger.error(LOG_TAG, "Attempted a period update of a widget, but an invalid widget id was passed");
                return false;
            }

            Logger.debug(LOG_TAG, "Performing peridic update to JuiceSSH widget " + widgetId);

            AppWidgetManager wm = AppWidgetManager.getInstance(this);
            if (wm != null) wm.notifyAppWidgetViewDataChanged(widgetId, R.id.lst_connection);

            // Returning false tells JobScheduler the work is already done, so no jobFinished call
            // is expected.
            return false;
        }


        @Override
        public boolean onStopJob(JobParameters params) {
            // Returning false asks JobScheduler not to reschedule a stopped run.
            return false;
        }
    }


}
