/*
 * PortForward is a persisted SSH forwarding rule (local, remote or SOCKS) bound to a Connection.
 * As a ConnectionProvider it lets ConnectionManager find the live sessions that belong to it.
 * setEnabled and toggle first query those sessions through a callback, then either call connect or
 * request a drop for each one. connect starts a ConnectionSession and, once the session exists,
 * may open the forwarded port in a browser and close the calling activity. validate and describe
 * turn the fields into user-facing messages.
 */
package com.bridavel.juicessh.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bridavel.ChainLauncher;
import com.bridavel.ConnectionSession;
import com.bridavel.Logger;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.activities.TerminalEmulatorActivity;
import com.bridavel.juicessh.connections.ConnectionManager;
import com.bridavel.juicessh.connections.listeners.BasicTransportChainListener;
import com.bridavel.juicessh.connections.transports.ConnectionProvider;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.db.DAO;

import java.util.List;
import java.util.UUID;

@DatabaseTable(daoClass = DAO.class, tableName = "portforward")
public class PortForward extends BaseModel<PortForward> implements Comparable<PortForward>, ConnectionProvider {

	/**
	 * Values of the mode field; validate and describe branch on them.
	 */
	public static final int MODE_LOCAL = 0;

	public static final int MODE_REMOTE = 1;

	public static final int MODE_SOCKS = 2;

	@DatabaseField
	public String name;

	@DatabaseField
	public int localPort;

	@DatabaseField
	public String host;

	@DatabaseField
	public int remotePort;

	@DatabaseField
	public int mode;

	@DatabaseField(foreign = true)
	public Connection connection;

	/**
	 * Boxed, so a row may hold null here. connect treats null as false.
	 */
	@DatabaseField
	public Boolean useAsProxy;

	@DatabaseField
	public Boolean openInBrowser;

	public String toString() {
		return name;
	}

	/**
	 * Drives the forward toward expectedState and does nothing if it is already there: no sessions
	 * and true starts one, some sessions and false drops them all. Unlike toggle, no listener is
	 * notified.
	 */
	public void setEnabled(final FragmentActivity c, final boolean expectedState) {
		Logger.debug("Models/BaseModel", "Toggling Port Forward: " + name + ". Expected state: " + expectedState);

		// The decision is taken only in deliver, once the matching sessions are known.
		ConnectionManager.queryChains(c, new ConnectionManager.ChainQuery() {
			@Override
			public ConnectionProvider getProvider() {
				return PortForward.this;
			}

			@Override
			public void deliver(List<ConnectionSession> chains) {
				Logger.debug("Models/BaseModel", "Got port forward query result. Matching chains: " + chains.size());

				if (chains.isEmpty()) {
					if (expectedState)
						connect(c, null);
				} else {
					// Connected, let's disconnect
					if (!expectedState) {
						for (final ConnectionSession chain : chains) {
							// One drop request goes out per matching session. Its callbacks only
							// log.
							ConnectionManager.requestDrop(c, new ConnectionManager.ChainRequest() {

								@Override
								public void onChain(ConnectionSession session) {
									// Do nothing
								}

								@Override
								public int getChainId() {
									return chain.chainId;
								}

								@Override
								public void onNotFound() {
									Logger.error("Models/BaseModel",
											"Attempting to disconnect a non-existend forward chain");
								}

								@Override
								public void onError() {
									Logger.error("Models/BaseModel", "Denied disconnect of forwarding chain");
								}

								@Override
								public UUID getSessionKey() {
									return chain.getSessionKey();
								}

							});
						}
					}
				}
			}
		});
	}

	/**
	 * Toggle the connection state of this Port Forward
	 */
	public void toggle(final FragmentActivity c, final OnToggleCompleteListener listener) {
		Logger.debug("Models/BaseModel", "Toggling Port Forward: " + name);

		ConnectionManager.queryChains(c, new ConnectionManager.ChainQuery() {
			@Override
			public ConnectionProvider getProvider() {
				return PortForward.this;
			}

			@Override
			public void deliver(List<ConnectionSession> chains) {
				Logger.debug("Models/BaseModel", "Got port forward query result. Matching chains: " + chains.size());

				// Flips the current state. The listener receives true from connect, or false once
				// per dropped session, so two matching sessions mean two false callbacks.
				if (chains.isEmpty()) {
					// Not connected, let's connect
					connect(c, listener);
				} else {
					// Connected, let's disconnect
					for (final ConnectionSession chain : chains) {
						ConnectionManager.requestDrop(c, new ConnectionManager.ChainRequest() {

							@Override
							public void onChain(ConnectionSession session) {
								if (listener != null) {
									listener.onToggleComplete(false);
								}
							}

							@Override
							public int getChainId() {
								return chain.chainId;
							}

							@Override
							public void onNotFound() {
								// Neither the not-found path nor the error path notifies the
								// listener.
								Logger.error("Models/BaseModel", "Attempting to disconnect a non-existent forward chain");
							}

							@Override
							public void onError() {
								Logger.error("Models/BaseModel", "Denied disconnect of forwarding chain");
							}

							@Override
							public UUID getSessionKey() {
								return chain.getSessionKey();
							}

						});
					}
				}
			}
		});
	}


