package com.bridavel.libssh;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * structure for the callbacks for the ssh_poll<br/>
 * see libssh/callbacks.h
 */
public class ssh_socket_callbacks_struct extends Structure {
	/** user supplied data */
	public Pointer userdata;
	/** data is available */
	public SshLibrary.ssh_callback_data data;
	/** flow-control callback */
	public SshLibrary.ssh_callback_int controlflow;
	/** an error has occured */
	public SshLibrary.ssh_callback_int_int exception;
	/** the connection status (0 for not OK, 1 for OK) */
	public SshLibrary.ssh_callback_int_int connected;
	
	/**
	 * Unlike the other callback structs, this one has no size field and userdata comes first.
	 */
	public ssh_socket_callbacks_struct(Pointer userdata, SshLibrary.ssh_callback_data data, SshLibrary.ssh_callback_int controlflow, SshLibrary.ssh_callback_int_int exception, SshLibrary.ssh_callback_int_int connected) {
		super();
		this.userdata = userdata;
		this.data = data;
		this.controlflow = controlflow;
		this.exception = exception;
		this.connected = connected;
	}
	public ssh_socket_callbacks_struct() {
		super();
	}
	/**
	 * Use read() before reading fields filled in by native code.
	 */
	public ssh_socket_callbacks_struct(Pointer peer) {
		super(peer);
	}
	@Override
	public List<String> getFieldOrder() {
		// connected and exception share the two-int callback type, so swapping them in this list
		// still compiles but crosses the handlers.
		return Arrays.asList(new String[] { "userdata", "data", "controlflow", "exception", "connected" });
	}
	public static class ByReference extends ssh_socket_callbacks_struct implements Structure.ByReference {}
	public static class ByValue     extends ssh_socket_callbacks_struct implements Structure.ByValue {}
}
