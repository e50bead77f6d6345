/*
 * Runs a telnet session on a background thread that connects the socket, reports to the chain
 * builder, then reads server bytes, answering telnet commands and piping the rest into the
 * terminal through termIn. Keystrokes leave through termOut and send, which the reader thread also
 * uses for negotiation replies. Window size is sent once the server asks for it and again on each
 * resize. Disconnecting closes the socket, which ends the read loop and the session.
 */
package com.bridavel;

import androidx.fragment.app.FragmentActivity;

import com.bridavel.juicessh.connections.transports.TerminalSessionProvider;
import com.bridavel.juicessh.models.Config;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.Snippet;

import dratevo.androidterm.emulatorview.TermSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A telnet session over a socket. Option negotiation is refused except what a plain session
 * needs: the server's echo, suppress-go-ahead, terminal type and window size.
 */
public class TelnetTransport extends BaseTransport implements TerminalSessionProvider {

	/**
	 * Telnet command bytes; WILL through DONT are the consecutive values 251 to 254, which
	 * readLoop's range check and negotiate's slot index rely on.
	 */
	public static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240;
	public static final int ECHO = 1, SGA = 3, TTYPE = 24, NAWS = 31;

	public final FragmentActivity activity;
	public final UUID sessionKey;
	public final Connection connection;
	public final Snippet snippet;
	public final ChainBuilder chainBuilder;
	public final int index;

	public final Socket socket = new Socket();
	public OutputStream socketOut;
	/**
	 * Read by the terminal session and written by the reader thread through the PipedOutputStream
	 * made in run; it buffers up to 64 KiB.
	 */
	public final PipedInputStream termIn = new PipedInputStream(64 * 1024);
	public TermSession termSession;
	public volatile boolean closed;
	public boolean nawsEnabled;
	public int columns = 80, rows = 24;
	public final boolean[] answered = new boolean[256 * 4];

	public TelnetTransport(FragmentActivity activity, int id, UUID sessionKey, ChainBuilder chainBuilder, int index, Connection connection, Snippet snippet) {
		this.activity = activity;
		this.sessionKey = sessionKey;
		this.chainBuilder = chainBuilder;
		this.index = index;
		this.connection = connection;
		this.snippet = snippet;

		new Thread(new Runnable() {
			@Override
			public void run() {
				PipedOutputStream toTerminal;
				InputStream in;
				try {
					toTerminal = new PipedOutputStream(termIn);
					// A port of zero or less falls back to 23; the connect gives up after 15
					// seconds.
					socket.connect(new InetSocketAddress(TelnetTransport.this.connection.address, TelnetTransport.this.connection.port > 0 ? TelnetTransport.this.connection.port : 23), 15000);
					in = socket.getInputStream();
					socketOut = socket.getOutputStream();
				} catch (UnknownHostException e) {
					TelnetTransport.this.chainBuilder.onMemberFailed(TelnetTransport.this, FailureReason.UNKNOWN_HOST);
					return;
				} catch (IOException e) {
					TelnetTransport.this.chainBuilder.handleFailure(TelnetTransport.this, FailureReason.UNKNOWN, e.getMessage());
					return;
				}
				// Reported only once both streams are in hand, so socketOut is set before any
				// send.
				TelnetTransport.this.chainBuilder.onMemberConnected(TelnetTransport.this.index, TelnetTransport.this);
				try {
					readLoop(in, toTerminal);
				} catch (IOException e) {
					Logger.info("TelnetTransport", "Connection closed: " + e.getMessage());
				}
				try {
					toTerminal.close();
				} catch (IOException e) {
					// already closed
				}
				disconnect();
				notifyEnded();
			}
		}, "telnet").start();
	}

	/**
	 * Copies server data to the terminal, answering the IAC commands found in it.
	 */
	public void readLoop(InputStream in, OutputStream toTerminal) throws IOException {
		int b;
		while ((b = in.read()) != -1) {
			if (b != IAC) {
				toTerminal.write(b);
				// Flushes only when nothing more is waiting, so a burst of data reaches the
				// terminal in one write.
				if (in.available() == 0)
					toTerminal.flush();
				continue;
			}
			int command = in.read();
			if (command == IAC) {
				toTerminal.write(IAC);
			} else if (command >= WILL && command <= DONT) {
				negotiate(command, in.read());
			} else if (command == SB) {
				ByteArrayOutputStream sub = new ByteArrayOutputStream();
				int c;
				while ((c = in.read()) != -1) {
					if (c == IAC) {
						c = in.read();
						// The subnegotiation ends at IAC SE or end of stream; IAC before any other
						// byte keeps that byte, so IAC IAC yields 255.
						if (c == SE || c == -1)
							break;
					}
					sub.write(c);
				}
				byte[] data = sub.toByteArray();
				// TTYPE SEND -> TTYPE IS <type>
				if (data.length >= 2 && (data[0] & 0xff) == TTYPE && data[1] == 1) {
					ByteArrayOutputStream reply = new ByteArrayOutputStream();
					reply.write(new byte[]{(byte) IAC, (byte) SB, (byte) TTYPE, 0});
					byte[] type = getTermType().getBytes(StandardCharsets.US_ASCII);
					reply.write(type, 0, type.length);
					reply.write(new byte[]{(byte) IAC, (byte) SE}, 0, 2);
					send(reply.toByteArray());
				}
			}
			// other commands (NOP, GA, ...) carry no data
		}
	}

