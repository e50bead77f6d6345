/*
 * Reacts to terminal bell events for one session according to the terminal:bell_mode setting,
 * which selects ignoring the bell, vibrating or posting a notification. In notification mode it
 * looks up the session's connection chain. When the session is in the background, it counts bells
 * in bellCount and updates the session's notification under notificationId with the running total.
 * clearNotification resets that count and reposts the same notification with a clear title, using
 * the builder the session supplies.
 */
package com.bridavel;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.connections.ConnectionManager;
import com.bridavel.juicessh.models.Config;

import dratevo.androidterm.emulatorview.TermSession;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class TerminalBellListener implements TermSession.OnBellListener {
    private static final String TAG = "TerminalBellListener";
    public int notificationId;
    public UUID sessionId;
    public Context context;
    /**
     * Counts bells received while the session was in the background. onChain increments it and
     * clearNotification resets it.
     */
    public AtomicInteger bellCount = new AtomicInteger(0);

    public TerminalBellListener(Context context, int notificationId, UUID sessionId) {
        this.context = context;
        this.notificationId = notificationId;
        this.sessionId = sessionId;
    }

    public void clearNotification(ConnectionSession session) {
        // Returns without posting when no bell was counted. getAndSet reads and resets the count
        // in one atomic step, so an increment cannot slip between the read and the reset.
        if(bellCount.getAndSet(0) < 1) return;

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Reposts under the same id with number 0 and no defaults, so the replacement notification
        // makes no sound or vibration.
        notificationManager.notify(notificationId, session.getNotificationBuilder()
                        .setContentTitle(context.getString(R.string.app_name) + ": " +
                                context.getString(R.string.bell_notification_clear))
                        .setNumber(0)
                        .setDefaults(0)
                        .build());
    }

    @Override
    public void onBellRecieved() {
        int mode = Config.getInt(context, "terminal:bell_mode");

        // Modes -1 and 0 disable the bell, 1 vibrates, 2 notifies, and any other value is ignored.
        if (mode == -1 || mode == 0) {
            Logger.debug(TAG, "Got a terminal bell - but bell is disabled");
            return;
        }

        if (mode == 1) {
            Logger.debug(TAG, "Got a terminal bell - vibrating device!");

            Vibrator myVib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Gives a single 100 millisecond vibration per bell.
            myVib.vibrate(100);
            return;
        }

        if (mode != 2) {
            return;
        }

        Logger.debug(TAG, "Got a terminal bell - showing notification!");

        ConnectionManager.getChain(context, new ConnectionManager.ChainRequest() {
            @Override
            public UUID getSessionKey() {
                return sessionId;
            }

            @Override
            public void onChain(ConnectionSession session) {
                int amount;

                NotificationCompat.Builder builder = session.getNotificationBuilder();

                // A session in the foreground neither notifies nor counts, so the count reflects
                // only bells received in the background.
                if (!session.isInForeground()) {

                    amount = bellCount.incrementAndGet();

                    builder.setTicker(context.getString(R.string.bell_notification_ticker));
                    builder.setDefaults(Notification.DEFAULT_ALL);
                    builder.setNumber(amount);

                    // The first bell uses the plain title. From the second bell on, the count is
                    // formatted into bell_notification_title_x; for example, the third bell shows
                    // 3.
                    if (amount > 1) {
                        builder.setContentTitle(
                                context.getString(R.string.app_name) + ": " +
                                        String.format(context.getString(R.string.bell_notification_title_x),
                                                amount) + "!");
                    } else {
                        builder.setContentTitle(context.getString(R.string.app_name) + ": " +
                                context.getString(R.string.bell_notification_title) + "!");
                    }

                    NotificationManager notificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);

                    // This first post carries the ticker and DEFAULT_ALL; the repost right after
                    // it uses the same builder and id.
                    notificationManager.notify(notificationId, builder.build());

                    // Clear ticker
                    notificationManager.notify(notificationId, builder.setTicker(null).build());
                } else {
                    Logger.debug(TAG, "Supressing terminal bell notification as session is in foreground");
                }
            }

            @Override
            public int getChainId() {
                // The chain request carries the notification id as well as the session key.
                return notificationId;
            }

            @Override
            public void onNotFound() {
                Logger.error(TAG, "Couldn't show notification for terminal bell as no valid transport chain found");
            }

            @Override
            public void onError() {
                Logger.error(TAG, "Couldn't show notification for terminal bell as session key is incorrect");
            }
        });

    }
}
