/*
 * Builds and posts the status notification for one SFTP transfer. A single notificationId is used,
 * so the progress, paused, failure-list and summary states replace one another. Per-file outcomes
 * are recorded in four SparseArrays keyed by file index, and counts from them fill the n/total
 * text. The progress builder is created once and cached, so notifyFinished, notifyPaused and
 * notifyFailureList all change that same object, while paused and summary builders are new on each
 * call. Buttons send broadcasts to SftpPluginService.Receiver with the transfer id in an
 * sftpservice URI.
 */
package com.bridavel;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import java.util.Map;
import java.util.UUID;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.services.SftpPluginService;

public class TransferNotificationManager {

    /**
     * Keyed by file index; a second entry at the same index replaces the first, so that index is
     * counted once.
     */
    public SparseArray<Map.Entry<String, String>> doneEntries = new SparseArray<Map.Entry<String, String>>();
    public SparseArray<Map.Entry<String, String>> failedEntries = new SparseArray<Map.Entry<String, String>>();
    public SparseArray<Map.Entry<String, String>> skippedEntries = new SparseArray<Map.Entry<String, String>>();
    public SparseArray<Map.Entry<String, String>> pendingEntries = new SparseArray<Map.Entry<String, String>>();

    /**
     * Denominator of every n/total text and the source of the padding width.
     */
    public int totalCount;
    public String summary;
    public Context context;
    public NotificationManager notificationManager;
    /**
     * 0 means download; any other value is treated as upload.
     */
    public int direction;
    public NotificationCompat.Builder notificationBuilder;
    public int transferId;
    public int notificationId;

    public TransferNotificationManager(Context ctx, int direction, int transferId, String summary, int totalFileCount, String remotePath) {
        this.context = ctx;
        this.direction = direction;
        this.transferId = transferId;
        this.summary = summary;
        this.totalCount = totalFileCount;

        this.notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each instance gets its id from NotificationTracker using a fresh random UUID, so
        // transferId plays no part in it.
        this.notificationId = NotificationTracker.getNotificationIdForUuid(UUID.randomUUID(), NotificationTracker.NotificationType.NOTIFICATION_SFTP_TRANSFER);
    }

    public void addFailedEntry(int index, Map.Entry<String, String> entry) {
        this.failedEntries.put(index, entry);
    }

    public void addDoneEntry(int index, Map.Entry<String, String> entry) {
        this.doneEntries.put(index, entry);
    }

    public final synchronized NotificationCompat.Builder createProgressBuilder() {
        // Caching keeps the chronometer start time and the actions from the first call, and later
        // callers change this same builder.
        if (notificationBuilder != null)
            return notificationBuilder;

        // direction 0 is a download, anything else an upload
        notificationBuilder = new NotificationCompat.Builder(this.context)
                .setSmallIcon(this.direction == 0 ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_upload)
                .setContentTitle(this.context.getString(this.direction == 0 ? R.string.sftp_dl_notification_title : R.string.sftp_ul_notification_title))
                .setContentText(summary)
                .setAutoCancel(false)
                .setWhen(System.currentTimeMillis())
                .setUsesChronometer(true)
                .setOngoing(true)
        ;
        notificationBuilder.addAction(R.drawable.ic_action_cancel, this.context.getString(R.string.cancel), createCancelIntent());
        notificationBuilder.addAction(android.R.drawable.ic_media_pause, this.context.getString(R.string.pause), createPauseIntent());

        return notificationBuilder;
    }


