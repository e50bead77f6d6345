/*
 * Declares libssh's C functions as Java methods, which JNA binds by name in the native library,
 * together with the opaque handle types and callback shapes they use. The declarations follow
 * libssh's usual order: create a session, set options, connect, check the server key and
 * authenticate. After that, channels can be opened for shells, commands and port forwards, or an
 * SFTP session can be started on the same connection. JNA looks up each symbol when its method is
 * first called, so a function the loaded library lacks fails only at that call, with
 * UnsatisfiedLinkError.
 */
package com.bridavel.libssh;

import com.ochafik.lang.jnaerator.runtime.NativeSize;
import com.ochafik.lang.jnaerator.runtime.NativeSizeByReference;
import com.sun.jna.Callback;
import com.sun.jna.InvocationMapper;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * JNA binding of the libssh 0.10 functions this app calls (Debian's libssh.so.4, loaded by the
 * name "ssh"). A missing library surfaces as UnsatisfiedLinkError when INSTANCE is first touched.
 */
public interface SshLibrary extends Library {
	/**
	 * JNA maps this name to the platform file name, libssh.so on Linux and Android, when INSTANCE
	 * is loaded.
	 */
	String JNA_LIBRARY_NAME = "ssh";
	/**
	 * The calls that free a struct get only its address, so JNA does not read the freed memory back
	 * into the Java object after the call (as it does for every Structure argument).
	 */
	SshLibrary INSTANCE = Native.load(JNA_LIBRARY_NAME, SshLibrary.class, Collections.singletonMap(Library.OPTION_INVOCATION_MAPPER,
			(InvocationMapper) (library, method) -> !method.getName().matches("sftp_closedir|sftp_attributes_free|sftp_free") ? null
					: (proxy, m, args) -> library.getFunction(m.getName()).invoke(m.getReturnType(),
							new Object[]{args[0] == null ? null : ((Structure) args[0]).getPointer()})));

	// session, options, host key
	ssh_session ssh_new();
	/**
	 * Releases a session from ssh_new, including its socket and buffers; the Java handle must not
	 * be used afterwards.
	 */
	void ssh_free(ssh_session session);
	/**
	 * value points to native memory that holds the option in the C type libssh expects for that
	 * option code, for example a NUL-terminated string for the host; the caller allocates that
	 * memory.
	 */
	int ssh_options_set(ssh_session session, int type, Pointer value);
	/**
	 * Returns SSH_OK on success and SSH_ERROR on failure, or SSH_AGAIN while a non-blocking
	 * connect is still in progress.
	 */
	int ssh_connect(ssh_session session);
	void ssh_disconnect(ssh_session session);
	void ssh_silent_disconnect(ssh_session session);
	int ssh_is_connected(ssh_session session);
	void ssh_set_blocking(ssh_session session, int blocking);
	/**
	 * Takes the handle as a plain Pointer, so the getPointer() of any session can be passed; JNA
	 * copies the returned text, which stays owned by libssh, into a Java String.
	 */
	String ssh_get_error(Pointer error);
	/**
	 * A one-element array stands in for the C out-parameter; libssh stores the server key in
	 * element 0, and the caller later frees it with ssh_key_free.
	 */
	int ssh_get_server_publickey(ssh_session session, ssh_key_struct.ByReference[] key);
	/**
	 * b64_key receives a newly allocated C string that the caller has to free.
	 */
	int ssh_pki_export_pubkey_base64(ssh_key_struct key, PointerByReference b64_key);
	/**
	 * type selects the hash algorithm; hash receives an allocated buffer of hlen bytes, which has
	 * to be released with ssh_clean_pubkey_hash.
	 */
	int ssh_get_publickey_hash(ssh_key_struct.ByReference key, int type, PointerByReference hash, NativeSizeByReference hlen);
	/**
	 * Frees the buffer from ssh_get_publickey_hash and sets the referenced pointer to NULL, so a
	 * second call does nothing.
	 */
	void ssh_clean_pubkey_hash(PointerByReference hash);
	void ssh_key_free(ssh_key_struct key);
	/**
	 * Frees a C string that libssh allocated and returned to the caller.
	 */
	void ssh_string_free_char(Pointer s);

