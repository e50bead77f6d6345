/*
 * Queues requests for connection sessions in static lists and hands them to
 * ConnectionManagerService once a binding to it completes. Registering starts the service if
 * needed; drops bind with auto-create, while gets and queries either answer at once when the
 * service is not running or bind only to a running one. Each request makes its own
 * BindingConnection, whose onServiceConnected calls processPending to drain every queue and then
 * unbinds. Results go back through the ChainRequest and ChainQuery callbacks.
 */
package com.bridavel.juicessh.connections;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.bridavel.ConnectionSession;
import com.bridavel.Logger;
import com.bridavel.juicessh.connections.transports.ConnectionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionManager {

    /**
     * Sessions to register as soon as ConnectionManagerService is available
     */
    public static CopyOnWriteArrayList<ConnectionSession> pendingRegistrations = new CopyOnWriteArrayList<ConnectionSession>();
    /**
     * Shared across all callers and drained by processPending; copy-on-write lists let the loops
     * there remove entries while iterating over a snapshot.
     */
    public static CopyOnWriteArrayList<ChainRequest> pendingDrops = new CopyOnWriteArrayList<ChainRequest>();
    public static CopyOnWriteArrayList<ChainRequest> pendingGets = new CopyOnWriteArrayList<ChainRequest>();
    public static CopyOnWriteArrayList<ChainQuery> pendingQueries = new CopyOnWriteArrayList<ChainQuery>();

    /**
     * One-shot connection: it exists only to reach the service, run processPending once and
     * unbind.
     */
    public static class BindingConnection implements ServiceConnection {
        public Context context;
        public BindingConnection(Context context) {
            this.context = context;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.debug("ConnectionManager", "Bound to ConnectionManager service and processing recent ServiceRequests");
            ConnectionManagerService.LocalBinder binder = (ConnectionManagerService.LocalBinder) service;
            ConnectionManagerService cms = binder.getService();
            ConnectionManager.processPending(cms);
            Logger.debug("ConnectionManager", "Unbinding from ConnectionManager");
            // Unbinding right after processing keeps each request from holding the service bound;
            // a later request binds again.
            context.unbindService(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            /** not interested **/
        }
    }

    public interface ChainRequest {
        UUID getSessionKey();

        int getChainId();

        void onChain(ConnectionSession chain);

        void onError();

        void onNotFound();
    }

    public interface ChainQuery {
        ConnectionProvider getProvider();

        void deliver(List<ConnectionSession> chains);
    }

    /**
     * Binds with BIND_AUTO_CREATE, so the drop is processed (and answered) even when the service
     * isn't running.
     */
    public static synchronized void requestDrop(Context context, ChainRequest request) {
        // The drop is queued before binding so processPending sees it when the connection arrives.
        pendingDrops.add(request);
        context.bindService(new Intent(context, ConnectionManagerService.class), new BindingConnection(context), Context.BIND_AUTO_CREATE);
    }

    /**
     * Answers through exactly one of onChain, onError or onNotFound. With no running service, only
     * not-yet-registered sessions can match; otherwise the request is queued for processPending.
     */
    public static synchronized void getChain(final Context context, final ChainRequest request) {
        Logger.debug("ConnectionManager", "Received a get chain request");

        // A session in pendingRegistrations matches on chainId and then needs the same session
        // key, or the request gets onError.
        if (!ConnectionManagerService.isRunning()) {
            // Iterate pending registrations
            for (final ConnectionSession chain : pendingRegistrations) {
                // Find the correct chain by id
                if (chain.chainId == request.getChainId()) {
                    // If the provided session key does not match the registered key, reject the request
                    if (!chain.getSessionKey().equals(request.getSessionKey())) {
                        request.onError();
                        return;
                    }

                    // Deliver the chain
                    if (context instanceof Activity) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                request.onChain(chain);
                            }
                        });
                    } else {
                        request.onChain(chain);
                    }

                    // A found chain gets only onChain.
                    return;
                }
            }

            // Reached when no pending registration has the requested chainId.
            request.onNotFound();
            return;
        }

        Logger.debug("ConnectionManager", "Requesting chain from ConnectionManagerService");
        pendingGets.add(request);
        // Flag 0 does not create the service, so this binding only completes while the service is
        // still running.
        context.bindService(new Intent(context, ConnectionManagerService.class), new BindingConnection(context), 0);
    }

    /**
     * A stopped service holds no chains, so the query gets an empty list at once instead of
     * waiting on a binding.
     */
    public static synchronized void queryChains(Context context, ChainQuery request) {

        if (!ConnectionManagerService.isRunning()) {
            // Deliver an empty list, as there are no registered chains anyway
            request.deliver(new ArrayList<ConnectionSession>());
        } else {
            pendingQueries.add(request);
            context.bindService(new Intent(context, ConnectionManagerService.class), new BindingConnection(context), 0);
        }
    }

    /**
     * Registrations are added first, so drops, gets and queries in the same pass can find sessions
     * that were only just registered.
     */
    public static synchronized void processPending(ConnectionManagerService cm) {
        Logger.debug("ConnectionManager", "Bound to ConnectionManager to process pending requests");

        Logger.debug("ConnectionManager", "Processing " + pendingRegistrations.size() + " REGISTERS.");
        if (!pendingRegistrations.isEmpty()) {
            // The queue is copied to an array before being cleared, so addChains gets a fixed
            // batch.
            cm.addChains(pendingRegistrations.toArray(new ConnectionSession[pendingRegistrations.size()]));
            pendingRegistrations.clear();
        }

        Logger.debug("ConnectionManager", "Processing " + pendingDrops.size() + " DROPS.");
        if (!pendingDrops.isEmpty()) {
            // Iterating a CopyOnWriteArrayList walks a snapshot, so removing each handled request
            // inside the loop is allowed.
            for (ChainRequest drop : pendingDrops) {
                try {
                    // getChain returns null for an unknown id, which becomes onNotFound, and
                    // throws IllegalAccessException on a key mismatch, which becomes onError.
                    ConnectionSession chain = cm.getChain(drop.getChainId(), drop.getSessionKey());
                    if (chain != null) {
                        // removeChain closes the session before onChain hands it to the requester.
                        cm.removeChain(drop.getChainId());
                        drop.onChain(chain);
                    } else {
                        drop.onNotFound();
                    }
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    drop.onError();
                }
                pendingDrops.remove(drop);
            }
        }

        Logger.debug("ConnectionManager", "Processing " + pendingGets.size() + " GETS.");
        if (!pendingGets.isEmpty()) {
            for (ChainRequest get : pendingGets) {
                try {
                    ConnectionSession chain = cm.getChain(get.getChainId(), get.getSessionKey());
                    if (chain != null) {
                        get.onChain(chain);
                    } else {
                        get.onNotFound();
                    }
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    get.onError();
                }
                pendingGets.remove(get);
            }
        }

        Logger.debug("ConnectionManager", "Processing " + pendingQueries.size() + " QUERIES.");
        if (!pendingQueries.isEmpty()) {
            for (ChainQuery query : pendingQueries) {
                ArrayList<ConnectionSession> chains = new ArrayList<ConnectionSession>();

                for (ConnectionSession chain : cm.getChains()) {
                    // Keeps only sessions whose connection model id equals the query provider's
                    // id, compared as strings.
                    if (chain.getConnectionModel().getId().toString().equals(query.getProvider().getId().toString())) {
                        chains.add(chain);
                    }
                }

                query.deliver(chains);

                pendingQueries.remove(query);
            }
        }
    }

    /**
     * Starts the service when it is not running so the 0-flag binding below has a service to
     * reach; the chain then reaches it through processPending.
     */
    public static synchronized void registerChain(Context context, ConnectionSession chain) {
        Logger.info("ConnectionManager", "ServiceRequest: Registering a new transport chain");
        pendingRegistrations.add(chain);

        if (!ConnectionManagerService.isRunning()) {
            Logger.info("ConnectionManager", "Starting the connection manager service");
            context.startService(new Intent(context, ConnectionManagerService.class));
        }

        context.bindService(new Intent(context, ConnectionManagerService.class), new BindingConnection(context), 0);
    }
}
