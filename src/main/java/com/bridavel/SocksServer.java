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

public class SocksServer implements SSHPortForward {
    public final SshLibrary library;
    public final SshLibrary.ssh_session session;

    /**
     * The selector is shared by the listening socket and every client socket, and only the thread
     * running start() selects on it.
     */
    public Selector selector;
    public ServerSocketChannel serverChannel;
    public int port;
    /**
     * This is volatile because close() may run on a different thread from the one looping in
     * start().
     */
    public volatile boolean closed = false;
    /**
     * Only the selector thread increments this, once per accepted client. The ids it hands out
     * appear only in log messages.
     */
    public int connectionCount = 0;

    public SocksServer(SshLibrary library, SshLibrary.ssh_session session, int localport) throws SshException {
        this.library = library;
        this.session = session;
        this.port = localport;

        try {
            selector = Selector.open();
            serverChannel = ServerSocketChannel.open();
            // Binding to the loopback address keeps the proxy reachable only from this device.
            serverChannel.socket().bind(new InetSocketAddress("127.0.0.1", port));
            // A channel must be non-blocking before it can be registered with a selector. For a
            // ServerSocketChannel, validOps() is just OP_ACCEPT.
            serverChannel.configureBlocking(false);
            serverChannel.register(selector, serverChannel.validOps(), null);
        } catch (IOException ex) {
            Log.e("SSHSocksServer", "Could not bind SOCKS server to 127.0.0.1:" + port);
            // A bind or open failure becomes an SshException carrying SOCKS_BIND_FAILED, so the
            // caller never gets a server without a bound port.
            throw new SshException(SshException.SOCKS_BIND_FAILED, ex.getMessage());
        }
    }

    public final void acceptConnection(ServerSocketChannel ssc, SelectionKey selectionKey) throws IOException, SshException {
        SocketChannel sc = ssc.accept();
        sc.configureBlocking(false);
        SocksConnection con = new SocksConnection();
        con.id = connectionCount;
        connectionCount++;
        // The client speaks first in SOCKS, so a new connection waits only for reads. OP_WRITE is
        // added once the connect request is done.
        sc.register(selector, SelectionKey.OP_READ, con);
    }

