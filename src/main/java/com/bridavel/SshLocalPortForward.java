package com.bridavel;

import android.util.Log;

import com.bridavel.libssh.SshLibrary;
import com.bridavel.libssh.adapter.SSHPortForward;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * Local port forward
 */
public class SshLocalPortForward implements SSHPortForward {

	public final SshLibrary.ssh_session sshSession;
	public final SshLibrary sshLibrary;
	public String remoteHost;
	public int remotePort;
	public int localPort;
	public volatile boolean closed = false;
	public Selector selector;
	public ServerSocketChannel serverChannel;

	/**
	 * Used to keep track of the state of each of the channels we've opened to forward
	 * connections to the local port.
	 */
	public static class ForwardChannelState {
		public SshLibrary.ssh_channel sshChannel;
		/**
		 * Each connection has its own 32 KiB buffer per direction, 32 * 1024 = 32768 bytes.
		 */
		public byte[] sshReadBuffer = new byte[32 * 1024];
		public byte[] socketReadBuffer = new byte[32 * 1024];
		public SshChannelStreams.SshChannelReader sshReader;
		public SshChannelStreams.SshChannelWriter sshWriter;
		public int connectionId;
	}
	public int acceptedCount = 0;

	public SshLocalPortForward(SshLibrary sshLibrary, SshLibrary.ssh_session sshSession, int localPort, String remoteHost, int remotePort) throws SshException {
		this.sshLibrary = sshLibrary;
		this.sshSession = sshSession;
		this.localPort = localPort;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		try {
			selector = Selector.open();
			serverChannel = ServerSocketChannel.open();
			// The forward binds only on loopback. A port that is already taken shows up as an
			// IO_ERROR SshException.
			serverChannel.socket().bind(new InetSocketAddress("127.0.0.1", localPort));
			serverChannel.configureBlocking(false);
			// The selector and server channel are set up here, but nothing is serviced until start
			// runs its loop.
			serverChannel.register(selector, serverChannel.validOps(), null);
		} catch (IOException e) {
			Log.e("SSHPortForwardLocal", "Could not bind to 127.0.0.1:" + localPort);
			throw new SshException(SshException.IO_ERROR, e.getMessage());
		}
	}

	public final void acceptConnection(ServerSocketChannel serverChannel, SelectionKey key) throws IOException {
		Log.d("SSHPortForwardLocal", "Accepted an incoming connection for local port forward");
		SocketChannel client = serverChannel.accept();
		client.configureBlocking(false);
		SshLibrary.ssh_channel sshChannel = sshLibrary.ssh_channel_new(sshSession);
		// A nonzero return means the forward was refused: the accepted client is closed at once and
		// the channel freed, and the forward goes on serving other clients.
		if (sshLibrary.ssh_channel_open_forward(sshChannel, remoteHost, remotePort, "127.0.0.1", localPort) != 0) {
			String error = "Failed to open SSH forward channel for inbound connection to 127.0.0.1:" + localPort + ": " + sshLibrary.ssh_get_error(sshSession.getPointer());
			Log.e("SSHPortForwardLocal", error);
			sshLibrary.ssh_channel_free(sshChannel);
			client.close();
			return;
		}

		//Set up the state object for keeping track of this channel
		ForwardChannelState forwardChannelState = new ForwardChannelState();
		forwardChannelState.sshChannel = sshChannel;
		forwardChannelState.sshReader = new SshChannelStreams.SshChannelReader(sshLibrary, sshChannel, false);
		forwardChannelState.sshWriter = new SshChannelStreams.SshChannelWriter(sshLibrary, sshChannel);
		// The id is used only to label log lines. It counts up across the lifetime of this
		// forward.
		forwardChannelState.connectionId = acceptedCount++;

		//Register interest in reading from and writing to the connection
		client.register(selector, SelectionKey.OP_WRITE | SelectionKey.OP_READ, forwardChannelState);
	}

	public final void handleWritable(SelectionKey key) throws IOException {
		SocketChannel clientChannel = (SocketChannel) key.channel();
		Object keyAttachment = key.attachment();
		if(keyAttachment == null || !(keyAttachment instanceof ForwardChannelState)) {
			//Bomb out if we couldn't find this channels state
			String error = "Failed retrieve SSH channel for write operation to incoming connection for local port forward on 127:0.0.1:" + localPort;
			Log.e("SSHPortForwardLocal", error);
			throw new IOException(error);
		}

		ForwardChannelState state = (ForwardChannelState) keyAttachment;
		// A negative read signals an error or EOF, and both ends are closed. Closing a channel
		// cancels its selector key.
		int read = state.sshReader.read(state.sshReadBuffer);

		//On an error, destroy both channels and the interest registration
		if (read < 0) {
			Log.d("SSHPortForwardLocal", String.format("Received an error or EOF from the ssh channel for incoming connection %d on local port forward 127:0.0.1:%s", state.connectionId, localPort));

			sshLibrary.ssh_channel_close(state.sshChannel);
			sshLibrary.ssh_channel_free(state.sshChannel);
			clientChannel.close();

			return;
		}

		//Update interest
		if (read == 0) {
			clientChannel.register(selector, SelectionKey.OP_WRITE | SelectionKey.OP_READ, state);
		}
		//Pass along retrieved bytes
		else if (read > 0) {
			// With a non-blocking socket a write may be partial, so it is repeated until all bytes are sent.
			ByteBuffer buffer = ByteBuffer.wrap(state.sshReadBuffer, 0, read);
			while (buffer.hasRemaining()) clientChannel.write(buffer);
			clientChannel.register(selector, SelectionKey.OP_WRITE | SelectionKey.OP_READ, state);
		}
	}

