/*
 * Runs the EC2 link scan as a scheduled job or as a started service. runLink starts a
 * ProfileRunnable thread, which asks SessionManager for a session with a ProfileCallback and
 * launches stale-record cleanup on another thread. On a valid session from a user with an active
 * purchase, the callback starts one ProfileConnectTask thread per enabled profile, or for the
 * single profile given, all sharing one TaskTracker. A run ends through FinishListener.onFinished
 * on an early exit, or through TaskTracker.onAllTasksDone when the pending count drops to zero.
 * Both entry points finish or stop from either path.
 */
package com.bridavel.juicessh.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bridavel.Logger;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.activities.Ec2ProfilesActivity;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Config;
import com.bridavel.juicessh.models.ConnectionCounter;
import com.bridavel.juicessh.models.ConnectionGroupMembership;
import com.bridavel.juicessh.models.ConnectionIdentity;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.models.ec2link.Ec2Connection;
import com.bridavel.juicessh.models.ec2link.Ec2Filter;
import com.bridavel.juicessh.models.ec2link.Ec2GroupMapping;
import com.bridavel.juicessh.models.ec2link.Ec2Mapping;
import com.bridavel.juicessh.models.ec2link.Ec2Profile;
import com.bridavel.ProfileConnectTask;
import com.bridavel.Ec2SyncProgressReceiver;
import com.bridavel.NotificationTracker;
import com.bridavel.PurchaseVerifier;
import com.bridavel.SessionManager;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Ec2Link extends JobService {

    /**
     * Deletes EC2 rows whose parent is gone, in four passes on a background thread: mappings
     * without a profile, filters without a mapping, connections without a mapping, then group
     * mappings without a mapping. Mappings go first, so rows depending on a mapping removed in
     * that pass show up as orphaned in the later passes of the same run. Each pass has its own
     * SQLException handler, so a failed pass does not stop the next one.
     */
    public static void cleanStaleRecords(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Remove any EC2 mappings that refer to a non-existent profile
                try {
                    List<Ec2Mapping> mappings = DB.createDao(Ec2Mapping.class, context).queryForAll();
                    for (Ec2Mapping mapping : mappings) {
                        try {
                            // A null reference, a reload that returns null, and a
                            // NullPointerException while reloading are all treated as a missing
                            // parent.
                            if(mapping.profile == null || mapping.profile.reload() == null)
                                DB.createDao(Ec2Mapping.class, context).delete(mapping);
                        } catch(NullPointerException e) {
                            // Field refers to non-existent profile. We can remove this mapping.
                            DB.createDao(Ec2Mapping.class, context).delete(mapping);
                        }
                    }
                } catch(SQLException e) {
                    e.printStackTrace();
                }
                try {
                    List<Ec2Filter> filters = DB.createDao(Ec2Filter.class, context).queryForAll();
                    for (Ec2Filter filter : filters) {
                        try {
                            if(filter.mapping == null || filter.mapping.reload() == null)
                                DB.createDao(Ec2Filter.class, context).delete(filter);
                        } catch(NullPointerException e) {
                            // Field refers to non-existent mapping. We can remove this filter.
                            DB.createDao(Ec2Filter.class, context).delete(filter);
                        }
                    }
                } catch(SQLException e) {
                    e.printStackTrace();
                }
                try {
                    List<Ec2Connection> connections = DB.createDao(Ec2Connection.class, context).queryForAll();
                    for (Ec2Connection connection : connections) {
                        try {
                            if(connection.mapping != null && connection.mapping.reload() != null)
                                continue;
                            // Connection refers to non-existent mapping. We can remove this connection.
                            Logger.debug("Ec2Link", "Cleaning connection " + connection.toString());
                            // Rows keyed by connection_id in the membership, counter and identity
                            // tables are removed before the connection itself, so none are left
                            // pointing at a deleted connection.
                            List<ConnectionGroupMembership> memberships = DB.createDao(ConnectionGroupMembership.class, context).queryForEq("connection_id", connection.id);
                            DB.createDao(ConnectionGroupMembership.class, context).delete(memberships);

                            List<ConnectionCounter> counters = DB.createDao(ConnectionCounter.class, context).queryForEq("connection_id", connection.id);
                            DB.createDao(ConnectionCounter.class, context).delete(counters);

                            List<ConnectionIdentity> identities = DB.createDao(ConnectionIdentity.class, context).queryForEq("connection_id", connection.id);
                            DB.createDao(ConnectionIdentity.class, context).delete(identities);

                            DB.createDao(Ec2Connection.class, context).delete(connection);
                        } catch(NullPointerException e) {
                            // Repeats the same cascade, so a connection whose mapping check throws
                            // is removed the same way. A NullPointerException from inside the
                            // cascade above also lands here, and the deletes run again from the
                            // start.
                            Logger.debug("Ec2Link", "Cleaning connection " + connection.toString());
                            e.printStackTrace();
                            // Clean up connection groups for this connection
                            List<ConnectionGroupMembership> memberships = DB.createDao(ConnectionGroupMembership.class, context).queryForEq("connection_id", connection.id);
                            DB.createDao(ConnectionGroupMembership.class, context).delete(memberships);

                            // Clean up connection stats for this connection
                            List<ConnectionCounter> counters = DB.createDao(ConnectionCounter.class, context).queryForEq("connection_id", connection.id);
                            DB.createDao(ConnectionCounter.class, context).delete(counters);

                            // Clean up any force-assigned connection identities
                            List<ConnectionIdentity> identities = DB.createDao(ConnectionIdentity.class, context).queryForEq("connection_id", connection.id);
                            DB.createDao(ConnectionIdentity.class, context).delete(identities);

                            // Delete connection
                            DB.createDao(Ec2Connection.class, context).delete(connection);
                        }
                    }
                } catch(SQLException e) {
                    e.printStackTrace();
                }
                try {
                    List<Ec2GroupMapping> groupMappings = DB.createDao(Ec2GroupMapping.class, context).queryForAll();
                    for (Ec2GroupMapping groupMapping : groupMappings) {
                        try {
                            if(groupMapping.mapping == null || groupMapping.mapping.reload() == null)
                                DB.createDao(Ec2GroupMapping.class, context).delete(groupMapping);
                        } catch(NullPointerException e) {
                            DB.createDao(Ec2GroupMapping.class, context).delete(groupMapping);
                        }
                    }
                } catch(SQLException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void schedulePeriodic(Context context, long intervalMs) {
        // Integer division drops the milliseconds, so 900000 ms is logged as 900 seconds and 1500
        // ms as 1.
        Logger.debug("Ec2Link", "Scheduling EC2Link to run every " + (intervalMs / 1000) + " seconds");

        // The job id is fixed, so calling this again replaces the existing schedule instead of
        // adding a second job. The job needs any network, repeats every intervalMs and is
        // persisted across device reboots.
        JobInfo job =  new JobInfo.Builder(87254, new ComponentName(context,Ec2Link.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(intervalMs)
                .setPersisted(true)
                .build();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        scheduler.schedule(job);
    }

    /**
     * Callback for an early end of a run. The default does nothing, and runForProfile passes an
     * empty subclass.
     */
    public static abstract class FinishListener {
        public void onFinished() {

        }
    }

    private final static class ProfileCallback extends SessionManager.SessionCallback {

        private final ProfileRunnable runnable;

        private ProfileCallback(ProfileRunnable runnable) {
            this.runnable = runnable;
        }

        /**
         * A session failure ends the run through the finish listener. No profile tasks are
         * started, so the TaskTracker never fires.
         */
        @Override
        public void onError(String message) {
            super.onError(message);

            runnable.finishListener.onFinished();
        }

        @Override
        public void onSuccess(User u) {
            // Make sure default config values are created
            Config.createDefaults(runnable.context);

            // Users without an active purchase get no scan, only the finish callback.
            if(!PurchaseVerifier.hasActivePurchase(u)) {
                // Not a subscriber
                runnable.finishListener.onFinished();
                return;
            }

            List<Ec2Profile> profiles;
            // A profile handed in by runForProfile is scanned even if it is disabled; otherwise
            // only rows with isEnabled true are loaded.
            if(runnable.profile != null) {
                // Scan just the profile we were given
                profiles = Arrays.asList(runnable.profile);
            } else {
                try {
                    // Scan all active profiles
                    profiles = DB.createDao(Ec2Profile.class, runnable.context).queryForEq("isEnabled", true);
                } catch (SQLException e) {
                    Logger.debug("Ec2Link", "Couldn't find any profiles. Exiting.");
                    runnable.finishListener.onFinished();
                    return;
                }
            }

            if(profiles.isEmpty()) {
                Logger.debug("Ec2Link", "Couldn't find any profiles. Exiting.");
                runnable.finishListener.onFinished();
                return;
            }

            // Process each profile on its own thread. One extra count is held while the tasks
            // are being started, so the count cannot reach 0 before the loop ends.
            runnable.taskTracker.addTask();
            // With two profiles, the count goes 1, 2, 3 and falls back to 2 after the loop. If
            // both tasks then report taskFinished, it reaches 0 and onAllTasksDone runs once.
            for(Ec2Profile p : profiles) {
                runnable.taskTracker.addTask();
                new Thread(new ProfileConnectTask(runnable.context, p, runnable.taskTracker)).start();
            }
            runnable.taskTracker.taskFinished();
        }
    }

    public static void runForProfile(Context context, Ec2Profile profile) {
        // Fire-and-forget scan of one profile. Both callbacks are no-ops, so nothing is notified
        // when the scan completes.
        Ec2Link.runLink(context, new Ec2Link.FinishListener(){}, new TaskTracker(context) {}, profile);
    }

    public static void runLink(Context context, final FinishListener listener, final TaskTracker taskTracker, final Ec2Profile profile) {
        final ProfileRunnable runnable = new ProfileRunnable(context, listener, profile, taskTracker);
        // Runs on a new thread so the session check and database reads stay off the caller's
        // thread, which for the job entry point is the main thread.
        new Thread(runnable).start();
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        runLink(
                getApplicationContext(),
                new FinishListener() {
                    @Override
                    public void onFinished() {
                        super.onFinished();
                        // An early exit ends the job here, since no tasks were started for the
                        // tracker to count.
                        jobFinished(params, false);
                        stopSelf();
                    }
                },
                new TaskTracker(getApplicationContext()) {
                    @Override public void onAllTasksDone() { jobFinished(params, false); }
                },
                null);

        // Returning true tells JobScheduler that work continues on other threads. Either callback
        // closes the job with jobFinished, passing false so this run is not rescheduled.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks JobScheduler not to retry this run when it is stopped early. The
        // worker threads are not interrupted here.
        return false;
    }

    /**
     * Counts outstanding profile tasks across threads. Subclasses override onAllTasksDone to learn
     * when the count returns to zero.
     */
    public abstract static class TaskTracker {

        public AtomicInteger pendingCount = new AtomicInteger(0);
        public Context context;

        public TaskTracker(Context context) {
            this.context = context;
        }

        public void addTask() {
            pendingCount.incrementAndGet();
        }
        public void taskFinished() {
            // Fires only on the exact transition to 0, so onAllTasksDone runs once each time the
            // count drains. Any further call takes the count below zero without firing again.
            int count = pendingCount.decrementAndGet();
            if(count == 0)
                onAllTasksDone();
        }
        public void onAllTasksDone() {

        }
        public void onCancelled() {

        }
        /**
         * Disables a profile after a connection failure. The profile is marked disabled, a failure
         * broadcast and a notification carry the error message, and the row is saved so later
         * scans of enabled profiles skip it. The method then counts the task as finished, so a
         * second taskFinished for the same task would drop the count one step too far.
         */
        public void handleProfileError(final ProfileConnectTask.ConnectionException e, final Ec2Profile profile) {
            profile.isEnabled = false;
            Ec2SyncProgressReceiver.sendFailedBroadcast(context, profile.id, e.getMessage(), true);
            profile.disabledReason = e.getMessage();
            showProfileDisabledNotification(context, profile, e.getMessage());
            try {
                // Saved after disabledReason is set, so the stored row holds both the disabled
                // flag and the message.
                DB.createDao(Ec2Profile.class, context).update(profile);
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
            taskFinished();
        }
    }

    /**
     * Carries the arguments of one run to the session callback. profile is null for a scan of all
     * enabled profiles.
     */
    private final static class ProfileRunnable implements Runnable {
        private final Context context;
        private final FinishListener finishListener;
        private final Ec2Profile profile;
        private final TaskTracker taskTracker;

        private ProfileRunnable(Context context, FinishListener finishListener, Ec2Profile profile, TaskTracker taskTracker) {
            this.context = context;
            this.finishListener = finishListener;
            this.profile = profile;
            this.taskTracker = taskTracker;
        }

        @Override
        public void run() {
            SessionManager.ensureSession(context, new ProfileCallback(this));

            // Remove stale EC2 records from the database
            cleanStaleRecords(context);
        }
    }

    public static void showProfileDisabledNotification(Context context, Ec2Profile profile, String errorMessage) {
        // parseBoolean is true only for the text "true" in any letter case, so a missing or
        // different value counts as disabled.
        if(!Boolean.parseBoolean(Config.getValue("notifications:enabled", context))) {
            Logger.debug("Ec2Link", "Not showing ec2 profile disabled notification as notifications are disabled");
            return;
        }

        String title = context.getResources().getString(R.string.aws) + ": " + profile.name;
        String message = context.getText(R.string.profile_disabled) + " - " + errorMessage;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // Set the notification icon
        builder.setSmallIcon(R.drawable.ic_cloud_black_24dp);

        // Set the notification title
        builder.setContentTitle(title);

        // Set the notification text
        builder.setContentText(message);

        // Set the notification time
        long time = System.currentTimeMillis();

        builder.setWhen(time);

        // Set the notification to dismiss on click
        builder.setOngoing(false);
        builder.setAutoCancel(true);

        builder.setSmallIcon(R.drawable.ic_cloud_black_24dp);

        builder.setColor(ContextCompat.getColor(context, R.color.commonPrimary));

        // What happens when the notification item is clicked
        Intent clickIntent = new Intent(context, Ec2ProfilesActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing Ec2ProfilesActivity to the front instead of
        // stacking a new one.
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 and no flags mean every such notification maps to the same pending
        // intent. The click intent has no per-profile extras, so all of them open the same screen.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, clickIntent,    0);

        builder.setContentIntent(contentIntent);

        // The big-text style shows the full message when the notification is expanded, and build
        // on the style produces the notification from the builder.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(message);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id comes from the profile id and the notification type. Notifying with an id that is
        // already showing replaces that notification instead of adding another.
        int notificationId = NotificationTracker.getNotificationIdForUuid(profile.id, NotificationTracker.NotificationType.NOTIFICATION_EC2_PROFILE_DISABLED);
        notificationManager.notify(notificationId, bigTextStyle.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        runLink(
            getApplicationContext(),
            new FinishListener() {
                @Override
                public void onFinished() {
                    super.onFinished();
                    stopSelf();
                }
            },
            new TaskTracker(getApplicationContext()) {
                @Override public void onAllTasksDone() { stopSelf(); }
            },
            null);
        // With START_NOT_STICKY, the service is not restarted if its process is killed mid-run;
        // the next run waits for a new start or for the periodic job.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info("Ec2Link", "Destroying Ec2Link Service");
    }
}
