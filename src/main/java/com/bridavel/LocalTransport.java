package com.bridavel;

import androidx.fragment.app.FragmentActivity;

import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.Snippet;

import java.util.UUID;

/**
 * A shell on this device: the packaged bash on a local pty. Starts at once.
 */
public class LocalTransport extends LocalProcessTransport {

	public LocalTransport(FragmentActivity activity, int id, UUID sessionKey, ChainBuilder chainBuilder, int index, Connection connection, Snippet snippet) {
		super(activity, id, sessionKey, chainBuilder, index, connection, snippet);
		start();
	}

	@Override
	public String getBinaryPath() {
		return activity.getApplicationInfo().nativeLibraryDir + "/libcom_bridavel_bash.so";
	}

	@Override
	public String[] getProcessArgs() {
		return new String[] {null, null, null};
	}
}
