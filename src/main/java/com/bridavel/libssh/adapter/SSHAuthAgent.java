/*
 * Serves agent requests that the server forwards over one libssh session, using keys gathered
 * during authentication. The constructor registers this object as the session's agent-channel
 * callback. Each time the server asks for an agent channel, apply opens a new channel and attaches
 * an SSHAuthAgentRequest as its data handler. Those handlers read the shared key list through
 * getKeys and getKeyWithPublicKeyBlob.
 */
package com.bridavel.libssh.adapter;

import android.util.Log;

import com.ochafik.lang.jnaerator.runtime.NativeSize;
import com.bridavel.SshKey;
import com.bridavel.SSHClient;
import com.bridavel.libssh.SshLibrary;
import com.bridavel.libssh.ssh_callbacks_struct;
import com.bridavel.libssh.ssh_channel_callbacks_struct;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SSHAuthAgent implements SshLibrary.ssh_channel_open_request_auth_agent_callback {

	public static final String TAG = "SSHAuthAgent";

	private final SshLibrary libssh;
	private final SshLibrary.ssh_session session;
	private final ArrayList<SshKey> keys = new ArrayList<>();
	private final SSHClient ssh;
	// libssh keeps pointers to these structs (and the callbacks in them): they must stay reachable
	private final ssh_callbacks_struct callbacks = new ssh_callbacks_struct();
	private final ArrayList<ssh_channel_callbacks_struct> channelCallbacks = new ArrayList<>();
	
	public SSHAuthAgent(SshLibrary libssh, SshLibrary.ssh_session session, SSHClient ssh) {
		this.libssh = libssh;
		this.session = session;
		this.ssh = ssh;
		
		// The size field is set to the struct's JNA-computed byte size before the struct is handed
		// to libssh.
		callbacks.size = new NativeSize(callbacks.size());
		callbacks.channel_open_request_auth_agent_function = this;
		// A non-zero result is only logged; the constructor does not throw, so the object is still
		// built.
		if (libssh.ssh_set_callbacks(session, callbacks) != 0) {
			Log.e(TAG, "Failed to register callback for ssh auth agent forwarding");
		}
	}

	public void addKey(int keyType, String privateKey, String publicKey) {
		SshKey key = new SshKey(ssh, keyType, privateKey, publicKey);
		// Keys are appended without a duplicate check, so for equal blobs getKeyWithPublicKeyBlob
		// returns the first one added.
		keys.add(key);
		ssh.log("Added public key to ssh agent: " + publicKey);
	}

	@Override
	public SshLibrary.ssh_channel apply(Pointer session, Pointer userdata) {

		SshLibrary.ssh_channel channel = this.libssh.ssh_channel_new(this.session);
		if (channel == null) {

			String error = this.libssh.ssh_get_error(this.session.getPointer());
			this.ssh.log("Failed to open channel for ssh auth forward request: " + error);

			return null;
		}

		ssh_channel_callbacks_struct channelCallbacks = new ssh_channel_callbacks_struct();
		// Stored before registration and never removed, so the list grows by one struct per agent
		// channel opened.
		this.channelCallbacks.add(channelCallbacks);
		channelCallbacks.size = new NativeSize(channelCallbacks.size());
		channelCallbacks.channel_data_function = new SSHAuthAgentRequest(this.libssh, this.ssh, this);
		if (this.libssh.ssh_set_channel_callbacks(channel, channelCallbacks) != 0) {

			// Here session is the callback's Pointer parameter, which shadows the field used when
			// the channel could not be created.
			String error = libssh.ssh_get_error(session);
			this.ssh.log("Failed to register callback on ssh auth forwarding channel: " + error);

			// The channel is freed before returning null, so no channel without a data handler is
			// handed back.
			this.libssh.ssh_channel_free(channel);
			return null;
		}
		return channel;
	}

	public SshKey getKeyWithPublicKeyBlob(byte[] publicKeyBlob) {
		for (SshKey key : keys) {
			if (Arrays.equals(key.getPublicKeyBlob(), publicKeyBlob))
				return key;
		}
		return null;
	}

	public List<SshKey> getKeys() {
		// Returns the live list, not a copy, so keys added later through addKey are seen by anyone
		// holding it.
		return keys;
	}
}
