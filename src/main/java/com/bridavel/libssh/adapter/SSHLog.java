/*
 * Passes libssh log output and the app's own messages to an optional LogListener; when the
 * listener is null, nothing is delivered.
 */
package com.bridavel.libssh.adapter;

import com.bridavel.libssh.SshLibrary;
import com.sun.jna.Pointer;

public class SSHLog implements SshLibrary.ssh_logging_callback {
	
	private LogListener listener;
	
	public SSHLog(LogListener listener) {
		this.listener = listener;		
	}

	@Override
	public void apply(int prio, Pointer func, Pointer buffer, Pointer userdata) {
		if (listener != null) {
			// The buffer is read as a C string; one channel-accept message is dropped on an exact
			// match, and any other text passes through.
			String message = buffer.getString(0);
			if (!message.equals("ssh_channel_accept: No channel request of this type from server")) {
				listener.onLog(prio, message);
			}
		}
	}
	
	public void log(int prio, String message) {
		if (listener != null)
			listener.onLog(prio, message);
	}

	public static abstract class LogListener {
		public abstract void onLog(int prio, String message);
	}
	
	/**
	 * Verbosity levels as the numbers libssh takes.
	 */
	public enum LogVerbosity {
        LOG_VERBOSITY_NOLOG(0),
        LOG_VERBOSITY_WARNING(1),
        LOG_VERBOSITY_PROTOCOL(2),
        LOG_VERBOSITY_PACKET(3),
        LOG_VERBOSITY_FUNCTIONS(4);

        public int value;

        LogVerbosity(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