    public final PendingIntent createCancelIntent() {
        // The action names the command and the URI carries the transfer id. The explicit component
        // delivers the broadcast only to SftpPluginService.Receiver.
        Intent cancelIntent = new Intent("com.bridavel.juicessh.action.SFTP_CANCEL", Uri.parse("sftpservice://" + transferId), context, SftpPluginService.Receiver.class);
        // The request code is the current time truncated to an int, so intents built in different
        // milliseconds get separate PendingIntent records. With flags 0, a call that matches an
        // existing record returns it unchanged.
        return PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), cancelIntent, 0);
    }

    public final synchronized NotificationCompat.Builder createSummaryBuilder(boolean success) {
        Context context = this.context;
        // Content info pads the processed count to the width of totalCount; for example, a total
        // of 120 with 5 processed gives "  5/120".
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(android.R.drawable.ic_menu_close_clear_cancel)
                .setContentTitle(context.getString(success ? R.string.complete : R.string.error) + ": " + context.getString(this.direction == 0 ? R.string.sftp_dl_notification_title : R.string.sftp_ul_notification_title))
                .setContentInfo(String.format("%" + getDigitCount() + "d/%d", getProcessedCount(), totalCount))
                .setContentText(this.summary)
                .setUsesChronometer(false)
                ;

        builder.addAction(android.R.drawable.ic_menu_info_details, this.context.getString(R.string.view_transcript), createTranscriptIntent());

        return builder;
    }

    /**
     * Skipped files count as done here; failed and pending files do not.
     */
    public final int getDoneCount() {
        return skippedEntries.size() + doneEntries.size();
    }

    /**
     * Sums all four arrays, pending entries included.
     */
    public final int getProcessedCount() {
        return pendingEntries.size() + skippedEntries.size() + failedEntries.size() + doneEntries.size();
    }

    public final PendingIntent createPauseIntent() {
        Intent pauseIntent = new Intent("com.bridavel.juicessh.action.SFTP_PAUSE", Uri.parse("sftpservice://" + transferId), context, SftpPluginService.Receiver.class);
        return PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), pauseIntent, 0);
    }

    public final synchronized NotificationCompat.Builder createPausedBuilder() {
        Context context = this.context;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(android.R.drawable.ic_media_pause)
                .setContentTitle(context.getString(R.string.job_paused) + ": " + context.getString(this.direction == 0 ? R.string.sftp_dl_notification_title : R.string.sftp_ul_notification_title))
                .setContentInfo(String.format("%" + getDigitCount() + "d/%d", getProcessedCount(), totalCount))
                .setContentText(this.summary)
                ;
        // dismissing the notification cancels the job
        builder.setDeleteIntent(createCancelIntent());
        builder.addAction(R.drawable.ic_action_cancel, this.context.getString(R.string.cancel), createCancelIntent());
        builder.addAction(android.R.drawable.ic_menu_info_details, this.context.getString(R.string.view_transcript), createTranscriptIntent());
        builder.addAction(android.R.drawable.ic_media_play, this.context.getString(R.string.resume), createResumeIntent());

        return builder;
    }

    public final PendingIntent createResumeIntent() {
        Intent pauseIntent = new Intent("com.bridavel.juicessh.action.SFTP_RESUME", Uri.parse("sftpservice://" + transferId), context, SftpPluginService.Receiver.class);
        return PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), pauseIntent, 0);
    }

    /**
     * Number of digits in totalCount (for example, 120 gives 3), used for padding widths and for
     * the bold offset in notifyFailureList.
     */
    public final int getDigitCount() {
        return String.valueOf(totalCount).length();
    }

    public final PendingIntent createTranscriptIntent() {
        // No component is set, so this is an implicit ACTION_VIEW broadcast carrying the
        // transcript URI, unlike the receiver-bound intents.
        Intent transcriptIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("sftptranscript://" + transferId));
        return PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), transcriptIntent, 0);
    }

    public void notifyFinished(boolean success) {
        // Only the cached progress builder loses its ongoing flag here, without being posted. The
        // summary posted under the same id replaces the progress notification.
        this.createProgressBuilder()
            .setOngoing(false)
        ;

        this.notificationManager.notify(this.notificationId, this.createSummaryBuilder(success).build());
    }

    public void notifyPaused() {
        this.createProgressBuilder()
                .setOngoing(false);
        // Overrides content info without padding, giving "5/120" rather than "  5/120".
        this.notificationManager.notify(this.notificationId, this.createPausedBuilder()
                .setWhen(System.currentTimeMillis())
                .setContentInfo(String.format("%d/%d", getProcessedCount(), totalCount))
                .build());
    }

    public void notifyFailureList(SparseArray<String> filenames) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (int i = 0; i < filenames.size(); i++) {
            int idx = filenames.keyAt(i);
            // Example with a total of 120: index 4 becomes "005/120 name". While the index fits
            // that width, the prefix is 2 × 3 + 1 = 7 characters long, so the bold span from
            // offset 7 covers the space and the file name.
            SpannableString s = new SpannableString(String.format("%0" + getDigitCount() + "d/%d %s", idx + 1, totalCount, filenames.get(filenames.keyAt(i))));
            s.setSpan(new StyleSpan(Typeface.BOLD), getDigitCount() * 2 + 1, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.addLine(s);
        }

        // The summary line appears only once some file is done or skipped.
        if (this.getDoneCount() > 0) {
            style.setSummaryText(context.getString(R.string.completed_val_files, getDoneCount()));
        }

        // Posts the cached progress builder with the inbox list and marks it ongoing again, even
        // if notifyFinished or notifyPaused cleared that flag earlier.
        this.notificationManager.notify(this.notificationId, this.createProgressBuilder()
                .setContentInfo(String.format("%d/%d", getProcessedCount(), totalCount))
                .setStyle(style)
                .setOngoing(true)
                .build()
        );

    }


}