	// logging and callbacks
	int ssh_set_log_level(int level);
	/**
	 * The Java callback object has to stay strongly referenced while it is installed. JNA frees
	 * the native stub of a collected Callback, and a later log call would then jump into freed
	 * code.
	 */
	int ssh_set_log_callback(ssh_logging_callback cb);
	/**
	 * libssh keeps only the struct's address, so the Structure and every Callback it holds have to
	 * stay reachable for as long as the session lives.
	 */
	int ssh_set_callbacks(ssh_session session, ssh_callbacks_struct cb);
	int ssh_set_channel_callbacks(ssh_channel channel, ssh_channel_callbacks_struct cb);

	// authentication and keys
	int ssh_userauth_none(ssh_session session, String username);
	/**
	 * Returns a bitmask of SSH_AUTH_METHOD_* flags; the server's list is known only after
	 * ssh_userauth_none has been tried.
	 */
	int ssh_userauth_list(ssh_session session, String username);
	/**
	 * Returns one of the SSH_AUTH_* codes: SUCCESS, DENIED, PARTIAL, ERROR or AGAIN.
	 */
	int ssh_userauth_password(ssh_session session, String username, String password);
	int ssh_userauth_publickey(ssh_session session, String username, ssh_key_struct.ByReference privkey);
	/**
	 * Returns SSH_AUTH_INFO while the server has questions. The caller reads them with the getters
	 * below, answers each with setanswer, and calls this again until a different code comes back.
	 */
	int ssh_userauth_kbdint(ssh_session session, String user, String submethods);
	String ssh_userauth_kbdint_getname(ssh_session session);
	String ssh_userauth_kbdint_getinstruction(ssh_session session);
	int ssh_userauth_kbdint_getnprompts(ssh_session session);
	/**
	 * i runs from 0 to getnprompts() - 1; echo is a one-byte buffer that libssh sets to nonzero
	 * when the answer may be shown as it is typed.
	 */
	String ssh_userauth_kbdint_getprompt(ssh_session session, int i, ByteBuffer echo);
	int ssh_userauth_kbdint_setanswer(ssh_session session, int i, String answer);
	/**
	 * The imported key is stored in pkey[0] and has to be freed with ssh_key_free; auth_fn may be
	 * null when a passphrase is passed directly.
	 */
	int ssh_pki_import_privkey_base64(String b64_key, String passphrase, ssh_auth_callback auth_fn, Pointer auth_data, ssh_key_struct.ByReference[] pkey);
	/**
	 * b64_key receives an allocated C string holding the exported key, which the caller has to
	 * free.
	 */
	int ssh_pki_export_privkey_base64(ssh_key_struct privkey, String passphrase, ssh_auth_callback auth_fn, Pointer auth_data, PointerByReference b64_key);

