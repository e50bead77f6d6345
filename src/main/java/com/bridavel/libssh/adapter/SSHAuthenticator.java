/*
 * Drives client authentication for a libssh session using credentials set on the object before
 * authenticate is called. authenticate first tries the none method, then loops: it asks the server
 * which methods remain and tries public key, keyboard-interactive and password in that order,
 * listing again after each round until one succeeds or the list stops changing. A public key that
 * is accepted or partially accepted is also handed to the SSHAuthAgent, if one was given, so
 * forwarded agent requests can sign with it. The static helpers turn a base64 private key into a
 * public key line and map libssh key type numbers to name prefixes.
 */
package com.bridavel.libssh.adapter;

import com.bridavel.SSHClient;
import com.bridavel.SshException;
import com.bridavel.libssh.SshLibrary;
import com.bridavel.libssh.ssh_key_struct;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;

public class SSHAuthenticator {
	public SshLibrary library;
	public SshLibrary.ssh_session session;
	public String username;
	public String password;
	public String privateKey;
	public String passphrase;
	public InteractiveAuthenticator interactiveAuthenticator;
	public final SSHClient ssh;
	public final SSHAuthAgent agent;
	
	/**
	 * Supplies keyboard-interactive answers: getPromptAnswer for prompts with text and getAnswer
	 * for empty ones, with the prompt's echo flag passed as verify; shouldRetry is asked after a
	 * denial whether to run the exchange again.
	 */
	public interface InteractiveAuthenticator {
		String getPromptAnswer(String prompt, boolean verify);
		String getAnswer(boolean verify);
		boolean shouldRetry();
	}
	
	public SSHAuthenticator(SshLibrary library, SshLibrary.ssh_session session, SSHClient ssh, SSHAuthAgent agent) {
		this.library = library;
		this.session = session;
		this.ssh = ssh;
		this.agent = agent;
	}

	public static String exportPublicKey(String privateKey, String passphrase) throws SshException {
		SshLibrary library;

		try {
			// A missing native library shows up here as UnsatisfiedLinkError and is rethrown as
			// LIBRARY_NOT_LOADED.
			library = SshLibrary.INSTANCE;		
		} catch (UnsatisfiedLinkError e) {
			throw new SshException(SshException.LIBRARY_NOT_LOADED, e.getMessage());
		}

		ssh_key_struct.ByReference[] keys = {new ssh_key_struct.ByReference()};
		if (library.ssh_pki_import_privkey_base64(privateKey, passphrase, null, null, keys) != 0) {
			throw new SshException(SshException.PRIVATE_KEY_IMPORT_FAILED);
		}

		PointerByReference keyref = new PointerByReference();
		if (library.ssh_pki_export_pubkey_base64(keys[0], keyref) != 0) {
			throw new SshException(SshException.PUBLIC_KEY_EXPORT_FAILED);
		}

		String prefix = getKeyTypePrefix(keys[0].type);
		
		// The result is prefix, base64 key and a trailing label; for type 11 it reads
		// "ecdsa-sha2-nistp256 AAAA... ShellClient ", ending in a space.
		return prefix + keyref.getValue().getString(0) + " ShellClient ";
	}
	
	public void authenticate() throws SshException {
		int auth_methods = 0;
		int last_methods = -1;
		
		// try to login (if host allow none authentication)
		if (library.ssh_userauth_none(session, username) == 0) {
			return;
		}
		
		while (true) {

			// A zero or negative method mask ends authentication with AUTH_FAILED.
			if ((auth_methods = library.ssh_userauth_list(session, username)) <= 0) {
				throw new SshException(SshException.AUTH_FAILED);
			}

			// nothing changed since the last round: give up
			if (auth_methods == last_methods) {
				// Example: mask 6 in two rounds in a row, with the public key and the password
				// both denied in the first, throws AUTH_REQUIRED because the value 2 is set; a
				// mask without it throws AUTH_FAILED.
				if ((auth_methods & 2) > 0) {
					throw new SshException(SshException.AUTH_REQUIRED);
				}

				throw new SshException(SshException.AUTH_FAILED);
			}
			
			// authenticate using public key
			if ((auth_methods & 4) > 0) {
				// In these switches break only leaves the switch and falls through to the next
				// method, while continue restarts the outer loop and lists the methods again
				// without updating last_methods.
				switch (authenticatePublicKey()) {
					case 0:
						ssh.log("Received SSH_AUTH_SUCCESS for private key authentication");
						return;

					case -1:
						ssh.log("Received SSH_AUTH_ERROR for private key authentication");
						break;

					case 1:
						ssh.log("Received SSH_AUTH_DENIED for private key authentication");
						break;

					case 2:
						ssh.log("Received SSH_AUTH_PARTIAL for private key authentication");
						break;

					case 4:
						ssh.log("Received SSH_AUTH_AGAIN for private key authentication");
						continue;

				}
			}
			
			// authenticate using keyboard-interactive verification
			if ((auth_methods & 0x10) > 0) {
				switch (authenticateKeyboardInteractive()) {
					case 0:
						ssh.log("Received SSH_AUTH_SUCCESS for keyboard-interactive authentication");
						return;

					case -1:
						ssh.log("Received SSH_AUTH_ERROR for keyboard-interactive authentication");
						break;

					case 1:
						ssh.log("Received SSH_AUTH_DENIED for keyboard-interactive authentication");
						break;

					case 2:
						ssh.log("Received SSH_AUTH_PARTIAL for keyboard-interactive authentication");
						break;

					case 4:
						ssh.log("Received SSH_AUTH_AGAIN for keyboard-interactive authentication");
						continue;

				}
				
			}

			// authenticate using password
			if ((auth_methods & 2) > 0) {
				switch (authenticatePassword()) {
					case 0:
						ssh.log("Received SSH_AUTH_SUCCESS for password authentication");
						return;

					case -1:
						ssh.log("Received SSH_AUTH_ERROR for password authentication");
						break;

					case 1:
						ssh.log("Received SSH_AUTH_DENIED for password authentication");
						break;

					case 2:
						ssh.log("Received SSH_AUTH_PARTIAL for password authentication");
						break;

					case 4:
						ssh.log("Received SSH_AUTH_AGAIN for password authentication");
						continue;

				}
			}

			// Recorded only after a full round, so the next round can tell whether the server's
			// list changed.
			last_methods = auth_methods;
		}	
	}
	
