/*
 * Base class for chain members. Subclasses supply getConnection and disconnect; stop, cancel,
 * destroy and forceKill all lead to disconnect unless overridden. Getters built on the connection
 * fall back to defaults when it is null. The ended flag and the synchronized addListener and
 * notifyEnded make sure each listener is told of the end exactly once, whether it was added before
 * or after.
 */
package com.bridavel;

import androidx.core.app.NotificationCompat;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.connections.listeners.BasicTransportChainListener;
import com.bridavel.juicessh.models.Connection;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One member of a connection chain. Listeners added here get onTransportStarted once, when the
 * member has ended (closed, finished or cancelled).
 */
public abstract class BaseTransport implements ChainMember {

	/**
	 * Maps each failure reason to the string resource shown to the user. A reason that was never
	 * put here gives null from get.
	 */
	public static final Map<FailureReason, Integer> FAILURE_MESSAGES = new EnumMap<>(FailureReason.class);

	static {
		FAILURE_MESSAGES.put(FailureReason.NO_IDENTITY, R.string.failure_no_identity);
		FAILURE_MESSAGES.put(FailureReason.FORWARDER_NOT_ACCESSIBLE, R.string.failure_forwarder_not_accessible);
		FAILURE_MESSAGES.put(FailureReason.BINARY_NOT_FOUND, R.string.failure_binary_not_found);
		FAILURE_MESSAGES.put(FailureReason.AUTHENTICATION_FAILURE, R.string.error_server_authentication_failed);
		FAILURE_MESSAGES.put(FailureReason.AUTHENTICATION_FAILED_PASSWORD_AVAILABLE, R.string.error_server_authentication_failed);
		FAILURE_MESSAGES.put(FailureReason.INCORRECT_PRIVATE_KEY_PASSPHRASE, R.string.failure_incorrect_passphrase);
		FAILURE_MESSAGES.put(FailureReason.HOST_KEY_REJECTED, R.string.failure_host_key_rejected);
		FAILURE_MESSAGES.put(FailureReason.UNKNOWN, R.string.failure_unknown);
		FAILURE_MESSAGES.put(FailureReason.UNKNOWN_HOST, R.string.failure_unknown_host);
		FAILURE_MESSAGES.put(FailureReason.COULD_NOT_FIND_MOSH_INSTALLATION, R.string.failure_mosh_not_installed);
		FAILURE_MESSAGES.put(FailureReason.MOSH_LOCALE_NOT_AVAILABLE, R.string.failure_mosh_locale_not_available);
		FAILURE_MESSAGES.put(FailureReason.MOSH_REQUIRES_UTF8_LOCALE, R.string.failure_mosh_requires_utf8);
		FAILURE_MESSAGES.put(FailureReason.MOSH_SERVER_TIMED_OUT, R.string.failure_mosh_timed_out);
		FAILURE_MESSAGES.put(FailureReason.COULD_NOT_DETECT_MOSH_PORT_KEY, R.string.failure_mosh_no_port_key);
	}

	/**
	 * Copy-on-write, so notifyEnded can iterate while listeners are being added.
	 */
	public final CopyOnWriteArrayList<BasicTransportChainListener> transportListeners = new CopyOnWriteArrayList<>();
	/**
	 * Set only by notifyEnded and never reset, so a member ends at most once.
	 */
	public final AtomicBoolean ended = new AtomicBoolean(false);

	protected NotificationCompat.Builder finishedNotification;
	protected NotificationCompat.Builder activeNotification;

	public abstract Connection getConnection();

	public abstract void disconnect();

	/**
	 * Every shutdown path here ends in disconnect; a subclass overrides one of them to make it
	 * differ.
	 */
	public void stop() {
		disconnect();
	}

	public void cancel() {
		stop();
	}

	public void destroy() {
		stop();
	}

	public void forceKill() {
		stop();
	}

	public boolean isRunning() {
		// The default is false, so isConnected is also false unless a subclass overrides one of
		// them.
		return false;
	}

	public boolean isConnected() {
		return isRunning();
	}

	public int getExitCode() {
		// -1 means there is no exit code.
		return -1;
	}

	/**
	 * The host and port this member talks to (fields address and port).
	 */
	public Connection getEndpoint() {
		return getConnection();
	}

	public String getHost() {
		// With no connection, the host is null.
		return getConnection() == null ? null : getConnection().address;
	}

	public int getBackspaceMode() {
		return getConnection() == null ? Connection.BACKSPACE_MODE_DEFAULT : getConnection().backspaceMode;
	}

	public boolean isPersistent() {
		return false;
	}

	public boolean requiresAuthentication() {
		return true;
	}

	public String getTitle() {
		return getConnection() == null ? "" : getConnection().getDisplayName();
	}

	public NotificationCompat.Builder getFinishedNotification() {
		return finishedNotification;
	}

	public NotificationCompat.Builder getActiveNotification() {
		return activeNotification;
	}

	/**
	 * Path of the ssh:// URI that opens this member's connection again.
	 */
	public String getUriPath() {
		// The connection id as text, for example id 42 gives "42"; with no connection it gives "".
		return getConnection() == null ? "" : String.valueOf(getConnection().getId());
	}

	public String getNotificationText() {
		return getTitle();
	}

	public synchronized void addListener(BasicTransportChainListener listener) {
		transportListeners.add(listener);
		// A listener added after the end is called at once, so it cannot miss it. Both methods are
		// synchronized, so a listener cannot also be called by a concurrent notifyEnded.
		if (ended.get())
			listener.onTransportStarted();
	}

	/**
	 * Tells the listeners, once, that this member has ended.
	 */
	public synchronized void notifyEnded() {
		// compareAndSet lets only the first call notify; later calls do nothing.
		if (ended.compareAndSet(false, true))
			for (BasicTransportChainListener l : transportListeners)
				l.onTransportStarted();
	}
}
