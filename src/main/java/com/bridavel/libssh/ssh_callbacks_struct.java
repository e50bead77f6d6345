package com.bridavel.libssh;

import com.ochafik.lang.jnaerator.runtime.NativeSize;
import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/** Callbacks to be set by the client of a libssh session.<br/>
 * The callbacks are called directly from within libssh space. The implementation of the callbacks 
 * should avoid major computations. Use callbacks only set the state of your client (i.e. signalling 
 * some condition).<br/>
 * see libssh/callbacks.h<br/>
 * When using these callbacks you must remember to pass this structure to ssh_callbacks_init() after 
 * setting the members to initialize some fields in this structure.
 *
 */
public class ssh_callbacks_struct extends Structure {
	/** you must set this to sizeof(ssh_callbacks_struct) */
	public NativeSize size;
	/** user data provided in callbacks */
	public com.sun.jna.Pointer userdata;
	/** authentication callback */
	public SshLibrary.ssh_auth_callback auth_function;
	/** set the ssh_session logging callback */
	public SshLibrary.ssh_log_callback log_function;
	/** connection information */
	public connect_status_function_callback connect_status_function;
	/** receiving global request */
	public SshLibrary.ssh_global_request_callback global_request_function;
	/** handle a x11 channel request (use ssh_channel_accept_x11 to properly accept it) */
	public SshLibrary.ssh_channel_open_request_x11_callback channel_open_request_x11_function;
	/** handle an auth-agent channel request (use ssh_channel_accept_auth_agent to properly accept it). This callback will not be called unless agent forwarding is first requested using ssh_enable_agent_forwarding. */
	public SshLibrary.ssh_channel_open_request_auth_agent_callback channel_open_request_auth_agent_function;
	
	
	/**
	 * Passing this subclass makes JNA hand native code a pointer to the struct rather than a copy;
	 * ByValue below copies the whole struct inline.
	 */
	public static class ByReference extends ssh_callbacks_struct implements Structure.ByReference {}
	public static class ByValue     extends ssh_callbacks_struct implements Structure.ByValue {}
	
	/**
	 * function pointer to set the connection status in a user interface
	 */
	public static interface connect_status_function_callback extends Callback {
		/**
		 * @param userdata a user set argument
		 * @param status a value between [0.0-1.0] indicating the connection establishment status
		 */
		void apply(Pointer userdata, float status);
	}
	
	/**
	 * Leaves every field null or zero, so size must still be set to this struct's native size
	 * before libssh sees it; a zero size means none of the callbacks are taken as present.
	 */
	public ssh_callbacks_struct() {
		super();
	}
	/**
	 * @param size you must set this to sizeof(ssh_callbacks_struct)
	 * @param userdata user data provided in callbacks
	 * @param auth_function authentication callback
	 * @param log_function set the ssh_session logging callback
	 * @param connect_status_function connection information
	 * @param global_request_function receiving global request
	 * @param channel_open_request_x11_function handle a x11 channel request (use ssh_channel_accept_x11 to properly accept it)
	 * @param channel_open_request_auth_agent_function handle an auth-agent channel request (use ssh_channel_accept_auth_agent to properly accept it). This callback will not be called unless agent forwarding is first requested using ssh_enable_agent_forwarding.
	 */
	public ssh_callbacks_struct(NativeSize size, Pointer userdata, SshLibrary.ssh_auth_callback auth_function, SshLibrary.ssh_log_callback log_function, connect_status_function_callback connect_status_function, SshLibrary.ssh_global_request_callback global_request_function, SshLibrary.ssh_channel_open_request_x11_callback channel_open_request_x11_function, SshLibrary.ssh_channel_open_request_auth_agent_callback channel_open_request_auth_agent_function) {
		// Fields are assigned in the same order getFieldOrder lists them, but JNA only copies them
		// to native memory on write() or when the struct is passed to a native call.
		super();
		this.size = size;
		this.userdata = userdata;
		this.auth_function = auth_function;
		this.log_function = log_function;
		this.connect_status_function = connect_status_function;
		this.global_request_function = global_request_function;
		this.channel_open_request_x11_function = channel_open_request_x11_function;
		this.channel_open_request_auth_agent_function = channel_open_request_auth_agent_function;
	}
	/**
	 * Maps this object over existing native memory at peer; fields stay stale until read() is
	 * called, and writes go straight into memory libssh owns.
	 */
	public ssh_callbacks_struct(Pointer peer) {
		super(peer);
	}
	@Override
	public List<String> getFieldOrder() {
		// Must match the member order of the native struct exactly, since JNA lays out offsets
		// from this list; adding, dropping or reordering a name shifts every later callback
		// pointer.
		return Arrays.asList(new String[] { "size", "userdata", "auth_function", "log_function", "connect_status_function", "global_request_function", "channel_open_request_x11_function", "channel_open_request_auth_agent_function" });
	}
}