	public final void handleReadable(SelectionKey key) throws IOException {
		SocketChannel clientChannel = (SocketChannel) key.channel();
		Object keyAttachment = key.attachment();
		if(keyAttachment == null || !(keyAttachment instanceof ForwardChannelState)) {
			//Bomb out if we couldn't find this channels state
			String error = "Failed retrieve SSH channel for read operation to incoming connection for local port forward on 127:0.0.1:" + localPort;
			Log.e("SSHPortForwardLocal", error);
			throw new IOException(error);
		}

		ForwardChannelState state = (ForwardChannelState) keyAttachment;
		int read = clientChannel.read(ByteBuffer.wrap(state.socketReadBuffer));

		//On an error, destroy both channels and the interest registration
		if (read < 0) {
			Log.d("SSHPortForwardLocal", String.format("Received an EOF from the socket for incoming connection %d on local port forward 127:0.0.1:%s", state.connectionId, localPort));

			sshLibrary.ssh_channel_close(state.sshChannel);
			sshLibrary.ssh_channel_free(state.sshChannel);
			clientChannel.close();

			return;
		}

		//Update interest
		if (read == 0) {
			clientChannel.register(selector, SelectionKey.OP_WRITE | SelectionKey.OP_READ, state);
		}
		//Pass along retrieved bytes
		else if (read > 0) {
			// The data goes to the SSH channel, not to the socket.
			state.sshWriter.write(ByteBuffer.wrap(state.socketReadBuffer).array(), 0, read);
			clientChannel.register(selector, SelectionKey.OP_WRITE | SelectionKey.OP_READ, state);
		}
	}

	@Override
	public void close() {
		// The flag is checked only between select rounds, so the selector is woken to let a
		// thread blocked in select() see it.
		closed = true;
		selector.wakeup();
		try {
			if (serverChannel != null) {
				serverChannel.close();
			}
		} catch (IOException e) {
			Log.e("SSHPortForwardLocal", "Failed to unbind forward port 127.0.0.1:" + localPort);
		}
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public void start() throws SshException {
		// This blocks the calling thread until close is called or the selector fails.
		while (!closed) {
			try {
				selector.select();
			} catch (IOException e) {
				throw new SshException(SshException.IO_ERROR, "unavailable selector: " + e.getMessage());
			}
			Iterator<SelectionKey> keyIterator = selector.selectedKeys().iterator();
			while (keyIterator.hasNext()) {
				SelectionKey key = keyIterator.next();
				// Keys have to be removed from the selected set by hand. Otherwise they come back
				// again in the next round.
				keyIterator.remove();
				if (!key.isValid()) {
					continue;
				}
				try {
					// Each key gets only one handler per round, and readable takes priority over
					// writable.
					if (key.isAcceptable()) {
						acceptConnection(serverChannel, key);
					}
					else if (key.isReadable()) {
						handleReadable(key);
					}
					else if (key.isWritable()) {
						handleWritable(key);
					}
				} catch (IOException e) {
					Log.e("SSHPortForwardLocal", "An error occurred on a local port forward connection: " + e.getMessage());

					Log.e("SSHPortForwardLocal", "Closing local port forward socket");
					//Close the local socket
					try {
						((SocketChannel) key.channel()).close();
					} catch (IOException|ClassCastException ex) {
						Log.e("SSHPortForwardLocal", "Failed to close local port forward inbound connection: " + e.getMessage());
					}

					//Close the SSH channel if there is an associated channel
					Object keyAttachment = key.attachment();
					if(keyAttachment instanceof ForwardChannelState) {
						Log.e("SSHPortForwardLocal", "Closing local port forward connection channel");
						ForwardChannelState state = (ForwardChannelState) keyAttachment;
						sshLibrary.ssh_channel_close(state.sshChannel);
					}
				}
			}
		}
		try {
			for (SelectionKey key : selector.keys()) key.channel().close();
			selector.close();
		} catch (IOException e) {
			Log.e("SSHPortForwardLocal", "Failed to close forward selector for 127.0.0.1:" + localPort);
		}
	}
}
