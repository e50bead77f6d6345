/*
 * Sets up a server-side listening port and relays every forwarded channel to a new non-blocking
 * socket to localHost:localPort. All the work happens on the thread that calls start, in one
 * polling loop. Each pass checks for a new channel without waiting, then moves data both ways on
 * every connection. It sleeps 10 ms when nothing happened. close only sets a flag; the loop stops
 * after the current pass, and its finally block drops all connections and cancels the forward.
 */
package com.bridavel;

import android.util.Log;

import com.bridavel.libssh.SshLibrary;
import com.bridavel.libssh.adapter.SSHPortForward;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Remote port forward: asks the server to listen on remoteBindPort (its GatewayPorts setting
 * decides the interface) and connects every forwarded channel to localHost:localPort. start()
 * runs the relay loop on the calling thread until close().
 */
public class RemotePortForward implements SSHPortForward {
    public final SshLibrary library;
    public final SshLibrary.ssh_session session;
    public final int remoteBindPort;
    public final String localHost;
    public final int localPort;
    /**
     * Volatile so that close from another thread is seen by the loop in start.
     */
    public volatile boolean closed = false;

    private static class Connection {
        SshLibrary.ssh_channel channel;
        SocketChannel socket;
        SshChannelStreams.SshChannelReader reader;
        SshChannelStreams.SshChannelWriter writer;
        /**
         * toSocket holds bytes read from the channel that the socket has not yet taken; fromSocket
         * is refilled on each pass.
         */
        ByteBuffer toSocket = ByteBuffer.allocate(32 * 1024);
        ByteBuffer fromSocket = ByteBuffer.allocate(32 * 1024);
    }

    /**
     * Only the thread running start touches this list.
     */
    private final ArrayList<Connection> connections = new ArrayList<>();

    public RemotePortForward(SshLibrary library, SshLibrary.ssh_session session, int remoteBindPort, String localHost, int localPort) {
        this.library = library;
        this.session = session;
        this.remoteBindPort = remoteBindPort;
        this.localHost = localHost;
        this.localPort = localPort;
    }

    @Override
    public void start() throws SshException {
        if (library.ssh_channel_listen_forward(session, null, remoteBindPort, null) != 0) {
            throw new SshException(SshException.REMOTE_FORWARD_FAILED, library.ssh_get_error(session.getPointer()));
        }
        IntByReference destinationPort = new IntByReference();
        try {
            while (!closed) {
                // A timeout of 0 polls; a null channel means none is waiting.
                SshLibrary.ssh_channel channel = library.ssh_channel_open_forward_port(session, 0, destinationPort, null, null);
                if (channel != null) {
                    accept(channel);
                }
                // The pass counts as idle only if no channel arrived and no connection moved any
                // data.
                boolean idle = channel == null;
                for (Iterator<Connection> it = connections.iterator(); it.hasNext(); ) {
                    Connection c = it.next();
                    try {
                        idle &= !relay(c);
                    } catch (IOException e) {
                        Log.d("SSHPortForwardRemote", "Closing forwarded connection: " + e.getMessage());
                        // Closing either side ends the whole connection; removing it through the
                        // iterator keeps the loop's iteration valid.
                        drop(c);
                        it.remove();
                    }
                }
                if (idle) {
                    Thread.sleep(10);
                }
            }
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the caller can see it after cleanup.
            Thread.currentThread().interrupt();
        } finally {
            for (Connection c : connections) {
                drop(c);
            }
            connections.clear();
            // The forward is cancelled only after every channel has been closed and freed.
            library.ssh_channel_cancel_forward(session, null, remoteBindPort);
        }
    }

    private void accept(SshLibrary.ssh_channel channel) {
        Connection c = new Connection();
        c.channel = channel;
        c.reader = new SshChannelStreams.SshChannelReader(library, channel, false);
        c.writer = new SshChannelStreams.SshChannelWriter(library, channel);
        try {
            c.socket = SocketChannel.open(new InetSocketAddress(localHost, localPort));
            // Non-blocking, so a socket read with nothing pending returns 0 instead of stalling
            // the other connections.
            c.socket.configureBlocking(false);
            connections.add(c);
        } catch (IOException e) {
            Log.e("SSHPortForwardRemote", "Could not connect to " + localHost + ":" + localPort + ": " + e.getMessage());
            // A channel whose local connection fails is freed at once and never added to the list.
            drop(c);
        }
    }

    /** Moves what is waiting in either direction; true if anything moved. Throws at EOF/error. */
    private boolean relay(Connection c) throws IOException {
        boolean moved = false;
        // The channel is read only when no bytes are pending. Example: 100 bytes are read and the
        // socket takes 60; compact moves the other 40 to the front (position 40), so the next pass
        // skips the read and writes them first.
        if (c.toSocket.position() == 0) {
            int read = c.reader.read(c.toSocket.array());
            if (read < 0) {
                throw new IOException("ssh channel EOF");
            }
            c.toSocket.position(read);
        }
        if (c.toSocket.position() > 0) {
            c.toSocket.flip();
            moved |= c.socket.write(c.toSocket) > 0;
            c.toSocket.compact();
        }
        // Everything read is handed to the writer in the same pass, so this buffer carries nothing
        // between passes.
        c.fromSocket.clear();
        int read = c.socket.read(c.fromSocket);
        // EOF on either side throws, which makes start drop both the socket and the channel.
        if (read < 0) {
            throw new IOException("socket EOF");
        }
        if (read > 0) {
            c.writer.write(c.fromSocket.array(), 0, read);
            moved = true;
        }
        return moved;
    }

    private void drop(Connection c) {
        try {
            if (c.socket != null) {
                c.socket.close();
            }
        } catch (IOException ignored) {
        }
        // The channel is closed and then freed.
        library.ssh_channel_close(c.channel);
        library.ssh_channel_free(c.channel);
    }

    @Override
    public void close() {
        // No cleanup happens here; the thread running start does it when it leaves its loop.
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }
}
