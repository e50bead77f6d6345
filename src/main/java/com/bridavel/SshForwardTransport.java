package com.bridavel;

import androidx.fragment.app.FragmentActivity;

import com.bridavel.juicessh.connections.transports.ConnectionProvider;
import com.bridavel.juicessh.connections.transports.ForwardTransport;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.Identity;
import com.bridavel.juicessh.models.PortForward;
import com.bridavel.libssh.adapter.SSHPortForward;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An SSH hop that forwards ports: for a jump host it gives the next hop a local port
 * (startForward); for a port-forward model it runs the local, remote or SOCKS forward.
 */
public class SshForwardTransport extends SshTransport implements ForwardTransport {

	public CopyOnWriteArrayList<SSHPortForward> forwards;
	public volatile int forwardedPort;

	public SshForwardTransport(FragmentActivity activity, int id, UUID key, ChainBuilder chainBuilder, int index,
							   SshForwardTransport previous, PortForward portForward, Identity identity) {
		super(activity, id, key, chainBuilder, index, previous, portForward.getConnection(), identity);
	}

	public SshForwardTransport(FragmentActivity activity, int id, UUID key, ChainBuilder chainBuilder, int index,
							   SshForwardTransport previous, Connection connection, Identity identity) {
		super(activity, id, key, chainBuilder, index, previous, connection, identity);
	}

	/**
	 * Runs on the connect thread; the port-forward model is read from the chain (this object's
	 * own fields may not be set yet).
	 */
	@Override
	public void startSession() {
		ConnectionProvider provider = callback.providers.get(connectionIndex);
		if (provider instanceof PortForward) {
			PortForward portForward = (PortForward) provider;
			try {
				switch (portForward.mode) {
					case PortForward.MODE_LOCAL:
						run(session.createLocalForward(portForward.localPort, portForward.host, portForward.remotePort), true);
						break;
					case PortForward.MODE_REMOTE:
						run(session.createRemoteForward(portForward.localPort, portForward.host, portForward.remotePort), true);
						break;
					case PortForward.MODE_SOCKS:
						run(session.createDynamicForward(portForward.localPort), true);
						break;
				}
			} catch (SshException e) {
				Logger.error("SshForwardTransport", "Could not start port forward: " + e.getMessage());
				callback.handleFailure(this, FailureReason.UNKNOWN, e.getMessage());
				return;
			}
		}
		reportToCallback();
	}

	/**
	 * Runs the forward's loop on its own thread. When the forward of a port-forward model stops,
	 * this hop ends.
	 */
	public void run(final SSHPortForward forward, final boolean endsHop) {
		if (forwards == null)
			forwards = new CopyOnWriteArrayList<>();
		forwards.add(forward);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					forward.start();
				} catch (SshException e) {
					Logger.error("SshForwardTransport", "Port forward stopped: " + e.getMessage());
				}
				if (endsHop)
					notifyEnded();
			}
		}, "ssh-forward").start();
	}

	public int getForwardedPort() {
		return forwardedPort > 0 ? forwardedPort : -1;
	}

	/**
	 * Forwards a free local port to host:port through this hop.
	 *
	 * @return the local port
	 */
	public int startForward(String host, int port) throws ForwardTransportException {
		try {
			int localPort = PortFinder.findUnusedPort();
			run(session.createLocalForward(localPort, host, port), false);
			forwardedPort = localPort;
			return localPort;
		} catch (IOException | SshException e) {
			throw new ForwardTransportException(e.getMessage(), e.getStackTrace());
		}
	}

	@Override
	public boolean isConnected() {
		return super.isConnected() && !ended.get();
	}

	@Override
	public void disconnect() {
		if (forwards != null)
			for (SSHPortForward forward : forwards)
				forward.close();
		super.disconnect();
	}
}
