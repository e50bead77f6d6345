package com.bridavel.libssh;

import com.ochafik.lang.jnaerator.runtime.NativeSize;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * This structure is the container that will be used by the server when setting up a callback.
 * see libssh/callbacks.h
 *
 */
public class ssh_server_callbacks_struct extends Structure {
	/** you must set this to sizeof(ssh_server_callbacks_struct) */
	public NativeSize size;
	/** user data provided in callbacks */
	public Pointer userdata;
	/** handle an authentication request */
	public SshLibrary.ssh_auth_password_callback auth_password_function;
	/** handle a none authentication request. This function is often called by clients to enumerate the allowed authentication methods to proper display an authentication dialog to the user. */
	public SshLibrary.ssh_auth_none_callback auth_none_function;
	/** handle a GSSAPI mic. */
	public SshLibrary.ssh_auth_gssapi_mic_callback auth_gssapi_mic_function;
	/** Handle a pubkey auth request. If the request is SSH_PUBLICKEY_STATE_VALID, a reply must be done to notify the client to send the signature, otherwise send SSH_AUTH_DENIED. If the signature itself is valid, SSH_AUTH_SUCCESS will be sent by libssh from within ssh_message_reply_default(). */
	public SshLibrary.ssh_auth_pubkey_callback auth_pubkey_function;
	/** handle a service request */
	public SshLibrary.ssh_service_request_callback service_request_function;
	/** handle a session channel request (see ssh_channel_open_session) */
	public SshLibrary.ssh_channel_open_request_session_callback channel_open_request_session_function;
	/** received a GSSAPI OIDs. Set this callback if you want to be able to chose your own OID. */
	public SshLibrary.ssh_gssapi_select_oid_callback gssapi_select_oid_function;
	/** verifying that a GSSAPI context is complete */
	public SshLibrary.ssh_gssapi_accept_sec_ctx_callback gssapi_accept_sec_ctx_function;
	/** received a GSSAPI MIC. */
	public SshLibrary.ssh_gssapi_verify_mic_callback gssapi_verify_mic_function;
	
	
	/**
	 * ByReference passes a pointer, which is what the registration calls take.
	 */
	public static class ByReference extends ssh_server_callbacks_struct implements Structure.ByReference {}
	public static class ByValue     extends ssh_server_callbacks_struct implements Structure.ByValue {}
	
	/**
	 * Zeroed; size must be set to this struct's native size before it is handed to libssh, or the
	 * callbacks are treated as absent.
	 */
	public ssh_server_callbacks_struct() {
		super();
	}
	/**
	 * Wraps native memory; call read() first to see what libssh holds.
	 */
	public ssh_server_callbacks_struct(Pointer peer) {
		super(peer);
	}
	@Override
	public List<String> getFieldOrder() {
		// Must follow the native member order exactly; one wrong position would send, for example,
		// a password request to the pubkey handler.
		return Arrays.asList(new String[] { "size", "userdata", "auth_password_function", "auth_none_function", "auth_gssapi_mic_function", "auth_pubkey_function", "service_request_function", "channel_open_request_session_function", "gssapi_select_oid_function", "gssapi_accept_sec_ctx_function", "gssapi_verify_mic_function" });
	}
}
