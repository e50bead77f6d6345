/*
 * Handles the data arriving on one forwarded agent channel, answering identity-list and signing
 * requests from the keys held by the owning SSHAuthAgent. Each call parses one length-prefixed
 * message from the bytes libssh has buffered, builds a reply in a fixed-size buffer, prefixes that
 * reply with its length and writes it back on the same channel. Any other message type, or a
 * malformed signing request, gets a one-byte failure reply.
 */
package com.bridavel.libssh.adapter;

import com.bridavel.SshKey;
import com.bridavel.SSHClient;
import com.bridavel.libssh.SshLibrary;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SSHAuthAgentRequest implements SshLibrary.ssh_channel_data_callback {

	public static final int BUFFER_LENGTH = 32768;

	public static final int SSH_MSG_CHANNEL_DATA = 94;
	public static final int REQUEST_SSH_AGENTC_REQUEST_IDENTITIES = 11;
	public static final int REQUEST_SSH_AGENTC_SIGN_REQUEST = 13;
	public static final int RESPONSE_SSH_AGENT_IDENTITIES_ANSWER = 12;
	public static final int RESPONSE_SSH_AGENT_SIGN_RESPONSE = 14;
	public static final int RESPONSE_SSH_AGENT_FAILURE = 5;
	public static final int RESPONSE_SSH_AGENT_SUCCESS = 6;
	public static final int REQUEST_SSH_AGENTC_ADD_IDENTITY = 17;
	public static final int REQUEST_SSH_AGENTC_REMOVE_IDENTITY = 18;
	public static final int REQUEST_SSH_AGENTC_REMOVE_ALL_IDENTITIES = 19;
	public static final int REQUEST_SSH_AGENTC_ADD_SMARTCARD_KEY = 20;
	public static final int REQUEST_SSH_AGENTC_REMOVE_SMARTCARD_KEY = 21;
	public static final int REQUEST_SSH_AGENTC_LOCK = 22;
	public static final int REQUEST_SSH_AGENTC_UNLOCK = 23;
	public static final int REQUEST_SSH_AGENTC_ADD_ID_CONSTRAINED = 25;
	public static final int REQUEST_SSH_AGENTC_ADD_SMARTCARD_KEY_CONSTRAINED = 26;
	public static final int REQUEST_SSH_AGENTC_EXTENSION = 27;
	public static final int RESPONSE_SSH_AGENT_EXTENSION_FAILURE = 28;
	
	private final SSHAuthAgent agent;
	private final SshLibrary libssh;
	private final SSHClient ssh;
	
	public SSHAuthAgentRequest(SshLibrary libssh, SSHClient ssh, SSHAuthAgent agent) {
		this.libssh = libssh;
		this.ssh = ssh;
		this.agent = agent;		
	}
	
	/**
	 * Consumes at most one message per call: when a complete frame is buffered the return is that
	 * frame's size, and any bytes after it stay with libssh for the next call.
	 */
	@Override
	public int apply(Pointer session,
			Pointer channel,
			Pointer data,
			int len,
			int is_stderr,
			Pointer userdata) {
		
		// need at least the 4-byte length and the 1-byte message type
		if (len < 5) {
			// The return value is how many bytes were consumed; returning 0 leaves the data
			// buffered until more arrives.
			return 0;
		}

		SshLibrary.ssh_channel _channel = new SshLibrary.ssh_channel(channel);
		// The channel is switched to non-blocking before the reply is written; a short write below
		// is only logged, never retried.
		this.libssh.ssh_channel_set_blocking(_channel, 0);

		byte[] body = data.getByteArray(0, len);
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<body.length;i++) {
			sb.append(body[i] & 0xFF).append(" ");
		}

		ByteBuffer buffer = ByteBuffer.wrap(body);
		// ByteBuffer.wrap reads big-endian by default, matching the four-byte length prefix; for
		// example, bytes 0 0 0 1 11 give length 1 and type 11.
		int length = buffer.getInt();
		if (length > len - 4) {
			// the whole message has not arrived yet; consume nothing and wait for more data
			return 0;
		}
		// The type is a signed byte, so values above 127 come out negative and land in the default
		// branch.
		int type = buffer.get();

		ByteBuffer response = ByteBuffer.allocate(BUFFER_LENGTH);
		response.order(ByteOrder.BIG_ENDIAN);
		switch (type) {
			case REQUEST_SSH_AGENTC_REQUEST_IDENTITIES:
				ssh.log("Received SSH agent request: REQUEST_SSH_AGENTC_REQUEST_IDENTITIES");
				response.put((byte) RESPONSE_SSH_AGENT_IDENTITIES_ANSWER);
				// Reply layout: the type byte, the key count, then for each key its blob and its
				// description, each preceded by a four-byte length.
				response.putInt(this.agent.getKeys().size());
				for (SshKey key : this.agent.getKeys()) {
					String prefix = SSHAuthenticator.getKeyTypePrefix(key.getKeyType());
					String publicKey = prefix + key.getPublicKey();
					this.ssh.log("Adding public key to REQUEST_SSH_AGENTC_REQUEST_IDENTITIES response: " + publicKey);

					final byte[] publicKeyBlob = key.getPublicKeyBlob();
					final String description = "ShellClient (agent)";

					response.putInt(publicKeyBlob.length);
					response.put(publicKeyBlob);
					response.putInt(description.getBytes().length);
					response.put(description.getBytes());
				}
				break;
			case REQUEST_SSH_AGENTC_SIGN_REQUEST:
				this.ssh.log("Received SSH agent request: REQUEST_SSH_AGENTC_SIGN_REQUEST");

				byte[] keyBlob = readBlob(buffer);
				// The data blob is only read when the key blob parsed, so either one missing
				// leaves keyData null.
				byte[] keyData = (keyBlob == null) ? null : readBlob(buffer);

				if (keyData == null || buffer.remaining() < 4) {
					this.ssh.log("Malformed ssh agent signing request");
					response.put((byte)RESPONSE_SSH_AGENT_FAILURE);
					break;
				}

				// The four bytes after the data blob are passed unchanged to SshKey.sign.
				int unknownFourBytes = buffer.getInt();

				// Keys are matched on the exact public key blob bytes the client sent.
				SshKey key = this.agent.getKeyWithPublicKeyBlob(keyBlob);

				if (key == null) {
					this.ssh.log("Could not find matching key for ssh agent signing request");
					response.put((byte)RESPONSE_SSH_AGENT_FAILURE);
				}
				else {
					byte[] signature = key.sign(keyData, unknownFourBytes);
					if (signature == null) {
						this.ssh.log("Failed to sign data for ssh agent signing request");
						response.put((byte)RESPONSE_SSH_AGENT_FAILURE);
					}
					else {
						response.put((byte)RESPONSE_SSH_AGENT_SIGN_RESPONSE);
						response.putInt(signature.length);
						response.put(signature);
					}
				}
				break;
			default:
				this.ssh.log("Received unsupported SSH agent request: " + type);
				
				// Unsupported types (e.g. OpenSSH's session-bind extension) get a failure reply, as
				// the client waits for one.
				response.put((byte)RESPONSE_SSH_AGENT_FAILURE);
				break;
		}

		((Buffer) response).flip();

		// prefix the response with its length

		int rSize = response.remaining();
		// The outer frame is the response length followed by the response, so a lone failure byte
		// goes out as the five bytes 0 0 0 1 5.
		ByteBuffer rbuf = ByteBuffer.allocate(rSize + 4);
		rbuf.order(ByteOrder.BIG_ENDIAN);
		rbuf.putInt(rSize);
		rbuf.put(response);
		((Buffer) rbuf).flip();

		rSize = rbuf.remaining();
		byte[] rArray = new byte[rSize];
		rbuf.get(rArray);

		// The reply is copied into native memory because ssh_channel_write takes a pointer.
		Memory pointer = new Memory(rSize);
		pointer.write(0, rArray, 0, rSize);

		int written = this.libssh.ssh_channel_write(_channel, pointer, rArray.length);
		if (written != rArray.length) {
			this.ssh.log(String.format("Failed to respond to ssh auth agent request: only sent %d out of %d bytes", written, rArray.length));
		}

		this.ssh.log(String.format("Responded to SSH agent request with %d bytes of data", written));

		// The consumed size comes from the request's own length field, not from the bytes written;
		// a five-byte request with length 1 returns 5.
		return length + 4;
	}

	/**
	 * Reads a four-byte big-endian size followed by that many bytes. Returns null when fewer than
	 * four bytes remain, when the size reads negative, or when it exceeds what is left; a size
	 * that was read has already moved the position.
	 */
	private static byte[] readBlob(ByteBuffer buffer) {
		if (buffer.remaining() < 4) {
			return null;
		}
		int size = buffer.getInt();
		if (size < 0 || size > buffer.remaining()) {
			return null;
		}
		byte[] blob = new byte[size];
		buffer.get(blob);
		return blob;
	}
}
