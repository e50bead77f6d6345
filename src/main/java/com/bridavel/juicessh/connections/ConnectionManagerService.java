/*
 * Android service that owns the registered connection sessions, keyed by chain id, and keeps
 * itself alive while any exist. The first session's notification puts the service in the
 * foreground, later ones post ordinary notifications, and removing the foreground session promotes
 * another. A poller thread checks every second to hold a wake lock while a session is active and a
 * Wi-Fi lock while one is connecting, and removes unhealthy sessions with an error notification.
 * An idle timer stops the service if no session arrives within a minute of the first start
 * command, and removing the last session also stops it.
 */
package com.bridavel.juicessh.connections;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.bridavel.ConnectionSession;
import com.bridavel.Logger;
import com.bridavel.juicessh.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectionManagerService extends Service {
    /**
     * Read by the poller thread and written from bound calls, so a concurrent map.
     */
    public ConcurrentHashMap<Integer, ConnectionSession> chains = new ConcurrentHashMap<Integer, ConnectionSession>();
    public NotificationManager notificationManager;

    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;

    /**
     * Static flag read by ConnectionManager: set in onCreate and onStartCommand, cleared in
     * onDestroy.
     */
    public static AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Chain id whose notification currently holds the service in the foreground.
     */
    public int foregroundId;
    /**
     * The poller loop runs only while this field still refers to its own thread, so replacing or
     * nulling it ends the loop.
     */
    public Thread pollerThread;

    /**
     * The keys are copied to an array first because removeChain removes entries from the map.
     */
    public void stopAllChains() {
        removeChains(chains.keySet().toArray(new Integer[chains.size()]));
    }

    /**
     * Sleeps 60000 ms and then stops the service if no chain has been registered; addChains
     * interrupts it, which ends the thread through the catch.
     */
    public Thread idleTimerThread = new Thread(new Runnable() {
        public void run() {
            final int wait = 1000 * 60;
            try {
                Thread.sleep(wait);
                if (!idleTimerThread.isInterrupted() && chains.size() == 0) {
                    Logger.warn("ConnectionManagerService", "Have waited " + wait + "ms since service creation and still haven't registered any chains. KAMIKAZE!");
                    stopSelf();
                }
            } catch (InterruptedException e) {/** Interrupted once chains get registered */}
        }
    });

    public static boolean isRunning() {
        return running.get();
    }

    /**
     * Closes and removes the session, then fixes up notifications. Example: with chains 3 and 7
     * and foreground 3, removing 3 stops foreground and makes 7 the foreground chain; removing 7
     * instead only cancels notification 7.
     */
    public void removeChain(Integer chainId) {
        ConnectionSession session = chains.get(chainId);
        if (session != null) {
            session.close();
            chains.remove(chainId);

            if (foregroundId == chainId) {
                stopForeground(true);
                if (chains.size() > 0) {
                    // The replacement is whichever session the map's iterator yields first.
                    ConnectionSession replacementSession = chains.values().iterator().next();
                    this.foregroundId = replacementSession.chainId;
                    Logger.info("ConnectionManagerService", "Using transport chain " + session.chainId + " to prevent ConnectionManager from being killed");
                    try {
                        startForeground(this.foregroundId, replacementSession.getNotification().build());
                    } catch (NullPointerException e) {
                        Logger.warn("ConnectionManagerService", "Couldn't put ConnectionManagerService into foreground mode without a valid notification");
                    }

                }
            } else {
                notificationManager.cancel(chainId);
            }
        } else {
            // An unknown id still has its notification cancelled in case one was left behind.
            notificationManager.cancel(chainId);
        }

        // Removing the last chain stops the service, which runs onDestroy.
        if (chains.size() == 0) {
            stopSelf();
        }
    }

    public void removeChains(Integer[] chainIds) {
        for (Integer chainId : chainIds) {
            removeChain(chainId);
        }
    }

    public Collection<ConnectionSession> getChains() {
        return chains.values();
    }

    /**
     * A session without a notification is never stored. The first one becomes the foreground
     * notification; later ones are posted under their own chainId so they can be cancelled by id.
     */
    public void addChain(ConnectionSession chain) {
        if (chain != null && chain.getNotification() != null) {
            if (chains.size() == 0) {
                foregroundId = chain.chainId;
                Logger.info("ConnectionManagerService", "Using transport chain " + chain.chainId + " to prevent ConnectionManager from being killed");

                try {
                    startForeground(chain.chainId, chain.getNotification().build());
                } catch (NullPointerException e) {
                    Logger.warn("ConnectionManagerService", "Couldn't put ConnectionManagerService into foreground mode without a valid notification");
                }
            } else {
                try {
                    notificationManager.notify(chain.chainId, chain.getNotification().build());
                } catch (NullPointerException e) {
                    Logger.warn("ConnectionManagerService", "Couldn't notify connection with invalid notification");
                }
            }
            chains.put(chain.chainId, chain);
        } else {
            Logger.warn("ConnectionManagerService", "Refusing to register transport chain with null HealthyNotification");
        }
    }

    /**
     * Returns null for an unknown id and throws IllegalAccessException when the session keys,
     * compared as strings, differ.
     */
    public ConnectionSession getChain(int chainId, UUID sessionKey) throws IllegalAccessException {
        ConnectionSession session = chains.get(chainId);
        if (session == null) {
            /** This chain doesn't exist **/
            return null;
        } else if (!session.getSessionKey().toString().equals(sessionKey.toString())) {
            /** Request was not authorised - sessionKey does not match **/
            throw new IllegalAccessException("The session key specified does not match");
        }
        return session;
    }

    public void addChains(ConnectionSession[] chains) {
        // A registration arriving means the idle stop is no longer wanted.
        if (idleTimerThread.isAlive())
            idleTimerThread.interrupt();
        for (ConnectionSession chain : chains) {
            addChain(chain);
        }
    }

    /**
     * Any earlier poller and its locks are released first, then new locks and a new thread are
     * created.
     */
    public synchronized void startPoller() {
        stopPoller();
        PowerManager.WakeLock l = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "JuiceSSH: background sessions");
        wakeLock = l;

        WifiManager.WifiLock w = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "JuiceSSH background sessions");
        wifiLock = w;

        // The Handler uses the calling thread's looper, so error notifications from the poller are
        // posted back to that thread.
        final Handler h = new Handler();
        pollerThread = new Thread(new Runnable() {

            @Override
            public void run() {

                // Exits once stopPoller nulls pollerThread or startPoller replaces it; the
                // interrupt only cuts the current sleep short.
                while (Thread.currentThread() == pollerThread) {

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        /** Don't GAF **/
                    }

                    boolean activeThreads = false;
                    for (ConnectionSession transportChain : chains.values()) {
                        if (transportChain.getState().isActive()) {
                            activeThreads = true;
                            break;
                        }
                    }

                    boolean busyNet = false;
                    for (ConnectionSession transportChain : chains.values()) {
                        if (transportChain.getState().isConnecting()) {
                            busyNet = true;
                            break;
                        }
                    }

                    // The wake lock is held only while at least one session reports active, and
                    // the Wi-Fi lock below only while one is connecting.
                    if (activeThreads && !wakeLock.isHeld()) {
                        Logger.warn("ConnectionManagerService", "Acquiring a wakelock for ConnectionManagerService");
                        wakeLock.acquire();
                    } else if (!activeThreads && wakeLock.isHeld()) {
                        Logger.warn("ConnectionManagerService", "Releasing wakelock for ConnectionManagerService");
                        try {
                            wakeLock.release();
                        } catch (RuntimeException e) {
                            Logger.warn("ConnectionManagerService", "Failed to release wakelock: " + e.getMessage());
                        }
                    }

                    if (busyNet && !wifiLock.isHeld()) {
                        Logger.warn("ConnectionManagerService", "Acquiring a wifilock for ConnectionManagerService");
                        wifiLock.acquire();
                    } else if (!busyNet && wifiLock.isHeld()) {
                        Logger.warn("ConnectionManagerService", "Releasing wifilock for ConnectionManagerService");
                        try {
                            wifiLock.release();
                        } catch (RuntimeException e) {
                            Logger.warn("ConnectionManagerService", "Failed to release wifilock: " + e.getMessage());
                        }
                    }

		    // Unhealthy sessions are collected first and removed afterwards, keeping the scan
		    // separate from removeChain, which changes the map and may stop the service.
		    ArrayList<ConnectionSession> killSessions = new ArrayList<ConnectionSession>();
                    for (final ConnectionSession transportChain : chains.values()) {
                        if (!transportChain.isHealthy()) {
                            killSessions.add(transportChain);
                        }
                    }

                    for(final ConnectionSession session : killSessions) {
                        // removeChain closes the session and may cancel its notification; the
                        // error notification is then posted under the same chainId, replacing it.
                        removeChain(session.chainId);
                        // Show an error notification
                        if (session.getErrorCode() != 0 && session.getErrorNotification() != null) {
                            try {
                                h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        NotificationCompat.Builder notification = session.getErrorNotification();
                                        getNotificationManager(ConnectionManagerService.this).notify(session.chainId, notification.build());
                                    }
                                });
                            } catch (NullPointerException e) {
                                Logger.warn("ConnectionManagerService", "Couldn't notify of failed connection with an invalid notification");
                            }
                        }

                    }

                }

            }
        });
        pollerThread.start();
    }

    /**
     * Releases both locks if held, then nulls pollerThread before interrupting it so the loop's
     * condition fails when it wakes.
     */
    public synchronized void stopPoller() {

        if (wakeLock != null && wakeLock.isHeld()) {
            Logger.warn("ConnectionManagerService", "Releasing wakelock for ConnectionManagerService");
            try {
                wakeLock.release();
            } catch (RuntimeException e) {
                Logger.warn("ConnectionManagerService", "Failed to release wakelock: " + e.getMessage());
            }
        }

        if (wifiLock != null && wifiLock.isHeld()) {
            Logger.warn("ConnectionManagerService", "Releasing wifilock for ConnectionManagerService");
            try {
                wifiLock.release();
            } catch (RuntimeException e) {
                Logger.warn("ConnectionManagerService", "Failed to release wifilock: " + e.getMessage());
            }
        }

        if (pollerThread != null) {
            Logger.warn("ConnectionManagerService", "Shutting down ConnectionManagerService poller");
            Thread t = pollerThread;
            pollerThread = null;
            t.interrupt();
        }

    }

    /**
     * Binding
     */
    public class LocalBinder extends Binder {
        public ConnectionManagerService getService() {
            return ConnectionManagerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /**
     * Service Lifecycle Methods
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Leaves the service out of the foreground until addChain has a session notification to
        // show.
        stopForeground(true);

        // Importance LOW shows the session notices without a sound.
        NotificationChannel channel = new NotificationChannel("juicessh", getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
        // The channel is created on every onCreate; its importance decides how the service's
        // notifications appear.
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.createNotificationChannel(channel);

        Logger.info("ConnectionManagerService", "Creating ConnectionManager Service");

        this.notificationManager = mNotifyMgr;
        running.set(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info("ConnectionManagerService", "Destroying ConnectionManager Service");
        stopAllChains();
        stopPoller();
        running.set(false);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        Logger.info("ConnectionManagerService", "Received start command");
        // A thread can be started only once, so later start commands do not restart the idle
        // timer.
        if (idleTimerThread.getState() == Thread.State.NEW) {
            idleTimerThread.start();
        }
        // Each start command rebuilds the poller and its locks through startPoller.
        startPoller();
        running.set(true);
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Static accessor the poller's posted Runnable uses to reach the service's
     * NotificationManager.
     */
    public static NotificationManager getNotificationManager(ConnectionManagerService connectionManagerService) {
        return connectionManagerService.notificationManager;
    }

    public static Thread getIdleTimerThread(ConnectionManagerService connectionManagerService) {
        return connectionManagerService.idleTimerThread;
    }
}