	/**
	 * Reloads the connection first so that a deleted or incomplete connection is caught. If id or
	 * address is null, it marks the status failed, shows a toast and starts nothing.
	 */
	public void connect(final FragmentActivity c, final OnToggleCompleteListener listener) {
		this.connection.reload();
		if (this.connection.id == null || this.connection.address == null) {
			// If a Connection is no longer set up
			ChainLauncher.updateStatus(c, null, this, ConnectionSession.STATUS_FAILED);
			Toast.makeText(c, c.getString(R.string.connection_unknown), Toast.LENGTH_SHORT).show();
			Logger.error("Models/BaseModel", "Attempted to connect to a port forward with no valid connection associated");
		} else {
			ConnectionSession chain = new ConnectionSession(c, this);
			chain.start();
			chain.getTransportChain().addListener(new BasicTransportChainListener() {

				@Override
				public void onTransportStarted() {
				}

				@Override
				public void onSessionCreated(int id, UUID key) {
					// openInBrowser is a boxed Boolean; a null value counts as false.
					if (Boolean.TRUE.equals(PortForward.this.openInBrowser)) {
						// If we are to open this port forward in a browser
						switch (mode) {
						case MODE_LOCAL: {
							String reqUrl = "http://localhost:" + localPort;
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(reqUrl));
							Logger.debug("Models/BaseModel", "Opening local port forward in browser: " + reqUrl);
							c.startActivity(i);
							c.finish();
							break;
						}
						case MODE_REMOTE: {
							String reqUrl = "http://" + PortForward.this.connection.address + ":" + localPort;
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(reqUrl));
							Logger.debug("Models/BaseModel", "Opening remote port forward in browser: " + reqUrl);
							c.startActivity(i);
							c.finish();
							break;
						}
						case MODE_SOCKS: {
							// Do nothing
							break;
						}
						}
					} else {
						// Without a browser request, only a terminal activity is closed.
						if (c instanceof TerminalEmulatorActivity) {
							// If we close the activity where we toggle a port
							// forward
							Logger.debug("Models/BaseModel",
									"Closing terminal activity as port forward has been toggled and no browser request has been made");
							c.finish();
						}
					}

					// Reached in every mode, after any browser launch or finish.
					if (listener != null) {
						listener.onToggleComplete(true);
					}
				}

			});
		}
		
	}

	/**
	 * Returns null when the rule is valid, otherwise the first failing message. Checks run in
	 * order: name, connection, then ports. As a side effect, an empty host is set to 127.0.0.1. A
	 * local port of 22 returns the low-port warning, while 2222 passes. Mode values other than the
	 * three constants skip the port checks.
	 */
	public String validate(Context c) {
		if (name == null || name.length() < 1)
			return c.getString(R.string.port_forward_invalid_name);
		if (connection == null)
			return c.getString(R.string.port_forward_invalid_connection);
		if (host == null || host.length() < 1)
			host = "127.0.0.1";
		switch (mode) {
		case MODE_LOCAL:
		case MODE_REMOTE:
			Logger.debug("Models/BaseModel", "Validating a local/remote: " + mode);
			if (remotePort <= 0)
				return c.getString(R.string.port_forward_invalid_remote_port);
			// Falls through: local and remote forwards also need a valid local port
		case MODE_SOCKS:
			Logger.debug("Models/BaseModel", "Validating a SOCKS: " + mode);
			if (localPort <= 0)
				return c.getString(R.string.port_forward_invalid_local_port);
			if (localPort <= 1024)
				return c.getString(R.string.connection_chain_warn_low_port);
		}

		return null;
	}

	/**
	 * Reloads the connection and returns the "unknown connection" text if it has no address. For
	 * an unrecognised mode it returns an empty string.
	 */
	public String describe(Context c) {
		this.connection.reload();

		if (this.connection.address == null)
			return c.getString(R.string.connection_unknown);

		String fwdStr = "";
		switch (mode) {
		case MODE_LOCAL: {
			// Overwrites the host field itself: with host "localhost" and connection address
			// "srv", host becomes "srv" for the rest of this object's life.
			if (host.equals("127.0.0.1") || host.equals("localhost"))
				host = connection.address;
			fwdStr = String.format(c.getString(R.string.port_forward_description_local), localPort, host, remotePort);
			break;
		}
		case MODE_REMOTE: {
			if (host.equals("127.0.0.1") || host.equals("localhost"))
				host = connection.address;
			fwdStr = String.format(c.getString(R.string.port_forward_description_remote), connection.address,
					localPort, host, remotePort);
			break;
		}
		case MODE_SOCKS: {
			fwdStr = String.format(c.getString(R.string.port_forward_description_socks), localPort);
			break;
		}
		}
		return fwdStr;
	}

	/**
	 * Returns whatever reload returns rather than the stored field.
	 */
	public Connection getConnection() {
		return this.connection.reload();
	}

	public interface OnToggleCompleteListener {
		public void onToggleComplete(boolean connected);
	}

	/**
	 * Case-insensitive order by name, the same text toString shows.
	 */
	@Override
	public int compareTo(PortForward f) {
		return toString().compareToIgnoreCase(f.toString());
	}

	/**
	 * Satisfies ConnectionProvider with the id inherited from BaseModel.
	 */
	@Override
	public UUID getId() {
		return id;
	}

}
