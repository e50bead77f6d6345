/*
 * Runs the two-way cloud sync of the user's stored records. startSyncWithCallback starts a new
 * thread running a SyncRunnable, whose session callback exports local data, and importSyncData
 * writes a received JSON payload back through DB.importFromJson. Before any data moves, each
 * team's encryption test is decrypted with the locally stored team password. A mismatch goes to
 * handleEncryptionFailure, which shows a password dialog if an Activity is still open and a
 * notification if not. Entering a password stores it and starts a new sync that gets the same
 * CompletionCallback; as a JobService the class also lets JobScheduler run the sync periodically.
 */
package com.bridavel.juicessh.services;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridavel.CloudSyncContext;
import com.bridavel.Crypto;
import com.bridavel.Crypto.CryptoException;
import com.bridavel.Logger;
import com.bridavel.NotificationTracker;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.activities.MainActivity;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Config;
import com.bridavel.juicessh.models.ConnectionIdentity;
import com.bridavel.juicessh.models.Identity;
import com.bridavel.juicessh.models.Team;
import com.bridavel.juicessh.models.TeamEncryption;
import com.bridavel.juicessh.models.TeamMembership;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.models.ec2link.Ec2Profile;
import com.bridavel.util.PasswordPrompt;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its static helpers are shared by the sync runnables and dialogs of this package, and its
 * JobService methods are the scheduled entry point.
 */
