/*
 * Wraps one connection or port forward in a chain of transports. The constructor collects the
 * reloaded "via" hops ahead of the provider and hands them to a ChainBuilder. connect() posts
 * chain.start() to the main looper. The chain listener then clears connecting and sets created,
 * attaches an end listener to the last member, and registers the session with ConnectionManager
 * unless it is headless. The status, error and notification queries all read the chain's last
 * member, and that member counts only once created is true. close() cancels the chain, destroys
 * its members last first and reports the end.
 */
package com.bridavel;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.activities.TerminalEmulatorActivity;
import com.bridavel.juicessh.connections.ConnectionManager;
import com.bridavel.juicessh.connections.listeners.BasicTransportChainListener;
import com.bridavel.juicessh.connections.transports.ConnectionProvider;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.PortForward;
import com.bridavel.juicessh.models.Snippet;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A session over a chain of transports: the jump hosts named by "via", then the connection or
 * port forward itself. Once the chain is built the session is registered with the
 * ConnectionManager (unless headless) under its chain id and session key.
 */
public class ConnectionSession {

	public static final int SESSION_MODE = 0;

	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTED = 1;
	public static final int STATUS_FAILED = 2;

	/**
	 * Ids are shared by every session in the process, starting at 1000, and getAndIncrement keeps
	 * them unique across threads; they also seed the PendingIntent request codes.
	 */
	public static final AtomicInteger nextId = new AtomicInteger(1000);

	/** chainId and id are the same value. */
	public final int chainId;
	public final int id;

	public final FragmentActivity activity;
	public final ConnectionProvider provider;
	public final UUID sessionKey = UUID.randomUUID();
	public final ChainBuilder chain;

	public boolean autoConnect;
	public boolean headless;
	public volatile boolean active;
	public volatile boolean connecting;
	public volatile boolean created;

	/**
	 * Fallback notice, built once by getNotificationBuilder and returned again on later calls.
	 */
	public NotificationCompat.Builder notificationBuilder;

	public ConnectionSession(FragmentActivity activity, Connection connection) {
		// For a plain connection, the provider and the connection whose via hops are walked are
		// the same object.
		this(activity, connection, connection);
	}

	public ConnectionSession(FragmentActivity activity, PortForward portForward) {
		// A port forward is carried by its connection, so the hops come from
		// portForward.connection.
		this(activity, portForward, portForward.connection);
	}

	public ConnectionSession(FragmentActivity activity, ConnectionProvider provider, Connection connection) {
		this.activity = activity;
		this.provider = provider;
		this.chainId = this.id = nextId.getAndIncrement();

		// jump hosts first (the innermost "via" is the first hop), then the provider itself
		ArrayList<ConnectionProvider> providers = new ArrayList<>();
		Connection via = connection == null ? null : connection.via;
		// At most 16 hops are collected, so a via cycle cannot loop forever. Example: A via B via
		// C adds B, then C at the front, giving [C, B], then A, giving [C, B, A].
		while (via != null && providers.size() < 16) {
			via.reload();
			// A hop with no address after reload ends the walk, dropping it and every hop beyond
			// it.
			if (via.address == null) break;
			providers.add(0, via);
			via = via.via;
		}
		providers.add(provider);

		chain = new ChainBuilder(activity, chainId, sessionKey, providers, true, null) {};
		chain.addListener(new BasicTransportChainListener() {
			@Override
			public void onTransportStarted() {
				connecting = false;
				if (ConnectionSession.this.provider instanceof PortForward)
					ChainLauncher.updateStatus(ConnectionSession.this.activity, ConnectionSession.this, (PortForward) ConnectionSession.this.provider, STATE_DISCONNECTED);
			}

			@Override
			public void onSessionCreated(int chainId, UUID key) {
				connecting = false;
				created = true;
				// On the last member, onTransportStarted is treated as that member's end and leads
				// to onEnded.
				BaseTransport transport = getTransport();
				if (transport != null)
					transport.addListener(new BasicTransportChainListener() {
						@Override
						public void onTransportStarted() {
							onEnded();
						}

						@Override
						public void onSessionCreated(int chainId, UUID key) {
						}
					});
				// Headless sessions run without being registered with ConnectionManager.
				if (!headless)
					ConnectionManager.registerChain(ConnectionSession.this.activity, ConnectionSession.this);
			}
		});
	}

	/**
	 * The last member of the chain has ended.
	 */
	public void onEnded() {
		if (provider instanceof PortForward)
			ChainLauncher.updateStatus(activity, this, (PortForward) provider, STATE_DISCONNECTED);
		// With no main listener, only the port forward status is updated.
		if (chain.mainListener != null)
			chain.mainListener.onTransportStarted();
	}

	public void setAutoConnect(boolean autoConnect) {
		this.autoConnect = autoConnect;
	}

	public void setHeadless(boolean headless) {
		this.headless = headless;
	}

	public void setSnippet(Snippet snippet) {
		chain.snippet = snippet;
	}