	public final int authenticateKeyboardInteractive() {
		if (interactiveAuthenticator == null) {
			// Returning 2 when no handler is set makes authenticate log a partial result and move
			// on to password.
			return 2;
		}
		
		int i;
		// 3 means the server sent prompts that need answers
		for (i = library.ssh_userauth_kbdint(session, null, null);
				i == 3;
				i = library.ssh_userauth_kbdint(session, null, null)) {
			library.ssh_userauth_kbdint_getname(session);
			library.ssh_userauth_kbdint_getinstruction(session);
			int nprompts = library.ssh_userauth_kbdint_getnprompts(session);
			for (int count = 0; count < nprompts; count++) {
				// A direct one-byte buffer receives the echo flag from libssh; only the value 1 is
				// read as echo on.
				ByteBuffer echoBuffer = ByteBuffer.allocateDirect(1);
				String prompt = library.ssh_userauth_kbdint_getprompt(session, count, echoBuffer);
				boolean echo = (echoBuffer.get() == 1) ? true : false;
				String answer;
				if (prompt.length() > 0) {
					answer = interactiveAuthenticator.getPromptAnswer(prompt, echo);
				} else {
					answer = interactiveAuthenticator.getAnswer(echo);
				}
				// Any failure to set an answer stops the exchange with -1, which authenticate logs
				// as an error.
				if (library.ssh_userauth_kbdint_setanswer(session, count, answer) < 0) {
					return -1;
				}
			}
		}
		// On a denial (1) the handler may ask for another try, which restarts the whole exchange
		// recursively and returns that attempt's result.
		if (i == 1 && interactiveAuthenticator.shouldRetry()) {
			i = authenticateKeyboardInteractive();
		}
		return i;
	}

	public final int authenticatePassword() {
		if (password == null) {
			// No password set returns 2, the same code authenticate logs as partial.
			return 2;
		}

		return library.ssh_userauth_password(session, username, password);
	}
	
	public final int authenticatePublicKey() throws SshException {
		if (privateKey == null) {
			return 2;
		}
		
		ssh_key_struct.ByReference[] keys = {new ssh_key_struct.ByReference()};
		// Any import failure is reported as BAD_PASSPHRASE, whatever its cause.
		if (library.ssh_pki_import_privkey_base64(privateKey, passphrase, null, null, keys) != 0) {
			throw new SshException(SshException.BAD_PASSPHRASE);
		}
		
		int success = library.ssh_userauth_publickey(session, username, keys[0]);
		
		if (agent != null) {
			// Add key to agent if authentication was successful or partial
			if (success == 2 || success == 0) {
				PointerByReference privateKeyReference = new PointerByReference();
				// The private key is exported with a null passphrase before it is handed to
				// SshKey.
				int result = library.ssh_pki_export_privkey_base64((ssh_key_struct) keys[0], (String) null, (SshLibrary.ssh_auth_callback) null, (Pointer) null, privateKeyReference);
				if (result != 0) {
					ssh.log("Could not add key to agent: failed to extract private key");
				}

				PointerByReference publicKeyReference = new PointerByReference();
				result = library.ssh_pki_export_pubkey_base64(keys[0], publicKeyReference);
				if (result != 0) {
					ssh.log("Could not add key to agent: failed to extract public key");
				}
				// The key goes to the agent only when both exports above succeeded.
				if (privateKeyReference.getValue() != null && publicKeyReference.getValue() != null) {
					String publicKey = publicKeyReference.getValue().getString(0);
					// This local shadows the privateKey field; the field keeps the caller's
					// original key text.
					String privateKey = privateKeyReference.getValue().getString(0);

					agent.addKey(keys[0].type, privateKey, publicKey);
				}
			}
		}
		
		return success;
	}
	
	public void setInteractiveAuthenticator(InteractiveAuthenticator authenticator) {
		interactiveAuthenticator = authenticator;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setPrivateKey(String privateKey, String passphrase) {
		this.privateKey = privateKey;
		this.passphrase = passphrase;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Identify the prefix for a given libssh key type.
	 */
	public static String getKeyTypePrefix(int keyType) {
		// Unlisted types return an empty prefix, so callers get the bare base64 key; type 0 sets
		// "ssh-unknown " before reaching default.
		String prefix = "";
		
		switch (keyType) {
			case 1:
				prefix = "ssh-dss ";
				break;
			case 4:
				prefix = "ssh-ecdsa ";
				break;
			case 5:
			case 14:
				prefix = "ssh-ed25519 ";
				break;
			case 2:
			case 3:
			case 7:
				prefix = "ssh-rsa ";
				break;
			case 6:
				prefix = "ssh-dsa ";
				break;
			case 8:
			case 11:
				prefix = "ecdsa-sha2-nistp256 ";
				break;
			case 9:
			case 12:
				prefix = "ecdsa-sha2-nistp384 ";
				break;
			case 10:
			case 13:
				prefix = "ecdsa-sha2-nistp521 ";
				break;
			case 0:
				prefix = "ssh-unknown ";
			default:
				break;
		}

		return prefix;
	}
}
