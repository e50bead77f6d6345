package com.bridavel;

import androidx.fragment.app.FragmentActivity;

import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.Identity;
import com.bridavel.juicessh.models.Snippet;

import java.util.UUID;

/**
 * The last SSH hop of a non-interactive chain: runs the chain's snippet as a command and ends
 * when it exits.
 */
public class ShellTransport extends SshTransport {

	public volatile int exitCode;

	public ShellTransport(FragmentActivity activity, int id, UUID key, ChainBuilder chainBuilder, int index,
						  SshForwardTransport previous, Connection connection, Identity identity, Snippet snippet) {
		super(activity, id, key, chainBuilder, index, previous, connection, identity);
	}

	/**
	 * Runs on the connect thread; the snippet is read from the chain.
	 */
	@Override
	public void startSession() {
		Snippet snippet = callback.snippet;
		if (snippet != null && snippet.content != null) {
			try {
				session.startCommand(snippet.content, new CommandExecutor.CommandListener() {
					@Override
					public void onOutputLine(String line) {
						Logger.debug("ShellTransport", line);
					}

					@Override
					public void onExit(int exitStatus) {
						finish(exitStatus);
					}
				});
			} catch (SshException e) {
				callback.handleFailure(this, FailureReason.UNKNOWN, e.getMessage());
				return;
			}
		}
		reportToCallback();
	}

	public void finish(int exitStatus) {
		exitCode = exitStatus;
		Logger.info("ShellTransport", "Command on " + connection.getDisplayName() + " exited with " + exitStatus);
		notifyEnded();
	}

	@Override
	public int getExitCode() {
		return exitCode;
	}

	@Override
	public boolean isConnected() {
		return super.isConnected() && !ended.get();
	}
}