	/**
	 * @param background run without a terminal: the snippet goes to a non-interactive shell
	 */
	public void setAttach(boolean background) {
		chain.interactive = !background;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Starts building the chain. The build begins on the main thread after the caller's current
	 * work, so a snippet, mode or listener set just after connect() is in place.
	 */
	public ConnectionSession connect() {
		// Set before posting, so isConnecting reads true at once, although chain.start() runs only
		// later on the main thread.
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				chain.start();
			}
		});
		return this;
	}

	public void start() {
		connect();
	}

	public UUID getSessionKey() {
		return sessionKey;
	}

	/**
	 * @return the last member of the chain, or null while it is still being built
	 */
	public BaseTransport getTransport() {
		// Hops may already be in members before the session is created, but null is returned until
		// onSessionCreated sets created.
		if (!created || chain.members.isEmpty())
			return null;
		return chain.members.get(chain.members.size() - 1);
	}

	public ChainBuilder getTransportChain() {
		return chain;
	}

	public ChainBuilder getController() {
		return chain;
	}

	public ConnectionProvider getConnectionModel() {
		return provider;
	}

	public boolean isHealthy() {
		BaseTransport transport = getTransport();
		return transport != null && !transport.ended.get() && transport.isConnected();
	}

	public boolean isInForeground() {
		return active;
	}

	public int getErrorCode() {
		BaseTransport transport = getTransport();
		// Only a positive exit code counts as an error; for example, -1 from a transport without a
		// shell gives 0.
		return transport == null || transport.getExitCode() <= 0 ? 0 : transport.getExitCode();
	}

	public NotificationCompat.Builder getErrorNotification() {
		BaseTransport transport = getTransport();
		return transport == null ? null : transport.getFinishedNotification();
	}

	public NotificationCompat.Builder getNotification() {
		return getNotificationBuilder();
	}

	/**
	 * The ongoing notice of this session: the transport's own, else one with resume and
	 * disconnect actions.
	 */
	public NotificationCompat.Builder getNotificationBuilder() {
		BaseTransport transport = getTransport();
		// The transport's own notice takes precedence over the cached fallback.
		if (transport != null && transport.getActiveNotification() != null)
			return transport.getActiveNotification();
		if (notificationBuilder != null)
			return notificationBuilder;

		Intent resume = new Intent(activity, TerminalEmulatorActivity.class);
		resume.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		resume.setData(Uri.parse("ssh://" + chainId + "/resume"));
		resume.putExtra("session_key", sessionKey.toString());

		Intent disconnect = new Intent(activity, TerminalEmulatorActivity.class);
		disconnect.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		disconnect.setData(Uri.parse("ssh://" + chainId + "/disconnect"));
		disconnect.putExtra("session_key", sessionKey.toString());

		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		// Request codes chainId * 2 and chainId * 2 + 1 (2000 and 2001 for id 1000) keep the
		// resume and disconnect PendingIntents apart from each other and from those of other
		// sessions, so FLAG_UPDATE_CURRENT does not overwrite one with the other.
		PendingIntent resumePi = PendingIntent.getActivity(activity, chainId * 2, resume, flags);
		PendingIntent disconnectPi = PendingIntent.getActivity(activity, chainId * 2 + 1, disconnect, flags);

		NotificationCompat.Builder n = new NotificationCompat.Builder(activity, "juicessh");
		n.setSmallIcon(R.drawable.ic_notification);
		n.setWhen(System.currentTimeMillis());
		n.setOngoing(true);
		n.setContentIntent(resumePi);
		n.setContentTitle(activity.getString(R.string.juice_app_name) + ": " + activity.getString(R.string.connection_active));
		n.setContentText(provider.getConnection() == null ? "" : provider.getConnection().getDisplayName());
		n.addAction(R.drawable.ic_notification_action_close, activity.getString(R.string.connection_disconnect), disconnectPi);
		n.setUsesChronometer(true);
		// Dismissing the notice sends the same disconnect intent as the action button.
		n.setDeleteIntent(disconnectPi);
		n.setColor(ContextCompat.getColor(activity, R.color.notification_main));
		notificationBuilder = n;
		return n;
	}

	public State getState() {
		return new State();
	}

	/**
	 * A live view: each call reads the session's current fields rather than a snapshot.
	 */
	public class State {
		public boolean isActive() {
			return isHealthy();
		}

		public boolean isConnecting() {
			return connecting;
		}
	}

	/**
	 * Ends every member of the chain, last first.
	 */
	public void close() {
		chain.cancelled.set(true);
		for (int i = chain.members.size() - 1; i >= 0; i--)
			chain.members.get(i).destroy();
		// After the members are destroyed, a created last member reports its end through
		// notifyEnded; otherwise onEnded is called directly, so the port forward status and the
		// main listener still hear of it.
		BaseTransport transport = getTransport();
		if (transport != null)
			transport.notifyEnded();
		else
			onEnded();
	}

	public void disconnect() {
		close();
	}
}