	// channels
	ssh_channel ssh_channel_new(ssh_session session);
	/**
	 * Must succeed on a channel from ssh_channel_new before a pty, shell, exec or agent request
	 * can be made on it.
	 */
	int ssh_channel_open_session(ssh_channel channel);
	int ssh_channel_open_forward(ssh_channel channel, String remotehost, int remoteport, String sourcehost, int localport);
	int ssh_channel_request_exec(ssh_channel channel, String cmd);
	int ssh_channel_request_auth_agent(ssh_channel channel);
	/**
	 * Goes between opening the session and requesting the shell; cols and rows set the remote
	 * terminal size.
	 */
	int ssh_channel_request_pty_size(ssh_channel channel, String term, int cols, int rows);
	int ssh_channel_change_pty_size(ssh_channel channel, int cols, int rows);
	int ssh_channel_request_shell(ssh_channel channel);
	void ssh_channel_set_blocking(ssh_channel channel, int blocking);
	/**
	 * In blocking mode this waits for data. It returns the number of bytes written to dest, 0 at
	 * end of file, or SSH_ERROR; dest needs room for count bytes.
	 */
	int ssh_channel_read(ssh_channel channel, Pointer dest, int count, int is_stderr);
	/**
	 * Returns immediately, with 0 when nothing is buffered as well as at end of file.
	 */
	int ssh_channel_read_nonblocking(ssh_channel channel, Pointer dest, int count, int is_stderr);
	/**
	 * Returns the number of bytes that can be read without blocking, SSH_EOF once the remote side
	 * has sent EOF, or SSH_ERROR.
	 */
	int ssh_channel_poll(ssh_channel channel, int is_stderr);
	/**
	 * Returns the number of bytes sent or SSH_ERROR; data has to hold at least len bytes.
	 */
	int ssh_channel_write(ssh_channel channel, Pointer data, int len);
	int ssh_channel_send_eof(ssh_channel channel);
	int ssh_channel_is_eof(ssh_channel channel);
	int ssh_channel_is_closed(ssh_channel channel);
	/**
	 * JNA finds this by its exact exported name, so calling it fails with UnsatisfiedLinkError if
	 * the library does not export that symbol.
	 */
	int channel_is_closed(ssh_channel channel);
	int ssh_channel_close(ssh_channel channel);
	/**
	 * Frees the channel's memory; the Java handle is no longer valid afterwards.
	 */
	void ssh_channel_free(ssh_channel channel);
	int ssh_channel_get_exit_status(ssh_channel channel);
	/**
	 * With port 0 the server picks the port, and bound_port then receives the number it chose.
	 */
	int ssh_channel_listen_forward(ssh_session session, String address, int port, IntByReference bound_port);
	/**
	 * Waits up to timeout_ms for the server to open a forwarded connection; if none arrives, the
	 * result is null. originator receives an allocated address string.
	 */
	ssh_channel ssh_channel_open_forward_port(ssh_session session, int timeout_ms, IntByReference destination_port, PointerByReference originator, IntByReference originator_port);
	int ssh_channel_cancel_forward(ssh_session session, String address, int port);

	// sftp
	sftp_session_struct sftp_new(ssh_session session);
	/**
	 * Must follow sftp_new before any other SFTP call; it agrees on the protocol version with the
	 * server.
	 */
	int sftp_init(sftp_session_struct sftp);
	/**
	 * Gives the SFTP status code of the last request that failed on this session.
	 */
	int sftp_get_error(sftp_session_struct sftp);
	/**
	 * Sent through the invocation mapper as a bare address, so the freed struct is not read back.
	 */
	void sftp_free(sftp_session_struct sftp);
	/**
	 * Returns an allocated C string, or NULL on error; the caller reads it and then frees it.
	 */
	Pointer sftp_canonicalize_path(sftp_session_struct sftp, String path);
	/**
	 * Returns null on failure; a result that is not null has to be released with
	 * sftp_attributes_free.
	 */
	sftp_attributes_struct sftp_stat(sftp_session_struct session, String path);
	void sftp_attributes_free(sftp_attributes_struct file);
	int sftp_chown(sftp_session_struct sftp, String file, int owner, int group);
	int sftp_chmod(sftp_session_struct sftp, String file, int mode);
	/**
	 * Reading a directory means calling sftp_readdir until it returns null, then using
	 * sftp_dir_eof to tell the end of the list from an error, then calling sftp_closedir.
	 */
	sftp_dir_struct sftp_opendir(sftp_session_struct session, String path);
	sftp_attributes_struct sftp_readdir(sftp_session_struct session, sftp_dir_struct dir);
	int sftp_dir_eof(sftp_dir_struct dir);
	/**
	 * Frees the directory handle; like the other freeing calls, it goes through the mapper with
	 * only the address.
	 */
	int sftp_closedir(sftp_dir_struct dir);
	int sftp_rename(sftp_session_struct sftp, String original, String newname);
	/**
	 * Returns an allocated string holding the link target, or NULL; the caller frees it.
	 */
	Pointer sftp_readlink(sftp_session_struct sftp, String path);
	int sftp_unlink(sftp_session_struct sftp, String file);
	int sftp_rmdir(sftp_session_struct sftp, String directory);
	/**
	 * Takes and returns raw pointers, so callers pass the session's getPointer(). accesstype holds
	 * POSIX O_* flags, mode holds the permission bits for a new file, and NULL means failure.
	 */
	Pointer sftp_open(Pointer sftp, String file, int accesstype, int mode);
	/**
	 * NativeLong follows the width of the C size types on each platform. JNA copies buffer to
	 * native memory and back around the call, and the result is the byte count, 0 at end of file,
	 * or negative on error.
	 */
	NativeLong sftp_read(Pointer file, byte[] buffer, NativeLong count);
	int sftp_close(Pointer file);

