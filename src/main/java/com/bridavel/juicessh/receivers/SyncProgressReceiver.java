/*
 * Turns sync progress broadcasts into on-screen feedback. Each broadcast carries an int "type"
 * extra, and onReceive writes the matching status text into statusView while starting or stopping
 * a looping animation on progressView. Types 1 to 6 mark steps in progress and start the
 * animation. Types 7 and 8 mark the end and stop it, and only 7 also notifies the
 * OnSyncCompleteListener. The animating flag keeps repeated progress messages from queueing more
 * than one start.
 */
package com.bridavel.juicessh.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.bridavel.juicessh.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class SyncProgressReceiver extends BroadcastReceiver {

    public interface OnSyncCompleteListener {
        public void onSyncComplete();
    }

    public TextView statusView;
    public View progressView;

    public final OnSyncCompleteListener listener;

    /**
     * Set by startAnimation and cleared by stopAnimation. It is checked again inside the delayed
     * start, so a stop that arrives first cancels that start.
     */
    public AtomicBoolean animating = new AtomicBoolean(false);


    public SyncProgressReceiver(TextView statusView, View progressView, OnSyncCompleteListener listener) {
        this.listener = listener;
        this.statusView = statusView;
        this.progressView = progressView;
    }

    /**
     * Resetting the flag here is what allows a later startAnimation to post a new start.
     */
    public void stopAnimation() {
        if(animating.get()) {
            this.animating.set(false);
            this.progressView.setAnimation(null);
        }
    }

    public void startAnimation(final Context context) {
        if(!animating.get()) {
            this.animating.set(true);
            // The start is posted 100 ms later on the calling thread's looper. If stopAnimation
            // runs in between, the check below drops it, so a sync that ends within 100 ms never
            // shows the animation.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!animating.get())
                        return;
                    final Animation animation = AnimationUtils.loadAnimation(context, R.anim.cloud_sync);
                    progressView.setDrawingCacheEnabled(true);
                    progressView.startAnimation(animation);
                }
            }, 100);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A missing "type" extra reads as 0 and, like any value outside 1 to 8, matches no
            // case. If the intent has no extras at all, the NullPointerException is caught below
            // and the broadcast is ignored.
            switch(intent.getExtras().getInt("type")) {
                case 1:
                    this.statusView.setText(context.getString(R.string.sync_started));
                    startAnimation(context);
                    break;
                case 2:
                    this.statusView.setText(context.getString(R.string.sync_check_subscription));
                    startAnimation(context);
                    break;
                case 3:
                    this.statusView.setText(context.getString(R.string.sync_connections_updated));
                    startAnimation(context);
                    break;
                case 4:
                    this.statusView.setText(context.getString(R.string.sync_keys_updated));
                    startAnimation(context);
                    break;
                case 5:
                    this.statusView.setText(context.getString(R.string.sync_snippets_updated));
                    startAnimation(context);
                    break;
                case 6:
                    this.statusView.setText(context.getString(R.string.sync_themes_updated));
                    startAnimation(context);
                    break;
                case 7:
                    long referenceMillis = System.currentTimeMillis();
                    String date = DateUtils.formatDateTime(context, referenceMillis, DateUtils.FORMAT_SHOW_DATE);
                    String time = DateUtils.formatDateTime(context, referenceMillis, DateUtils.FORMAT_SHOW_TIME);
                    // The string resource takes the date first and then the time, both formatted
                    // from the same instant in the device locale.
                    this.statusView.setText(String.format(context.getString(R.string.sync_updated__date_time_), date, time));
                    stopAnimation();
                    if(listener != null)
                    listener.onSyncComplete();
                    break;
                case 8:
                    this.statusView.setText(context.getString(R.string.sync_complete));
                    stopAnimation();
                    break;
            }
        } catch (NullPointerException e) {}
    }

}