public class CloudSync extends JobService {
    /**
     * Returns true only when every non-null team of the user decrypts its encryptionTest to the
     * expected marker with its stored password; with no teams the loop is empty and the result is
     * true. It stops at the first failing team, reports it through handleEncryptionFailure and
     * returns false, so later teams are not checked.
     */
    public static boolean verifyTeamEncryption(User user, final Context context, final CompletionCallback callback) {
        for (Team team : Team.getForUser(user, context)) {
            if (team == null)
                continue;
            try {
                String password = team.getStoredPasswordFor(context);
                // A team with no stored password is handled like one with a wrong password;
                // showPasswordPrompt tells the two cases apart by calling getStoredPasswordFor
                // again.
                if (password == null)
                    throw new CryptoException();
                String test = Crypto.decrypt(team.encryptionTest, password);
                // A null result or any text other than the marker is turned into the same
                // CryptoException, so a single catch handles every kind of failure.
                if (test == null || !test.equals("JuiceSSH"))
                    throw new CryptoException();
            } catch (CryptoException e) {
                Logger.warn("CloudSync", "Encryption test failed for team " + team.name);
                handleEncryptionFailure(user, team, context, callback);
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the last-synced label from the last:cloudsync config value, which holds seconds and
     * is scaled to milliseconds for DateUtils.
     */
    public static String getLastSyncSummary(Context context) {
        long lastSync = 0;
        try {
            // For example a stored "90" becomes 90000 ms; any value that parseLong rejects leaves
            // lastSync at 0.
            lastSync = Long.parseLong(Config.getValue("last:cloudsync", context)) * 1000L;
        } catch (NumberFormatException e) {
            /* Thrown if we didn't actually have a valid value yet */
        }

        // Zero or negative values, including the 0 left by a failed parse, get the never-synced
        // label.
        if (lastSync > 1) {
            String dstart = DateUtils.formatDateTime(context, lastSync, DateUtils.FORMAT_SHOW_DATE);
            String tstart = DateUtils.formatDateTime(context, lastSync, DateUtils.FORMAT_SHOW_TIME);
            return String.format(context.getString(R.string.message_team_last_sync), dstart, tstart);
        }

        return context.getString(R.string.lbl_sync_never);
    }

    /**
     * Broadcasts progress type 8, then asks for the password; a null team means the user's own
     * encryption password failed.
     */
    public static void handleEncryptionFailure(final User user, final Team team, final Context context, final CompletionCallback callback) {
        Intent progressIntent = new Intent("com.bridavel.juicessh.cloudsync.progress").putExtra("type", 8);
        LocalBroadcastManager.getInstance(context).sendBroadcast(progressIntent);

        // Only a live Activity can host a dialog, so an application context, such as the one the
        // scheduled job passes in, gets a notification instead.
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            // The failure can be detected on the sync thread, so the dialog is built on the UI
            // thread.
            if (!((Activity) context).isFinishing()) {
                // Activity is still open, prompt for the password
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPasswordPrompt(user, team, activity, callback);
                    }
                });
                return;
            }
        }
        // No open activity, display it as a notification instead
        showPasswordNotification(team, context);
    }

    /**
     * Builds the password dialog for the user (team null) or for one team. Entering a password
     * stores it and restarts the sync with the same callback, and cancelling completes the
     * callback on the UI thread without syncing. The neutral button offers another way out:
     * changing the user's encryption password, or leaving the team.
     */
    public static void showPasswordPrompt(final User user, final Team team, final Activity activity, final CompletionCallback callback) {
        PasswordPrompt prompt = new PasswordPrompt(activity, new PasswordPrompt.PasswordPromptListener() {
            @Override
            public void onPasswordEntered(String password, boolean quickAuth) {
                // Store the password for the team if one is set, otherwise for the user
                if (team == null) {
                    // Identities and Ec2Profile records are re-encrypted with the entered password
                    // before it is saved as the user password.
                    Identity.reencryptAll(password, activity);
                    Ec2Profile.reencryptAll(password, activity);
                    User.storePassword(password, false, activity);
                } else
                    team.storePassword(activity, password);

                // The new sync repeats the encryption tests with the stored password, so a wrong
                // entry can bring this prompt back.
                startSyncWithCallback(activity, callback);
            }

            @Override
            public void onCancel() {
                // Completes the callback on the UI thread without starting a new sync.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete();
                    }
                });
            }
        });

        prompt.hideOptionRow();
        if (team == null) {
            // Each neutral-button listener keeps the activity, user and callback, so the dialogs
            // it opens can complete or restart the sync.
            prompt.setNeutralButton(activity.getString(R.string.lbl_change_sync_type), new UserPasswordClickListener(activity, user, callback));
        } else {
            prompt.setNeutralButton(activity.getString(R.string.lbl_cloudsync_disable_sync_with_team), new TeamPasswordClickListener(activity, team, user, callback));
        }
        if (team == null) {
            prompt.applyTitleText(activity.getResources().getString(R.string.title_cloudsync_password) + ": " + activity.getResources().getString(R.string.spl_sync_address));
            prompt.applyMessageText(activity.getResources().getString(R.string.message_cloudsync_dialog_user_password_incorrect));
        } else {
            if (team.getStoredPasswordFor(activity) == null) {
                // test failed because we didn't have a password
                prompt.applyTitleText(activity.getResources().getString(R.string.lbl_team) + ": " + activity.getResources().getString(R.string.lbl_password_not_set));
                prompt.applyMessageText(String.format(activity.getResources().getString(R.string.message_cloudsync_dialog_team_password_unconfigured), team.name));
            } else {
                // test failed because the password was incorrect
                prompt.applyTitleText(activity.getResources().getString(R.string.lbl_team) + ": " + activity.getResources().getString(R.string.spl_sync_address));
                prompt.applyMessageText(activity.getResources().getString(R.string.message_cloudsync_dialog_team_password_incorrect) + " '" + team.name + "' " + activity.getResources().getString(R.string.message_cloudsync_dialog_team_password_incorrect_do_not_match_user));
            }
        }

        // This method broadcasts type 8 as well as handleEncryptionFailure, so a direct call still
        // notifies listeners; a call through handleEncryptionFailure broadcasts it twice.
        Intent progressIntent = new Intent("com.bridavel.juicessh.cloudsync.progress").putExtra("type", 8);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(progressIntent);

        // Dismiss the password notification
        NotificationManager mgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same tracker id that showPasswordNotification posts under, so a notification
        // left by an earlier background failure is removed once the dialog is built.
        mgr.cancel(NotificationTracker.getNotificationId(NotificationTracker.NotificationType.NOTIFICATION_CLOUDSYNC_PASSWORD_INCORRECT));

        // If the activity has started finishing since the failure was posted, nothing is shown and
        // neither listener method runs, so the callback is not completed from here.
        if (!activity.isFinishing())
            prompt.show();
    }

    /**
     * Posts a notification that opens MainActivity with the cloudsync extra set to true. User and
     * team failures share one tracker id, so a newer failure replaces the older notification
     * instead of adding a second one.
     */
    public static void showPasswordNotification(Team team, Context context) {
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Launch the app to MainActivity with the cloudsync flag set
        Intent newSessionIntent = new Intent(context, MainActivity.class);
        newSessionIntent.putExtra("cloudsync", true);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, newSessionIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.unencrypted_large);
        if (team == null) {
            builder.setContentTitle(context.getResources().getString(R.string.title_notification_cloudsync_password_incorrect) + ": " + context.getResources().getString(R.string.title_cloudsync_password));
            builder.setContentText(context.getResources().getString(R.string.message_cloudsync_notify_user_password_incorrect));
        } else {
            builder.setContentTitle(context.getResources().getString(R.string.title_notification_cloudsync_password_incorrect) + ": " + context.getResources().getString(R.string.lbl_team));
            builder.setContentText(context.getResources().getString(R.string.message_cloudsync_notify_team_password_incorrect) + " '" + team.name + "'");
        }
        builder.setWhen(System.currentTimeMillis());
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setContentIntent(contentIntent);
        mgr.notify(NotificationTracker.getNotificationId(NotificationTracker.NotificationType.NOTIFICATION_CLOUDSYNC_PASSWORD_INCORRECT), builder.build());
    }

    /**
     * Applies a downloaded payload in this order: configs, then team encryption, teams and
     * memberships, then the team password check, then every other array whose key names a
     * BaseModel class. Null data, user or context returns at once, with nothing imported and no
     * processChanges call. A failed team test throws SyncAbortedException and skips the remaining
     * objects and the closing steps, while a JSONException only ends the import early.
     */
    public static <T extends BaseModel<?>> void importSyncData(JSONObject data, User user, Context context, CompletionCallback callback) throws SyncAbortedException {
        CloudSyncContext cloudSyncContext = new CloudSyncContext(user, context);
        if (data == null || user == null || context == null)
            return;

        try {
            // Import config if present
            if (!data.isNull("configs"))
                Config.importConfig(data.getJSONArray("configs"), user, context);

            // Import objects
            if (!data.isNull("objects")) {
                JSONObject objects = data.getJSONObject("objects");

                // Import team encryption, teams and team memberships first
                if (!objects.isNull(TeamEncryption.class.getName())) {
                    // These three are written before verifyTeamEncryption runs, so the check sees
                    // the teams and encryption tests just received.
                    Logger.debug("CloudSync", "Importing: " + TeamEncryption.class.getName());
                    try {
                        DB.importFromJson(objects.getJSONArray(TeamEncryption.class.getName()), TeamEncryption.class, cloudSyncContext, user, true, context);
                        // Removing the key keeps the loop below from importing this array again.
                        // On CryptoException the key stays, so the loop retries it and a second
                        // failure sets userPasswordFailed.
                        objects.remove(TeamEncryption.class.getName());
                    } catch (CryptoException ignored) {
                    }
                }
                if (!objects.isNull(Team.class.getName())) {
                    Logger.debug("CloudSync", "Importing: " + Team.class.getName());
                    try {
                        DB.importFromJson(objects.getJSONArray(Team.class.getName()), Team.class, cloudSyncContext, user, true, context);
                        objects.remove(Team.class.getName());
                    } catch (CryptoException ignored) {
                    }
                }
                if (!objects.isNull(TeamMembership.class.getName())) {
                    Logger.debug("CloudSync", "Importing: " + TeamMembership.class.getName());
                    try {
                        DB.importFromJson(objects.getJSONArray(TeamMembership.class.getName()), TeamMembership.class, cloudSyncContext, user, true, context);
                        objects.remove(TeamMembership.class.getName());
                    } catch (CryptoException ignored) {
                    }
                }

                // Abort if the encryption test fails for any team
                if (!verifyTeamEncryption(user, context, callback))
                    throw new SyncAbortedException();

                // Import the remaining objects
                Iterator<String> it = objects.keys();
                boolean userPasswordFailed = false;
                while (it.hasNext()) {
                    String key = it.next();
                    // With identity sync turned off, Identity and ConnectionIdentity arrays in the
                    // payload are skipped, which matches the export side leaving them out.
                    if (!Config.getBoolean(context, "cloudsync:identities")
                            && (key.equals(Identity.class.getName()) || key.equals(ConnectionIdentity.class.getName()))
                            )
                        continue;

                    try {
                        // Keys are fully qualified class names, the same ones the export writes
                        // with getName(). The cast is unchecked; isAssignableFrom decides whether
                        // the class is imported, and names that fail to load are logged and
                        // skipped.
                        Class<? extends BaseModel<?>> klass = (Class<? extends BaseModel<?>>) Class.forName(key);
                        if (BaseModel.class.isAssignableFrom(klass)) {
                            Logger.debug("CloudSync", "Importing: " + key);
                            JSONArray full = objects.getJSONArray(key);
                            DB.importFromJson(full, klass, cloudSyncContext, user, true, context);
                        } else {
                            Logger.warn("CloudSync", "Attempting to import an unknown CloudSync object " + key);
                        }
                    } catch (ClassNotFoundException e) {
                        Logger.warn("CloudSync", "Attempting to import an unknown CloudSync object " + key);
                    } catch (NoClassDefFoundError e2) {
                        Logger.warn("CloudSync", "Attempting to import an unknown CloudSync object" + key);
                    } catch (CryptoException e) {
                        // A decryption failure on ordinary objects is treated as a user password
                        // problem and reported once, with a null team, after the loop. The loop
                        // continues with the remaining keys.
                        userPasswordFailed = true;
                    }
                }
                if (userPasswordFailed)
                    handleEncryptionFailure(user, null, context, callback);
            }
        } catch (JSONException e) {
            Logger.debug("CloudSync", "JSON Error: " + e.getMessage());
            e.printStackTrace();
        }

        // Reached after any import that was not aborted, including one that a JSON error cut
        // short.
        Ec2Link.runForProfile(context, null);
        cloudSyncContext.processChanges();
    }

    /**
     * Starts a sync whose callback does nothing on completion.
     */
    public static void startSync(Context context) {
        startSyncWithCallback(context, new CompletionCallback() {
        });
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the caller needs a Looper thread,
     * normally the main thread. The completion runnables are posted through it, so the callback
     * runs on the thread that started the sync.
     */
    public static void startSyncWithCallback(Context context, CompletionCallback completionCallback) {
        Handler mainThreadHandler = new Handler();
        // Each call starts a thread of its own.
        new Thread(new SyncRunnable(context, mainThreadHandler, completionCallback)).start();
    }

    /**
     * schedulePeriod is in milliseconds, as setPeriodic expects, and the log divides by 1000, so
     * 3600000 is logged as 3600 seconds.
     */
    public static void schedulePeriodicSync(Context context, long schedulePeriod) {
        Logger.debug("CloudSync", "Scheduling CloudSync to run every " + (schedulePeriod / 1000L) + " seconds");
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        // With a fixed job id, a later call replaces the earlier schedule instead of adding a
        // second job. setPersisted keeps the job across reboots, which needs the
        // RECEIVE_BOOT_COMPLETED permission.
        JobInfo jobInfo = new JobInfo.Builder(87253, new ComponentName(context, CloudSync.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(schedulePeriod)
                .setPersisted(true)
                .build();
        jobScheduler.schedule(jobInfo);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returning true tells JobScheduler the work goes on in another thread, and the job stays
     * active until the callback calls jobFinished with no retry. The application context is not an
     * Activity, so encryption failures in scheduled runs show up as notifications.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        startSyncWithCallback(getApplicationContext(), new CompletionCallback() {
            @Override
            public void onComplete() {
                super.onComplete();
                jobFinished(params, false);
            }
        });
        return true;
    }

    /**
     * Returning false asks not to reschedule when the system stops the job early; the sync thread
     * is not interrupted.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    /**
     * Its onComplete does nothing unless overridden. Most paths post it through the sync Handler,
     * while prompt results run it on the UI thread.
     */
    public abstract static class CompletionCallback {
        public void onComplete() {
        }
    }

    /**
     * Thrown out of importSyncData after a team test fails; the prompt or notification has already
     * been requested by then.
     */
    public static class SyncAbortedException extends Exception {
    }
}