	// opaque pointer types
	class ssh_session extends PointerType {
		/**
		 * Each PointerType here wraps an opaque C handle. The no-argument constructor lets JNA
		 * build one from a returned address, and a NULL return comes back as null.
		 */
		public ssh_session(Pointer address) { super(address); }
		public ssh_session() { super(); }
	}
	class ssh_channel extends PointerType {
		public ssh_channel(Pointer address) { super(address); }
		public ssh_channel() { super(); }
	}
	class ssh_buffer extends PointerType {
		public ssh_buffer(Pointer address) { super(address); }
		public ssh_buffer() { super(); }
	}
	class ssh_socket_struct extends PointerType {
		public ssh_socket_struct(Pointer address) { super(address); }
		public ssh_socket_struct() { super(); }
	}
	class bignum extends PointerType {
		public bignum(Pointer address) { super(address); }
		public bignum() { super(); }
	}
	class dh_ctx extends PointerType {
		public dh_ctx(Pointer address) { super(address); }
		public dh_ctx() { super(); }
	}
	class ssh_3des_key_schedule extends PointerType {
		public ssh_3des_key_schedule(Pointer address) { super(address); }
		public ssh_3des_key_schedule() { super(); }
	}
	class ssh_aes_key_schedule extends PointerType {
		public ssh_aes_key_schedule(Pointer address) { super(address); }
		public ssh_aes_key_schedule() { super(); }
	}
	class chacha20_poly1305_keysched extends PointerType {
		public chacha20_poly1305_keysched(Pointer address) { super(address); }
		public chacha20_poly1305_keysched() { super(); }
	}

