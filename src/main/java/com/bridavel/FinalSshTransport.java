package com.bridavel;

import androidx.fragment.app.FragmentActivity;

import com.bridavel.juicessh.connections.transports.TerminalSessionProvider;
import com.bridavel.juicessh.models.Config;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.Identity;
import com.bridavel.libssh.SshLibrary;
import com.bridavel.libssh.adapter.SSHSftp;
import com.sun.jna.Memory;

import dratevo.androidterm.emulatorview.TermSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The last SSH hop of an interactive chain: a shell on a pty, shown through a TermSession, and
 * the SFTP subsystem for plug-ins.
 */
public class FinalSshTransport extends SshTransport implements TerminalSessionProvider {

	public ShellChannel shell;
	public TermSession termSession;
	public SSHSftp sftp;
	public String workingDirectory;
	public String homeDirectory;

	public FinalSshTransport(FragmentActivity activity, int id, UUID key, ChainBuilder chainBuilder, int index,
							 SshForwardTransport previous, Connection connection, Identity identity) {
		super(activity, id, key, chainBuilder, index, previous, connection, identity);
	}

	/**
	 * Opens a session channel with a pty (and agent forwarding when enabled), starts the shell and
	 * reports the hop as connected.
	 */
	@Override
	public void startSession() {
		try {
			shell = new ShellChannel(session, getTermType(), session.config.isAgentForwardingEnabled(), null, new Runnable() {
				@Override
				public void run() {
					onChannelEnded();
				}
			});
			reportToCallback();
		} catch (SshException e) {
			Logger.error("FinalSshTransport", "Could not start the shell: " + e.getMessage());
			callback.handleFailure(this, FailureReason.UNKNOWN, e.getMessage());
		}
	}

	@Override
	public TermSession getTermSession() {
		if (termSession == null && shell != null) {
			termSession = new TermSession();
			termSession.setTermIn(shell.input);
			termSession.setTermOut(shell.output);
			termSession.setDefaultUTF8Mode(Boolean.parseBoolean(Config.getValue("terminal:utf8", activity)));
			if (callback.snippet != null && callback.snippet.content != null) {
				String content = callback.snippet.content;
				termSession.write(content.endsWith("\n") ? content : content + "\n");
			}
		}
		return termSession;
	}

	@Override
	public String getTermType() {
		return Config.getValue("terminal:type", activity);
	}

	@Override
	public String getSessionKey() {
		return uuid.toString();
	}

	/**
	 * Called with (w, h, rows, columns) by the terminal, as the local pty reads them: the
	 * third and fourth values hold the rows and the columns.
	 */
	@Override
	public void resize(int columns, int rows, int w, int h) {
		if (shell != null && w > 0 && h > 0)
			shell.resize(h, w);
	}

	@Override
	public void close() {
		disconnect();
	}

	@Override
	public void disconnect() {
		if (shell != null)
			shell.stop();
		if (sftp != null)
			sftp.close();
		super.disconnect();
	}

	@Override
	public int getExitCode() {
		return shell == null ? -1 : shell.exitStatus;
	}

	@Override
	public boolean isConnected() {
		return super.isConnected() && shell != null && !shell.finished;
	}

	/**
	 * The SFTP session of this connection, opened on first use; null if it can't be opened.
	 */
	public synchronized SSHSftp getSftp() {
		if (sftp == null || sftp.isClosed()) {
			try {
				sftp = session.openSftp();
				sftp.homeDirectory = homeDirectory;
				sftp.workingDirectory = workingDirectory;
			} catch (SshException e) {
				Logger.error("FinalSshTransport", "Could not open SFTP: " + e.getMessage());
				sftp = null;
			}
		}
		return sftp;
	}

	public String getWorkingDirectory() {
		return sftp != null && sftp.workingDirectory != null ? sftp.workingDirectory : workingDirectory;
	}

	public void setWorkingDirectory(String workingDirectory) {
		this.workingDirectory = workingDirectory;
		if (sftp != null)
			sftp.workingDirectory = workingDirectory;
	}

	public String getHomeDirectory() {
		return sftp != null && sftp.homeDirectory != null ? sftp.homeDirectory : homeDirectory;
	}

	public void setHomeDirectory(String homeDirectory) {
		this.homeDirectory = homeDirectory;
		if (sftp != null)
			sftp.homeDirectory = homeDirectory;
	}

	/**
	 * A session channel running a shell (with a pty) or a command. One thread does all libssh
	 * calls for the channel, each holding the session's lock (see SSHClient.session): it copies the
	 * channel's output (stdout and stderr) to {@link #input} and sends what is written to
	 * {@link #output}; onEnded runs at end of file.
	 */
	public static class ShellChannel implements Runnable {

