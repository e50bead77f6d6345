package com.bridavel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.connections.transports.ForwardTransport;
import com.bridavel.juicessh.models.Config;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.Identity;
import com.bridavel.juicessh.models.User;
import com.bridavel.libssh.adapter.SSHLog;

import java.util.UUID;

public abstract class SshTransport extends BaseTransport {

	public UUID uuid;
	public FragmentActivity activity;
	public int transportId;
	/**
	 * Receives every success and failure report from this member; reportToCallback sends the
	 * success report.
	 */
	public ChainBuilder callback;
	/**
	 * Position of this member in the chain, passed back by reportToCallback.
	 */
	public int connectionIndex;

	/**
	 * Stays null when the constructor fails before building the client; disconnect and isConnected
	 * allow for that.
	 */
	public SSHClient session;
	public Connection connection;
	/**
	 * Runs the connect sequence; both host key handlers and disconnect interrupt it.
	 */
	public Thread thread;

	public SshTransport(final FragmentActivity activity, final int transportId, final UUID uuid,
						final ChainBuilder callback, final int connectionIndex, final SshForwardTransport forwardTransport,
						final Connection connection, final Identity keyIdentity) {

		this.activity = activity;
		this.transportId = transportId;
		this.uuid = uuid;
		this.callback = callback;
		this.connectionIndex = connectionIndex;
		this.connection = connection;

		// Without an identity nothing else is set up: the member fails at once, and session and
		// thread stay null.
		if (keyIdentity == null) {
			callback.onMemberFailed(this, FailureReason.NO_IDENTITY);
			return;
		}

		if (forwardTransport != null) {
			try {
				final int port;
				// A result of -1 starts a new forward to the target's own address and port and
				// uses the port it returns; any other value is reused as the local port.
				if((port = forwardTransport.getForwardedPort()) == -1)
					connection.redirectedPort = forwardTransport.startForward(connection.address, connection.port);
				else connection.redirectedPort = port;
				// A forwarded target is always reached through the loopback address.
				connection.redirectedAddress = "127.0.0.1";
				Logger.info("SSHTransport", String.format("Redirecting connection %s:%d to %s:%d", connection.address, connection.port, connection.redirectedAddress, connection.redirectedPort));
			} catch (ForwardTransport.ForwardTransportException e) {
				e.printStackTrace();
				callback.onMemberFailed(this, FailureReason.FORWARDER_NOT_ACCESSIBLE);
				return;
			}
		}

		//Set up the session
		try {
			// Agent forwarding follows the stored "ssh:agent" setting.
			SshConfig sshConfig = new SshConfig();
			sshConfig.setAgentForwarding(Config.getBoolean(activity, "ssh:agent"));
			session = new SSHClient(sshConfig);
		} catch (SshException se) {
			Logger.info("SSHTransport", "FAIL: " + se.getMessage());
			// Any failure to build the client is reported as BINARY_NOT_FOUND.
			callback.onMemberFailed(this, FailureReason.BINARY_NOT_FOUND);
			return;
		}
		// All network work runs on this thread, so the constructor returns as soon as the thread
		// is started.
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					final SshLogWriter logWriter = new SshLogWriter(activity);
					session.setLogCallback(new SSHLog.LogListener() {
						@Override
						public void onLog(int verbosity, String text) {
							logWriter.write(verbosity, text);
						}
					});

					// Every branch below sets the hostname again, so this value is always
					// overwritten.
					session.setHostname(connection.address);
					session.setUsername(keyIdentity.username);
					if (forwardTransport != null) {
						// A forward that left no address, or a port of 0 or less, falls back to
						// the direct address and port.
						if (connection.redirectedAddress == null || connection.redirectedPort <= 0) {
							session.setHostname(connection.address);
							session.setPort(connection.port);
						}else{
							session.setHostname(connection.redirectedAddress);
							session.setPort(connection.redirectedPort);
						}
					} else {
						session.setHostname(connection.address);
						session.setPort(connection.port);
					}

					// Key and password are each tried when present, key first. A decryption
					// failure is only logged, and the connect still goes ahead with whatever was
					// set.
					if (keyIdentity.hasPrivateKey()) {
						try {
							// The key and its passphrase are both decrypted with the user's
							// password.
							String plaintextPrivateKey = Crypto.decrypt(keyIdentity.privatekey, User.getPassword(activity));
							String plaintextPrivateKeyPassphrase = Crypto.decrypt(keyIdentity.privatekeyPassword, User.getPassword(activity));

							// A key that decrypts to null counts as a decryption failure. A
							// non-null passphrase is passed with the key to
							// authenticateWithUserPassword, and otherwise the key alone goes to
							// authenticateWithPublicKey.
							if (plaintextPrivateKey == null)
								throw new Crypto.CryptoException();

							if (plaintextPrivateKeyPassphrase != null)
								session.authenticateWithUserPassword(plaintextPrivateKey, plaintextPrivateKeyPassphrase);
							else
								session.authenticateWithPublicKey(plaintextPrivateKey);
						} catch (Crypto.CryptoException cse) {
							Logger.info("SSHTransport", String.format("Failed to decrypt private key (null encryption key: %b)", User.getPassword(activity) == null));
						}
					}

					if (keyIdentity.hasPassword()) {
						try {
							String plaintextPassword = Crypto.decrypt(keyIdentity.password, User.getPassword(activity));

							// A null plaintext is handled like a decryption failure, so it is only
							// logged and no password is set.
							if (plaintextPassword == null) {
								throw new Crypto.CryptoException();
							}
							session.authenticateWithPassword(plaintextPassword);
						} catch (Crypto.CryptoException cse) {
							Logger.info("SSHTransport", String.format("Failed to decrypt password (null encryption key: %b)", User.getPassword(activity) == null));
						}
					}

					session.setInteractiveAuthenticator(new InteractiveAuthenticator(activity, keyIdentity));

					Logger.debug("SSHTransport", "Connecting SSH Session");

					// Only a host key already marked OKAY lets the connection continue. For a
					// changed or unseen key, verify returns false and then shows a prompt.
					// Accepting that prompt calls callback.resume rather than continuing this
					// connect. Keys are kept under the connection's own address, also behind a
					// jump host.
					session.connect(new SSHClient.HostKeyVerifier() {
						@Override
						public boolean verify(String host, String fingerprint, String publicKey) {
							final HostKey hostKey = new HostKey(activity, connection.address, fingerprint, publicKey);
							switch (hostKey.getStatus()) {
								case OKAY:
									return true;
								case CHANGED:
									// The handler interrupts this connecting thread and queues the
									// dialog before false is returned.
									onHostKeyChanged(hostKey);
									return false;
								case NOT_SEEN:
									onUnseenHostKey(hostKey);
									return false;
							}
							// Any status not matched above rejects the key without a prompt.
							return false;
						}
					});

					//ready to roll!
					startSession();
				} catch (SshException se) {
					Logger.info("SSHTransport", "SSH Exception: " + se.getMessage());
					// Error codes are matched in this order. A cancelled authentication or a host
					// key awaiting the user's answer reports nothing to the callback, and any
					// unmatched code goes to handleFailure along with the message.
					if (se.getErrorCode() == SshException.AUTH_FAILED
							.getCode()) {
						//auth failure
						callback.onMemberFailed(SshTransport.this, FailureReason.AUTHENTICATION_FAILURE);
					} else if (se.getErrorCode() == SshException.AUTH_REQUIRED
							.getCode()) {
						// auth required
						callback.onMemberFailed(SshTransport.this, FailureReason.AUTHENTICATION_FAILED_PASSWORD_AVAILABLE);
					} else if (se.getErrorCode() == SshException.AUTH_CANCELLED
							.getCode()) {
						// auth cancelled
					} else if (se.getErrorCode() == SshException.BAD_PASSPHRASE
							.getCode()) {
						callback.onMemberFailed(SshTransport.this, FailureReason.INCORRECT_PRIVATE_KEY_PASSPHRASE);
					} else if (se.getErrorCode() == SshException.HOST_KEY_REJECTED
							.getCode()) {
						// the host key dialog reports the outcome
					} else {
						// Only this branch passes the exception's message on to the callback.
						callback.handleFailure(SshTransport.this, FailureReason.UNKNOWN, se.getMessage());
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Called from verify on the connecting thread: it interrupts that thread, then builds the
	 * warning dialog on the UI thread. Accept calls hostKey.accept and then callback.resume.
	 * Reject, or a finishing activity, fails this member with HOST_KEY_REJECTED.
	 */
	public final void onHostKeyChanged(final HostKey hostKey) {
		Logger.debug("SSHTransport", "Got a host key change for " + connection.getDisplayName());

		//Interrupt the connecting thread
		thread.interrupt();

		//Show alert dialog
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CompatAlertDialogBuilder builder = new CompatAlertDialogBuilder(activity);
				builder.applyTitleResource(R.string.alert_hostkey_changed);
				// The message format is filled with the host and then the fingerprint.
				builder.applyMessageText(String.format(activity.getString(R.string.alert_hostkey_changed_message), hostKey.host, hostKey.fingerprint));

				AlertDialog dialog = builder.setPositiveButton(activity.getString(R.string.alert_hostkey_changed_accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						hostKey.accept();
						callback.resume();
					}
				}).setNegativeButton(activity.getString(R.string.alert_hostkey_changed_reject_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onMemberFailed(SshTransport.this, FailureReason.HOST_KEY_REJECTED);
					}
				}).create();

				// No dialog is shown on a finishing activity; the key then counts as rejected
				// instead of waiting for an answer.
				if (!activity.isFinishing())
					dialog.show();
				else
					callback.onMemberFailed(SshTransport.this, FailureReason.HOST_KEY_REJECTED);
			}
		});
	}
	/**
	 * Same flow as onHostKeyChanged, with the unseen-key message but the same title and button
	 * texts.
	 */
	public void onUnseenHostKey(final HostKey hostKey) {
		Logger.debug("SSHTransport", "Got an unseen host key for " + connection.getDisplayName());

		//Interrupt the connecting thread
		thread.interrupt();

		//Show alert dialog
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CompatAlertDialogBuilder builder = new CompatAlertDialogBuilder(activity);
				builder.applyTitleResource(R.string.alert_hostkey_changed);
				builder.applyMessageText(String.format(activity.getString(R.string.alert_hostkey_unseen_message), hostKey.host, hostKey.fingerprint));

				AlertDialog dialog = builder.setPositiveButton(activity.getString(R.string.alert_hostkey_changed_accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						hostKey.accept();
						callback.resume();
					}
				}).setNegativeButton(activity.getString(R.string.alert_hostkey_changed_reject_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onMemberFailed(SshTransport.this, FailureReason.HOST_KEY_REJECTED);
					}
				}).create();

				if (!activity.isFinishing())
					dialog.show();
				else
					callback.onMemberFailed(SshTransport.this, FailureReason.HOST_KEY_REJECTED);
			}
		});
	}

	/**
	 * Called on the connecting thread, and only after connect returns without an exception.
	 */
	public abstract void startSession();

	public Activity getActivity() {
		return activity;
	}

	public int getTransportId() {
		return transportId;
	}

	public UUID getUuid() {
		return uuid;
	}

	public ChainBuilder getCallback() {
		return callback;
	}

	public SSHClient getSession() {
		return session;
	}

	/**
	 * Reports success together with this member's connectionIndex.
	 */
	public void reportToCallback() {
		callback.onMemberConnected(connectionIndex, this);
	}

	@Override
	public void stop() {
		disconnect();
	}

	@Override
	public void disconnect() {
		// The connecting thread is interrupted only if it was created and is still running.
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
		}

		if(session != null) {
			session.disconnect();
		}
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public boolean isConnected() {
		// Reports false while no session exists, for example after an early failure in the
		// constructor.
		return session == null ? false : session.isConnected();
	}


}
