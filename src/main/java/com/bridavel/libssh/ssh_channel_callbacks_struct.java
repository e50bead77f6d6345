package com.bridavel.libssh;

import com.ochafik.lang.jnaerator.runtime.NativeSize;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/** 
 * This structure is the container that will be used by the client when setting up a channel callback.<br/>
 * see libssh/callbacks.h
 */
public class ssh_channel_callbacks_struct extends Structure {
	/** you must set this to sizeof(ssh_channel_callbacks_struct) */
	public NativeSize size;
	/** user data provided in callbacks */
	public Pointer userdata;
	/** channel data has arrived */
	public SshLibrary.ssh_channel_data_callback channel_data_function;
	/** an EOF from remote side has arrived */
	public SshLibrary.ssh_channel_eof_callback channel_eof_function;
	/** the channel is going to be closed */
	public SshLibrary.ssh_channel_close_callback channel_close_function;
	/** a signal from remote side has arrived */
	public SshLibrary.ssh_channel_signal_callback channel_signal_function;
	/** an exit status has arrived */
	public SshLibrary.ssh_channel_exit_status_callback channel_exit_status_function;
	/** an exit signal has arrived */
	public SshLibrary.ssh_channel_exit_signal_callback channel_exit_signal_function;
	/** a pty has been requested (server only) */
	public SshLibrary.ssh_channel_pty_request_callback channel_pty_request_function;
	/** a shell has been requested (server only) */
	public SshLibrary.ssh_channel_shell_request_callback channel_shell_request_function;
	/** a authentication agent forwarding has been requested (server only) */
	public SshLibrary.ssh_channel_auth_agent_req_callback channel_auth_agent_req_function;
	/** a X11 forwarding has been requested (server only) */
	public SshLibrary.ssh_channel_x11_req_callback channel_x11_req_function;
	/** a pty window change has been requested (server only) */
	public SshLibrary.ssh_channel_pty_window_change_callback channel_pty_window_change_function;
	/** a command has been received from the client */
	public SshLibrary.ssh_channel_exec_request_callback channel_exec_request_function;
	/** an environment request has been received from the client */
	public SshLibrary.ssh_channel_env_request_callback channel_env_request_function;
	/** a subsystem request has been received from the client */
	public SshLibrary.ssh_channel_subsystem_request_callback channel_subsystem_request_function;
	/** write would not block after blocking (if channel->write_wontblock is true) */
	public SshLibrary.ssh_channel_write_wontblock_callback channel_write_wontblock_function;
	
	/**
	 * Use ByReference where the native function takes a pointer to the callbacks struct, ByValue
	 * only where the struct itself is copied.
	 */
	public static class ByReference extends ssh_channel_callbacks_struct implements Structure.ByReference {}
	public static class ByValue     extends ssh_channel_callbacks_struct implements Structure.ByValue {}
	
	/**
	 * All callbacks start null, so size has to be set before registering; a null entry is written
	 * as a null function pointer, meaning that event is not handled.
	 */
	public ssh_channel_callbacks_struct() {
		super();
	}
	/**
	 * Wraps native memory already filled in by libssh; call read() before relying on any field.
	 */
	public ssh_channel_callbacks_struct(Pointer peer) {
		super(peer);
	}
	@Override
	public List<String> getFieldOrder() {
		// Order must mirror the native layout, in which the server-only request handlers sit
		// between the exit-signal and write-wontblock entries; a mismatch makes libssh call the
		// wrong function pointer.
		return Arrays.asList(new String[] { "size", "userdata", "channel_data_function", "channel_eof_function", "channel_close_function", "channel_signal_function", "channel_exit_status_function", "channel_exit_signal_function", "channel_pty_request_function", "channel_shell_request_function", "channel_auth_agent_req_function", "channel_x11_req_function", "channel_pty_window_change_function", "channel_exec_request_function", "channel_env_request_function", "channel_subsystem_request_function", "channel_write_wontblock_function" });
	}
}