	/**
	 * Answers WILL/WONT/DO/DONT, once per option and request.
	 */
	public void negotiate(int command, int option) throws IOException {
		if (option < 0)
			return;
		// For DO NAWS the slot is (253 - 251) * 256 + 31 = 543. A repeated request for the same
		// option gets no second reply, which keeps the two sides from answering each other in a
		// loop.
		int slot = (command - WILL) * 256 + option;
		if (answered[slot])
			return;
		answered[slot] = true;
		switch (command) {
			case WILL:
				send(new byte[]{(byte) IAC, (byte) (option == ECHO || option == SGA ? DO : DONT), (byte) option});
				break;
			case DO:
				boolean accept = option == SGA || option == TTYPE || option == NAWS;
				send(new byte[]{(byte) IAC, (byte) (accept ? WILL : WONT), (byte) option});
				if (option == NAWS) {
					nawsEnabled = true;
					sendWindowSize();
				}
				break;
			case WONT:
				send(new byte[]{(byte) IAC, (byte) DONT, (byte) option});
				break;
			case DONT:
				send(new byte[]{(byte) IAC, (byte) WONT, (byte) option});
				break;
		}
	}

	/**
	 * Synchronized because the reader thread and the terminal both send; it does nothing until the
	 * socket's output stream is set.
	 */
	public synchronized void send(byte[] data) throws IOException {
		if (socketOut != null) {
			socketOut.write(data);
			socketOut.flush();
		}
	}

	public void sendWindowSize() throws IOException {
		// Each size is two bytes, high byte first; 80 columns by 24 rows sends 0 80 0 24 between
		// IAC SB NAWS and IAC SE.
		send(new byte[]{(byte) IAC, (byte) SB, (byte) NAWS,
				(byte) (columns >> 8), (byte) columns, (byte) (rows >> 8), (byte) rows,
				(byte) IAC, (byte) SE});
	}

	/**
	 * What the terminal types: 0xFF is doubled and a lone CR becomes CR NUL.
	 */
	public final OutputStream termOut = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			write(new byte[]{(byte) b}, 0, 1);
		}

		@Override
		public void write(byte[] data, int off, int len) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream(len + 8);
			for (int i = off; i < off + len; i++) {
				int b = data[i] & 0xff;
				out.write(b);
				// The bytes 'a', CR become 'a', CR, 0, while CR LF stays as it is; a CR ending one
				// write call gets its NUL even if the next call starts with LF.
				if (b == IAC)
					out.write(IAC);
				else if (b == '\r' && (i + 1 >= off + len || data[i + 1] != '\n'))
					out.write(0);
			}
			send(out.toByteArray());
		}
	};

	@Override
	public TermSession getTermSession() {
		// Created once; the snippet, given a trailing newline if it lacks one, is written only on
		// this first call.
		if (termSession == null) {
			termSession = new TermSession();
			termSession.setTermIn(termIn);
			termSession.setTermOut(termOut);
			termSession.setDefaultUTF8Mode(Boolean.parseBoolean(Config.getValue("terminal:utf8", activity)));
			if (snippet != null && snippet.content != null)
				termSession.write(snippet.content.endsWith("\n") ? snippet.content : snippet.content + "\n");
		}
		return termSession;
	}

	@Override
	public String getTermType() {
		String type = Config.getValue("terminal:type", activity);
		return type == null || type.isEmpty() ? "xterm" : type;
	}

	@Override
	public String getSessionKey() {
		return sessionKey.toString();
	}

	/**
	 * Called with (w, h, rows, columns) by the terminal, as for the local pty.
	 */
	@Override
	public void resize(int columns, int rows, int w, int h) {
		// Non-positive sizes are ignored; the size is sent only after the server has asked for
		// NAWS, and is otherwise kept for when it does.
		if (w <= 0 || h <= 0)
			return;
		this.rows = w;
		this.columns = h;
		if (nawsEnabled)
			try {
				sendWindowSize();
			} catch (IOException e) {
				Logger.warn("TelnetTransport", "Could not send the window size: " + e.getMessage());
			}
	}

	@Override
	public void close() {
		disconnect();
	}

	@Override
	public void disconnect() {
		closed = true;
		try {
			// Closing the socket makes the reader thread's blocked read fail, which ends readLoop
			// and runs the thread's cleanup.
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	@Override
	public boolean isConnected() {
		return socket.isConnected() && !socket.isClosed();
	}

	@Override
	public Connection getConnection() {
		return connection;
	}
}