		public final SshLibrary library;
		public final SshLibrary.ssh_session session;
		public final SshLibrary.ssh_channel channel;
		public final PipedInputStream input = new PipedInputStream(64 * 1024);
		public final PipedOutputStream pipe;
		public final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
		public final OutputStream output = new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[]{(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				if (len > 0)
					outgoing.add(Arrays.copyOfRange(b, off, off + len));
			}
		};
		public volatile int[] pendingSize;
		public volatile boolean stopping;
		public volatile boolean finished;
		public volatile int exitStatus = -1;
		public final Runnable onEnded;

		/**
		 * @param command null for an interactive shell on a pty, else the command to execute
		 */
		public ShellChannel(SSHClient client, String termType, boolean agent, String command, Runnable onEnded) throws SshException {
			this.onEnded = onEnded;
			library = SSHClient.getLibrary(client);
			session = SSHClient.getSession(client);
			synchronized (session) {
				channel = library.ssh_channel_new(session);
				if (channel == null)
					throw new SshException(SshException.CHANNEL_FAILED, "could not create a channel");
				if (library.ssh_channel_open_session(channel) != 0) {
					library.ssh_channel_free(channel);
					throw new SshException(SshException.CHANNEL_FAILED, "could not open a session channel");
				}
				try {
					if (command == null) {
						// a pty never starts with 0 rows or columns
						if (library.ssh_channel_request_pty_size(channel, termType == null || termType.isEmpty() ? "xterm" : termType, 80, 24) != 0)
							throw new SshException(SshException.CHANNEL_FAILED, "the server refused a pty");
					}
					if (agent && library.ssh_channel_request_auth_agent(channel) != 0)
						Logger.warn("FinalSshTransport", "The server refused agent forwarding");
					if (command == null ? library.ssh_channel_request_shell(channel) != 0 : library.ssh_channel_request_exec(channel, command) != 0)
						throw new SshException(command == null ? SshException.CHANNEL_FAILED : SshException.COMMAND_FAILED, "could not start " + (command == null ? "a shell" : command));
				} catch (SshException e) {
					library.ssh_channel_close(channel);
					library.ssh_channel_free(channel);
					throw e;
				}
			}
			try {
				pipe = new PipedOutputStream(input);
			} catch (IOException e) {
				throw new SshException(SshException.IO_ERROR, e.getMessage());
			}
			Thread thread = new Thread(this, "ssh-channel");
			thread.start();
		}

		public void resize(int columns, int rows) {
			pendingSize = new int[]{columns, rows};
		}

		public void stop() {
			stopping = true;
		}

		@Override
		public void run() {
			Memory buffer = new Memory(16384);
			try {
				while (!stopping) {
					boolean busy = false;
					for (int stderr = 0; stderr < 2; stderr++) {
						int n;
						synchronized (session) {
							n = library.ssh_channel_read_nonblocking(channel, buffer, (int) buffer.size(), stderr);
						}
						if (n > 0) {
							pipe.write(buffer.getByteArray(0, n));
							pipe.flush();
							busy = true;
						} else if (n < 0 && stderr == 0) {
							stopping = true;
						}
					}
					synchronized (session) {
						if (!busy && library.ssh_channel_is_eof(channel) != 0)
							break;
					}

					byte[] data;
					while ((data = outgoing.poll()) != null) {
						Memory m = new Memory(data.length);
						m.write(0, data, 0, data.length);
						synchronized (session) {
							library.ssh_channel_write(channel, m, data.length);
						}
						busy = true;
					}

					int[] size = pendingSize;
					if (size != null) {
						pendingSize = null;
						synchronized (session) {
							library.ssh_channel_change_pty_size(channel, size[0], size[1]);
						}
					}

					if (!busy)
						Thread.sleep(10);
				}
				synchronized (session) {
					if (library.ssh_channel_is_eof(channel) != 0)
						exitStatus = CommandExecutor.getExitStatus(library, session, channel, buffer);
				}
			} catch (IOException | InterruptedException e) {
				Logger.warn("FinalSshTransport", "Channel closed: " + e.getMessage());
			} finally {
				finished = true;
				try {
					pipe.close();
				} catch (IOException e) {
					// already closed
				}
				synchronized (session) {
					library.ssh_channel_close(channel);
					library.ssh_channel_free(channel);
				}
				Logger.debug("FinalSshTransport", "Channel ended with exit status " + exitStatus);
				onEnded.run();
			}
		}
	}

	/**
	 * The shell has ended: the hop is over.
	 */
	public void onChannelEnded() {
		session.disconnect();
		notifyEnded();
	}
}
