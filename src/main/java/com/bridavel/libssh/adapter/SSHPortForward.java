/*
 * Start and close contract for a port forward; start can throw SshException.
 */
package com.bridavel.libssh.adapter;

import com.bridavel.SshException;

public interface SSHPortForward {

	public void start() throws SshException;
	public void close();
	public boolean isClosed();	
}