    /**
     * This runs only when the key is writable but not readable, and OP_WRITE is set only after the
     * SOCKS request completed, so the SSH channel and reader exist by then.
     */
    public final void forwardSshToSocket(SelectionKey key) throws IOException {
        SocketChannel sc = (SocketChannel) key.channel();
        Object att = key.attachment();
        if (att == null || !(att instanceof SocksConnection)) {
            Log.e("SSHSocksServer", "Failed retrieve SSH channel for incoming SOCKS connection");
            throw new IOException("Failed retrieve SSH channel for incoming SOCKS connection");
        }

        SocksConnection con = (SocksConnection) att;
        // Up to 32 KiB is pulled from the SSH channel. A negative count is treated as EOF or
        // error.
        int read = con.sshReader.read(con.sshBuffer);
        if (read < 0) {
            Log.d("SSHSocksServer", String.format("Received an error or EOF from the socket for incoming connection %d to SOCKS server 127:0.0.1:%s", con.id, port));
            library.ssh_channel_close(con.sshChannel);
            library.ssh_channel_free(con.sshChannel);
            // The channel is cleared after being freed so that the error path in start() does not
            // close it again.
            con.sshChannel = null;
            sc.close();
        } else if (read == 0) {
            // Keeping OP_WRITE set makes select() keep returning for this key, and that is how the
            // SSH side, read only here, keeps being polled.
            sc.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, con);
        } else if (read > 0) {
            ByteBuffer buffer = ByteBuffer.wrap(con.sshBuffer, 0, read);
            // A non-blocking write may send fewer than read bytes, so it is repeated until all are sent.
            while (buffer.hasRemaining()) sc.write(buffer);
            sc.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, con);
        }
    }

    public final void forwardSocketToSsh(SelectionKey key) throws IOException {
        SocketChannel sc = (SocketChannel) key.channel();
        Object att = key.attachment();
        if (att == null || !(att instanceof SocksConnection)) {
            Log.e("SSHSocksServer", "Failed retrieve SSH channel for incoming SOCKS connection");
            throw new IOException("Failed retrieve SSH channel for incoming SOCKS connection");
        }

        SocksConnection con = (SocksConnection) att;

        // SOCKS handshake, possibly spread over several reads
        if (con.socksState.stage != SocksProtocol.AuthStage.COMPLETE) {
            try {
                // Each call consumes whatever handshake bytes have arrived and advances the stage.
                // If it is still incomplete, the key waits for more data.
                con.socksState.read(sc);
                if (con.socksState.stage == SocksProtocol.AuthStage.COMPLETE) {
                    con.socksState.finish(sc);
                } else {
                    sc.register(selector, SelectionKey.OP_READ, con);
                    return;
                }
            } catch (ParseException e) {
                Log.e("SSHSocksServer", String.format("Received a bad SOCKS handshake version from the socket for incoming connection %d to SOCKS server 127:0.0.1:%s - %s", con.id, port, e.getMessage()));
                library.ssh_channel_close(con.sshChannel);
                sc.close();
                return;
            } catch (InvalidHandshakeException e) {
                Log.e("SSHSocksServer", String.format("Received an invalid SOCKS handshake from the socket for incoming connection %d to SOCKS server 127:0.0.1:%s - %s", con.id, port, e.getMessage()));
                library.ssh_channel_close(con.sshChannel);
                sc.close();
                return;
            }
        }

        // SOCKS connect request; once complete, open the SSH forward channel and reply
        try {
            // Once the request stage is COMPLETE this block is skipped, and later calls go
            // straight to copying data.
            if (con.requestState.stage != SocksProtocol.RequestStage.COMPLETE) {
                con.requestState.read(sc);
                if (con.requestState.stage != SocksProtocol.RequestStage.COMPLETE) {
                    sc.register(selector, SelectionKey.OP_READ, con);
                    return;
                } else {
                    SocksProtocol.SocksRequestMessage response = new SocksProtocol.SocksRequestMessage();
                    response.version = con.requestState.version;
                    // The reply carries the client's own address and port 0 rather than a bound
                    // address.
                    response.setAddress(sc.socket().getInetAddress());
                    response.setPort(0);
                    String host = con.requestState.getHost();
                    // This local port is the requested destination and shadows the field. The
                    // listening port is reached through this.port below.
                    int port = con.requestState.getPort();

                    // A null host or a port of -1 means the request state could not produce a
                    // destination. The client gets a nonzero reply and is closed.
                    if (host == null || port == -1) {
                        Log.e("SSHSocksServer", "Got a SOCKS request with invalid address/port");
                        response.reply = 4;
                        sc.write(ByteBuffer.wrap(response.toBytes()));
                        sc.close();
                        return;
                    }

                    // The channel and both streams are created before the forward is opened,
                    // because the forwarding methods read and write through these streams.
                    con.sshChannel = library.ssh_channel_new(session);
                    con.sshReader = new SshChannelStreams.SshChannelReader(library, con.sshChannel, false);
                    con.sshWriter = new SshChannelStreams.SshChannelWriter(library, con.sshChannel);

                    if (library.ssh_channel_open_forward(con.sshChannel, host, port, "127.0.0.1", this.port) != 0) {
                        Log.e("SSHSocksServer", "Failed to open SSH forward channel for inbound connection to SOCKS 127.0.0.1:" + this.port + ": " + library.ssh_get_error(session.getPointer()));
                        library.ssh_channel_free(con.sshChannel);
                        con.sshChannel = null;
                        response.reply = 4;
                        sc.write(ByteBuffer.wrap(response.toBytes()));
                        sc.close();
                        return;
                    } else {
                        response.reply = 0;
                        // After the success reply, control falls through to the data read below. A
                        // read of 0 there still re-registers the key for READ|WRITE, which starts
                        // the SSH-to-socket direction.
                        sc.write(ByteBuffer.wrap(response.toBytes()));
                    }
                }
            }
        } catch (ParseException e) {
            Log.e("SSHSocksServer", String.format("Received a bad SOCKS request version from the socket for incoming connection %d to SOCKS server 127:0.0.1:%s - %s", con.id, port, e.getMessage()));
            library.ssh_channel_close(con.sshChannel);
            sc.close();
            return;
        } catch (ValidationException e) {
            Log.e("SSHSocksServer", String.format("Received an invalid SOCKS request from the socket for incoming connection %d to SOCKS server 127:0.0.1:%s - %s", con.id, port, e.getMessage()));
            library.ssh_channel_close(con.sshChannel);
            sc.close();
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(con.socketBuffer);
        // The socket is non-blocking, so 0 means nothing is waiting now and -1 means the client
        // closed.
        int read = sc.read(buffer);
        if (read < 0) {
            Log.d("SSHSocksServer", String.format("Received an error or EOF from the socket for incoming connection %d to SOCKS server 127:0.0.1:%s", con.id, port));
            library.ssh_channel_close(con.sshChannel);
            library.ssh_channel_free(con.sshChannel);
            con.sshChannel = null;
            sc.close();
        } else if (read == 0) {
            sc.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, con);
        } else if (read > 0) {
            // Only the bytes just read, from offset 0 of the wrapped array, are passed to the SSH
            // channel.
            con.sshWriter.write(buffer.array(), 0, read);
            sc.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, con);
        }
    }

    @Override
    public void close() {
        // The flag is checked only between select() rounds, so the selector is woken to let a
        // thread blocked in select() see it.
        closed = true;
        selector.wakeup();
        try {
            if (serverChannel != null) {
                serverChannel.close();
            }
        } catch (IOException ex) {
            Log.e("SSHSocksServer", "Failed to unbind SOCKS port 127.0.0.1:" + port);
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void start() throws SshException {
        // An IOException from one client closes that connection only; a failing selector ends the loop.
        while (!closed) {
            try {
                selector.select();
                Iterator<SelectionKey> iter = selector.selectedKeys().iterator();

                while (iter.hasNext()) {
                    SelectionKey selectionKey = iter.next();
                    // A selector never clears its selected-key set itself. Without this removal,
                    // the same key would be handled again on the next round.
                    iter.remove();

                    // A key whose channel was closed earlier in this round is cancelled, and it is
                    // skipped here.
                    if (!selectionKey.isValid()) {
                        continue;
                    } else if (selectionKey.isAcceptable()) {
                        acceptConnection(serverChannel, selectionKey);
                    } else if (selectionKey.isReadable() || selectionKey.isWritable()) {
                        try {
                            // When a key is both readable and writable, reading from the client
                            // wins, and SSH data waits for a later round.
                            if (selectionKey.isReadable()) forwardSocketToSsh(selectionKey); else forwardSshToSocket(selectionKey);
                        } catch (IOException e) {
                            Log.e("SSHSocksServer", "Closing SOCKS connection after error: " + e.getMessage());
                            selectionKey.channel().close();
                            SocksConnection con = (SocksConnection) selectionKey.attachment();
                            // The SSH channel is closed for the failed client, which keeps one bad
                            // connection from affecting the others.
                            if (con != null && con.sshChannel != null) library.ssh_channel_close(con.sshChannel);
                        }
                    }
                }
            } catch (SshException e) {
                // An SshException from accepting, or an IOException from select or accept, ends
                // the loop and surfaces as SOCKS_SERVER_FAILED.
                throw new SshException(SshException.SOCKS_SERVER_FAILED, e.getMessage());
            } catch (IOException e) {
                throw new SshException(SshException.SOCKS_SERVER_FAILED, e.getMessage());
            }
        }
        try {
            // Once closed is set, every channel still registered, the listening socket included,
            // is closed before the selector itself.
            for (SelectionKey key : selector.keys()) key.channel().close();
            selector.close();
        } catch (IOException e) {
            Log.e("SSHSocksServer", "Failed to close SOCKS selector for 127.0.0.1:" + port);
        }
    }

    /**
     * Per-client state attached to its selection key. sshChannel, sshReader and sshWriter stay
     * null until the connect request completes, and sshChannel is null again after EOF.
     */
    public static class SocksConnection {
        public int id;
        public SshLibrary.ssh_channel sshChannel;
        public SshChannelStreams.SshChannelReader sshReader;
        public SshChannelStreams.SshChannelWriter sshWriter;
        public SocksProtocol.SocksAuthState socksState = new SocksProtocol.SocksAuthState();
        public SocksProtocol.SocksRequestState requestState = new SocksProtocol.SocksRequestState();
        /**
         * The two directions use separate 32 KiB buffers, so a pending read in one never
         * overwrites data for the other.
         */
        public byte[] sshBuffer = new byte[32 * 1024];
        public byte[] socketBuffer = new byte[32 * 1024];
    }
}
