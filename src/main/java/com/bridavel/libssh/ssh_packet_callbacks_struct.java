package com.bridavel.libssh;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * SSH packet callback
 *
 */
public class ssh_packet_callbacks_struct extends Structure {
	/**
	 * start and n_callbacks are single bytes, so values above 127 read as negative in Java;
	 * n_callbacks counts the entries beginning at start.
	 */
	public byte start;
	public byte n_callbacks;
	/* array of n_callbacks callback function pointers */
	public Pointer callbacks;
	/* user parameter */
	public Pointer user;
	
	/**
	 * callbacks points to an array of n_callbacks function pointers, one per packet type from
	 * start.
	 */
	public ssh_packet_callbacks_struct(byte start, byte n_callbacks, Pointer callbacks, Pointer user) {
		super();
		this.start = start;
		this.n_callbacks = n_callbacks;
		this.callbacks = callbacks;
		this.user = user;
	}
	public ssh_packet_callbacks_struct() {
		super();
	}
	public ssh_packet_callbacks_struct(Pointer peer) {
		super(peer);
	}
	@Override
	public List<String> getFieldOrder() {
		// Two bytes followed by pointers, so native alignment inserts padding before callbacks.
		return Arrays.asList(new String[] { "start", "n_callbacks", "callbacks", "user" });
	}
	public static class ByReference extends ssh_packet_callbacks_struct implements Structure.ByReference {}
	public static class ByValue     extends ssh_packet_callbacks_struct implements Structure.ByValue {}
}
