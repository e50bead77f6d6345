/*
 * JNA mapping of a native struct holding a type pointer followed by five callbacks for mutex
 * setup, teardown, locking and unlocking, and thread identity. Instances can be built empty, from
 * field values, or over existing native memory. The nested ByReference and ByValue subclasses
 * choose whether JNA passes the struct as a pointer or by value.
 */
package com.bridavel.libssh;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class ssh_threads_callbacks_struct extends Structure {
	public Pointer type;
	public SshLibrary.ssh_thread_callback mutex_init;
	public SshLibrary.ssh_thread_callback mutex_destroy;
	public SshLibrary.ssh_thread_callback mutex_lock;
	public SshLibrary.ssh_thread_callback mutex_unlock;
	public SshLibrary.ssh_thread_id_callback thread_id;
	public ssh_threads_callbacks_struct() {
		super();
	}
	@Override
	public List<String> getFieldOrder() {
		// JNA lays out fields in this order, so it must follow the native declaration; a reordered
		// list would put callbacks in the wrong slots.
		return Arrays.asList("type", "mutex_init", "mutex_destroy", "mutex_lock", "mutex_unlock", "thread_id");
	}
	/**
	 * @param mutex_init<br>
	 * C type : ssh_thread_callback<br>
	 * @param mutex_destroy<br>
	 * C type : ssh_thread_callback<br>
	 * @param mutex_lock<br>
	 * C type : ssh_thread_callback<br>
	 * @param mutex_unlock<br>
	 * C type : ssh_thread_callback<br>
	 * @param thread_id<br>
	 * C type : ssh_thread_id_callback
	 */
	public ssh_threads_callbacks_struct(Pointer type, SshLibrary.ssh_thread_callback mutex_init, SshLibrary.ssh_thread_callback mutex_destroy, SshLibrary.ssh_thread_callback mutex_lock, SshLibrary.ssh_thread_callback mutex_unlock, SshLibrary.ssh_thread_id_callback thread_id) {
		super();
		this.type = type;
		this.mutex_init = mutex_init;
		this.mutex_destroy = mutex_destroy;
		this.mutex_lock = mutex_lock;
		this.mutex_unlock = mutex_unlock;
		this.thread_id = thread_id;
	}
	public ssh_threads_callbacks_struct(Pointer peer) {
		super(peer);
	}
	public static class ByReference extends ssh_threads_callbacks_struct implements Structure.ByReference {
		
	};
	public static class ByValue extends ssh_threads_callbacks_struct implements Structure.ByValue {
		
	};
}
