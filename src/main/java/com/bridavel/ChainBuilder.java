package com.bridavel;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.connections.listeners.BasicTransportChainListener;
import com.bridavel.juicessh.connections.transports.ConnectionProvider;
import com.bridavel.juicessh.connections.transports.ForwardTransport;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.Identity;
import com.bridavel.juicessh.models.PortForward;
import com.bridavel.juicessh.models.Snippet;
import com.bridavel.util.RetryPrompt;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Builds a chain of transports, taking account of interaction required at
 * each stage (such as entering a password).
 */
public abstract class ChainBuilder {

	public ArrayList<BaseTransport> members = new ArrayList<>();
	public ArrayList<BasicTransportChainListener> listeners = new ArrayList<>();
	public BasicTransportChainListener mainListener;
	public AtomicBoolean cancelled = new AtomicBoolean(false);

	public Dialog progressDialog;

	public boolean interactive;

	public boolean ready;
	public ArrayList<ConnectionProvider> providers;
	public FragmentActivity activity;

	public int chainId;
	public UUID uuid;

	public TextView statusText;

	public TextView logView;

	public BroadcastReceiver logReceiver;

	public RetryPrompt retryPrompt;
	public Snippet snippet;

	/**
	 * Create a new chain builder to launch the connection(s) specified in the
	 * providers array. Calling start() will launch the sequential chain build.
	 *
	 * @param id chain id
	 * @param snippet snippet to run after launch (optional)
	 */
	public ChainBuilder(FragmentActivity activity, int id, UUID session, ArrayList<ConnectionProvider> providers, boolean interactive, Snippet snippet) {
		this.interactive = interactive;
		this.snippet = snippet;

		init(activity, id, session, providers);
	}

