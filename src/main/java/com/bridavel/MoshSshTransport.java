/*
 * Opens a shell channel on the SSH session that runs the snippet's command, then exposes that
 * channel's input stream and exit status to the next phase.
 */
package com.bridavel;

import androidx.fragment.app.FragmentActivity;

import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.Identity;
import com.bridavel.juicessh.models.Snippet;

import java.io.InputStream;
import java.util.UUID;

/**
 * The SSH phase of a Mosh connection: runs the mosh-server command (the chain's snippet) and
 * gives its output (stdout and stderr) to MoshTransport.
 */
public class MoshSshTransport extends SshTransport {

	public volatile FinalSshTransport.ShellChannel channel;

	public MoshSshTransport(FragmentActivity activity, int id, UUID key, ChainBuilder chainBuilder, int index,
							SshForwardTransport previous, Connection connection, Identity identity, Snippet snippet) {
		super(activity, id, key, chainBuilder, index, previous, connection, identity);
	}

	@Override
	public void startSession() {
		try {
			// The channel's end callback reports this transport as ended; a failure to open goes
			// to the callback and skips reportToCallback.
			channel = new FinalSshTransport.ShellChannel(session, null, false, callback.snippet.content, new Runnable() {
				@Override
				public void run() {
					notifyEnded();
				}
			});
		} catch (SshException e) {
			callback.handleFailure(this, FailureReason.UNKNOWN, e.getMessage());
			return;
		}
		reportToCallback();
	}

	public InputStream getOutput() {
		return channel.input;
	}

	public int getExitStatus() {
		return channel.exitStatus;
	}

	@Override
	public void disconnect() {
		// The channel is stopped before the superclass disconnect runs; the null check covers a
		// disconnect before startSession has made one.
		if (channel != null)
			channel.stop();
		super.disconnect();
	}
}