	// callbacks (callbacks.h); pointer arguments are passed as Pointer
	interface ssh_logging_callback extends Callback { void apply(int priority, Pointer function, Pointer buffer, Pointer userdata); }
	/**
	 * Each callback interface declares a single method, which JNA calls on whatever native thread
	 * libssh runs the callback from.
	 */
	interface ssh_log_callback extends Callback { void apply(Pointer session, int priority, Pointer message, Pointer userdata); }
	/**
	 * buf has room for len bytes. The implementation writes a NUL-terminated passphrase into it
	 * and returns 0, or returns a negative value to give up.
	 */
	interface ssh_auth_callback extends Callback { int apply(Pointer prompt, Pointer buf, NativeSize len, int echo, int verify, Pointer userdata); }
	interface ssh_callback_int extends Callback { void apply(int code, Pointer user); }
	/**
	 * Returns how many bytes of data were consumed.
	 */
	interface ssh_callback_data extends Callback { NativeSize apply(Pointer data, NativeSize len, Pointer user); }
	interface ssh_callback_int_int extends Callback { void apply(int code, int errno_code, Pointer user); }
	interface ssh_global_request_callback extends Callback { void apply(Pointer session, Pointer message, Pointer userdata); }
	interface ssh_channel_open_request_x11_callback extends Callback { ssh_channel apply(Pointer session, Pointer originator_address, int originator_port, Pointer userdata); }
	interface ssh_channel_open_request_auth_agent_callback extends Callback { ssh_channel apply(Pointer session, Pointer userdata); }
	interface ssh_auth_password_callback extends Callback { int apply(Pointer session, Pointer user, Pointer password, Pointer userdata); }
	interface ssh_auth_none_callback extends Callback { int apply(Pointer session, Pointer user, Pointer userdata); }
	interface ssh_auth_gssapi_mic_callback extends Callback { int apply(Pointer session, Pointer user, Pointer principal, Pointer userdata); }
	interface ssh_auth_pubkey_callback extends Callback { int apply(Pointer session, Pointer user, Pointer pubkey, byte signature_state, Pointer userdata); }
	interface ssh_service_request_callback extends Callback { int apply(Pointer session, Pointer service, Pointer userdata); }
	interface ssh_channel_open_request_session_callback extends Callback { ssh_channel apply(Pointer session, Pointer userdata); }
	interface ssh_gssapi_select_oid_callback extends Callback { Pointer apply(Pointer session, Pointer user, int n_oid, Pointer oids, Pointer userdata); }
	interface ssh_gssapi_accept_sec_ctx_callback extends Callback { int apply(Pointer session, Pointer input_token, Pointer output_token, Pointer userdata); }
	interface ssh_gssapi_verify_mic_callback extends Callback { int apply(Pointer session, Pointer mic, Pointer mic_buffer, NativeSize mic_buffer_size, Pointer userdata); }
	interface ssh_packet_callback extends Callback { int apply(Pointer session, byte type, Pointer packet, Pointer user); }
	/**
	 * Returns how many bytes were consumed; libssh keeps the rest in the channel and offers it
	 * again later.
	 */
	interface ssh_channel_data_callback extends Callback { int apply(Pointer session, Pointer channel, Pointer data, int len, int is_stderr, Pointer userdata); }
	interface ssh_channel_eof_callback extends Callback { void apply(Pointer session, Pointer channel, Pointer userdata); }
	interface ssh_channel_close_callback extends Callback { void apply(Pointer session, Pointer channel, Pointer userdata); }
	interface ssh_channel_signal_callback extends Callback { void apply(Pointer session, Pointer channel, Pointer signal, Pointer userdata); }
	interface ssh_channel_exit_status_callback extends Callback { void apply(Pointer session, Pointer channel, int exit_status, Pointer userdata); }
	interface ssh_channel_exit_signal_callback extends Callback { void apply(Pointer session, Pointer channel, Pointer signal, int core, Pointer errmsg, Pointer lang, Pointer userdata); }
	interface ssh_channel_pty_request_callback extends Callback { int apply(Pointer session, Pointer channel, Pointer term, int width, int height, int pxwidth, int pwheight, Pointer userdata); }
	interface ssh_channel_shell_request_callback extends Callback { int apply(Pointer session, Pointer channel, Pointer userdata); }
	interface ssh_channel_auth_agent_req_callback extends Callback { void apply(Pointer session, Pointer channel, Pointer userdata); }
	interface ssh_channel_x11_req_callback extends Callback { void apply(Pointer session, Pointer channel, int single_connection, Pointer auth_protocol, Pointer auth_cookie, int screen_number, Pointer userdata); }
	interface ssh_channel_pty_window_change_callback extends Callback { int apply(Pointer session, Pointer channel, int width, int height, int pxwidth, int pwheight, Pointer userdata); }
	interface ssh_channel_exec_request_callback extends Callback { int apply(Pointer session, Pointer channel, Pointer command, Pointer userdata); }
	interface ssh_channel_env_request_callback extends Callback { int apply(Pointer session, Pointer channel, Pointer env_name, Pointer env_value, Pointer userdata); }
	interface ssh_channel_subsystem_request_callback extends Callback { int apply(Pointer session, Pointer channel, Pointer subsystem, Pointer userdata); }
	interface ssh_channel_write_wontblock_callback extends Callback { int apply(Pointer session, Pointer channel, int bytes, Pointer userdata); }
	interface ssh_bind_incoming_connection_callback extends Callback { void apply(Pointer sshbind, Pointer userdata); }
	/**
	 * lock points to the lock handle that the callback creates, frees or operates on.
	 */
	interface ssh_thread_callback extends Callback { int apply(PointerByReference lock); }
	interface ssh_thread_id_callback extends Callback { NativeLong apply(); }
}