	/**
	 * Called when the chain has been successfully built, and the Session can be launched
	 */
	public void onChainSuccess(ArrayList<BaseTransport> members) {
		try {
			if (!activity.isFinishing())
				LocalBroadcastManager.getInstance(activity).unregisterReceiver(logReceiver);
		} catch (IllegalArgumentException e) {}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {}
			}
		});

		for (BasicTransportChainListener l : listeners) {
			l.onSessionCreated(chainId, uuid);
		}

		//launch session
		ConnectionProvider provider = providers.get(providers.size()-1);
		ChainLauncher.launch(activity, provider.getConnection(), provider, ConnectionSession.SESSION_MODE);

		//log to analytics
		Analytics.getInstance(activity).trackEvent("Session Statistics", provider.getConnection().getTypeName(), "CONNECTION_SUCCESSFUL");
	}

	/**
	 * Called when a member of the chain is successfully connected.
	 */
	public void onMemberConnected(int index, BaseTransport transport) {
		//stop if cancelled
		if (cancelled.get()) {
			transport.stop();
			return;
		}

		//add to member list
		members.add(transport);

		//are we ready to launch the chain, or do we have more to build?
		if (members.size() < providers.size()) {
			buildMember(index + 1);
		} else
			onChainSuccess(members);
	}

	/**
	 * Called when a member of the transport chain fails to connect.
	 */
	public void onMemberFailed(BaseTransport transport, BaseTransport.FailureReason failureReason) {
		handleFailure(transport, failureReason, activity.getString(BaseTransport.FAILURE_MESSAGES.get(failureReason)));
	}

	/**
	 * Handle a failed connection, and prompt the user for any required action
	 *
	 * @param transport Transport that failed
	 * @param failureReason Reason for the failure
	 * @param failureMessage String that can be presented to the user if needed to explain the failure
	 */
	public void handleFailure(BaseTransport transport, BaseTransport.FailureReason failureReason, String failureMessage) {
		transport.stop();

		if (failureReason == null)
			failureReason = BaseTransport.FailureReason.UNKNOWN;

		Logger.warn("TransportChainFactory", "Transport failed: " + failureReason.toString());

		//report to analytics
		ConnectionProvider provider = providers.get(members.size());
		Identity identity = provider.getConnection().getIdentity(activity);
		Analytics.getInstance(activity).trackEvent("Session Statistics", provider.getConnection().getTypeName(), failureReason.toString());

		//react to the failure reason
		switch (failureReason) {

			case NO_IDENTITY:
				AuthPrompt.promptIdentity(activity, transport.getEndpoint(), provider, this);
				break;

			case AUTHENTICATION_FAILED_PASSWORD_AVAILABLE:
				AuthPrompt.promptPassword(activity, identity, this);
				break;

			case AUTHENTICATION_FAILURE:
				showError(activity.getString(R.string.error_server_authentication_failed));
				break;

			case INCORRECT_PRIVATE_KEY_PASSPHRASE:
				AuthPrompt.promptPassphrase(activity, identity, this);
				break;

			default:
				showError(failureMessage);
		}
	}


	public void addListener(BasicTransportChainListener listener) {
		listeners.add(listener);
	}

	/**
	 * The listener told when the built session ends (kept by clearListeners)
	 */
	public void setMainListener(BasicTransportChainListener listener) {
		mainListener = listener;
	}

	public void beginReconnect() {
		reset();
	}

	public void connect() {
		start();
	}

	public final void init(FragmentActivity activity, int id, UUID session, ArrayList<ConnectionProvider> providers) {
		this.activity = activity;
		this.chainId = id;
		this.uuid = session;
		this.providers = providers;
	}

	/**
	 * Open the progress dialog, and start building the chain
	 */
	public void start() {
		//open the progress dialog
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//create and populate dialog view
				progressDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar);
				progressDialog.setContentView(R.layout.fragment_connecting);
				statusText = (TextView) progressDialog.findViewById(R.id.status_txt);
				logView = (TextView) progressDialog.findViewById(R.id.log_view);

				//listen for messages, copy them to the log textview
				logReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						String message = intent.getStringExtra("message");
						if (message != null && message.length() > 0)
							logView.append(message + "\n");
					}
				};

				//cancelling the dialog cancels the chain build
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancel();
					}
				});
				// a reconnect for a plug-in may run after the activity has finished
				if (!activity.isFinishing())
					progressDialog.show();

				//look for logs
				LocalBroadcastManager.getInstance(activity).registerReceiver(logReceiver,
					new IntentFilter("com.bridavel.juicessh.logs.ssh"));
			}
		});

		//build first member of the chain
		buildMember(0);
	}

	/**
	 * Attempts to build the specified chain member, using the details
	 * in the profile specified in that position.
	 *
	 * The chain build process starts with the first transport, and then uses a listener
	 * in that transport to callback once it is established, to build the next transport etc...
	 */
	public final void buildMember(int index) {

		//DETERMINE identity to use
		Identity identity = providers.get(index).getConnection().getIdentity(activity);

		//build the member
		createMember(index, identity);
	}

	public final void createMember(int index, Identity identity) {

		//stop here if the user has cancelled
		if (cancelled.get())
			return;

		//end chain if index > provider #
		if (providers.size() < index+1)
			return;

		//create the appropriate transport for the profile
		Logger.debug("TransportChainFactory", "Building chain member " + index);

		ConnectionProvider provider = providers.get(index);

		//if previous member is sshfwd, pass it into this SshForwardTransport
		SshForwardTransport previousForward = null;
		if (index > 0 && members.get(index-1) instanceof ForwardTransport)
			previousForward = (SshForwardTransport) members.get(index-1);

		//determine what kind of transport we need to build
		if (provider instanceof PortForward) {

			//*** PORT FORWARD ***

			Logger.debug("TransportChainFactory", "Chain member " + index + " is a port forward transport");

			final PortForward portForward = (PortForward) provider;

			//get the latest connection to use
			portForward.connection.reload();
			if (portForward.connection != null && statusText != null)
				statusText.postDelayed(new Runnable() {
					@Override
					public void run() {
						statusText.setText(portForward.connection.getDisplayName());
					}
				}, 0);

			new SshForwardTransport(activity, chainId, uuid, this, index, previousForward, portForward, identity);

		} else {

			//*** CONNECTION ***
			final Connection connection = provider.getConnection();

			//update display
			if (statusText != null)
				statusText.postDelayed(new Runnable() {
					@Override
					public void run() {
						statusText.setText(connection.getDisplayName());
					}
				}, 0);

			switch (connection.type) {
				case Connection.TYPE_SSH:

					if (index != providers.size()-1) {

						//intermediate server
						Logger.debug("TransportChainFactory", "Chain member " + index + " is an SSHForward transport");
						new SshForwardTransport(activity, chainId, uuid, this, index, previousForward, connection, identity);

					} else {

						//final server
						if (interactive) {
							new FinalSshTransport(activity, chainId, uuid, this, index, previousForward, connection, identity);
						} else {
							new ShellTransport(activity, chainId, uuid, this, index, previousForward, connection, identity, snippet);
						}
					}

					break;

				case Connection.TYPE_MOSH:

					if (snippet != null && snippet.name != null && snippet.name.equals(MoshTransport.moshSnippetName)) {
						Logger.debug("TransportChainFactory", "Chain member " + index + " is a MOSH transport (SSH phase)");
						new MoshSshTransport(activity, chainId, uuid, this, index, previousForward, connection, identity, snippet);
					} else {
						Logger.debug("TransportChainFactory", "Chain member " + index + " is a MOSH transport");
						new MoshTransport(activity, chainId, uuid, this, index, connection, identity, snippet);
					}

					break;

				case Connection.TYPE_TELNET:

					Logger.debug("TransportChainFactory", "Chain member " + index + " is a telnet connection");
					new TelnetTransport(activity, chainId, uuid, this, index, connection, snippet);
					break;

				case Connection.TYPE_LOCAL:

					Logger.debug("TransportChainFactory", "Chain member " + index + " is a local transport");
					new LocalTransport(activity, chainId, uuid, this, index, connection, snippet);
					break;
			}
		}
	}

	/**
	 * Stops the current chain build process
	 */
	public void cancel() {

		stopAll();

		try {
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(logReceiver);
		} catch (IllegalArgumentException e) {}

		//notify listeners that we failed
		for (BasicTransportChainListener l : listeners)
			l.onTransportStarted();
	}

	public void stopAll() {
		cancelled.set(true);

		//cancel any pending connections
		for (BaseTransport transport : members)
			transport.cancel();

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {}
			}
		});
	}


	/**
	 * Clear the list of listeners (ie don't notify anyone)
	 */
	public void clearListeners() {
		listeners.clear();
	}

	/**
	 * @return whether the chain has been marked ready
	 */
	public boolean isReady() {
		return ready;
	}

	/**
	 * Show a retryable error to the user
	 */
	public final void showError(final String message) {
		if (!activity.isFinishing())
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (retryPrompt == null)
						retryPrompt = new RetryPrompt(activity, new RetryPrompt.RetryPromptListener() {
							@Override
							public void onRetry() {
								Logger.debug("TransportChainFactory", "Retrying transport chain " + chainId + " at users request");
								resume();
							}

							@Override
							public void onCancel() {
								Logger.debug("TransportChainFactory", "Cancelling transport chain " + chainId + " as user declined retry");
								cancel();
							}
						});
					retryPrompt.setMessage(message + "\n\n" + activity.getString(R.string.display_retry));
					retryPrompt.show();
				}
			});
		else
			cancel();
	}

	/**
	 * Reset the build process so that it can be run again
	 */
	public void reset() {
		stopAll();
		members.clear();
		cancelled.set(false);
	}

	public void resume() {
		Logger.warn("TransportChainFactory", "Resuming transport chain build: " + chainId);
		Logger.warn("TransportChainFactory", "Number of transports in chain: " + members.size());

		for (BaseTransport transport : members) {
			if (transport.getEndpoint() != null) {

				int port = 0;
				if (transport.getEndpoint().port > 0)
					port = transport.getEndpoint().port;

				Logger.warn("TransportChainFactory", "Transport: " +
					((transport.getEndpoint().address != null ? transport.getEndpoint().address : ""))
						+ ":" + port);
			}
		}

		//resume chain build
		buildMember(members.size());
	}

	public void continueBuild(Identity identity) {
		createMember(members.size(), identity);
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}
}
