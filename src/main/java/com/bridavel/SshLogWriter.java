package com.bridavel;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Passes SSH library log lines to the connecting dialog as local broadcasts
 * ("com.bridavel.juicessh.logs.ssh", extra "message").
 */
public class SshLogWriter {

	public final Context context;

	public SshLogWriter(Context context) {
		this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
	}

	public void write(int verbosity, String text) {
		Logger.debug("SSHLog", text);
		Intent intent = new Intent("com.bridavel.juicessh.logs.ssh");
		intent.putExtra("message", text);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
