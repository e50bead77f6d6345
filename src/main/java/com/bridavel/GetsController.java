package com.bridavel;

import android.content.Context;
import android.util.SparseArray;

import com.bridavel.juicessh.controllers.SftpControllerInterface;
import com.bridavel.libssh.adapter.SSHSftp;
import com.bridavel.libssh.SshLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * An SFTP download job: each remote path (globs allowed) is copied to the local path at the same
 * index, or into the only local path when one is given; an existing local directory receives the
 * file under its remote name. Progress, pause and the result are shown as a notification.
 */
public class GetsController implements SftpControllerInterface {

	public final FinalSshTransport transport;
	public final Context context;
	public final List<Map.Entry<String, String>> files = new ArrayList<>();
	public final String[] opts;
	public TransferNotificationManager notifications;
	public int jobId;
	public volatile int current;
	public volatile boolean paused;
	public volatile boolean cancelled;
	public Thread thread;
	private final SparseArray<String> failed = new SparseArray<>();

	public GetsController(FinalSshTransport transport, String[] from, String[] to, String[] opts) throws GetsException {
		this.transport = transport;
		this.context = transport.getActivity().getApplicationContext();
		this.opts = opts;

		if (from == null || to == null || from.length == 0 || to.length == 0 || (to.length != 1 && to.length != from.length))
			throw new GetsException("Each remote path needs a local path (or one local path for all)");

		SSHSftp sftp = transport.getSftp();
		if (sftp == null)
			throw new GetsException("No SFTP session");

		for (int i = 0; i < from.length; i++) {
			String local = to.length == 1 ? to[0] : to[i];
			try {
				Vector<String> matches = sftp.expandGlob(sftp.resolvePath(from[i]));
				for (String remote : matches) {
					File target = new File(local);
					if (target.isDirectory() || matches.size() > 1 || from.length > 1 && to.length == 1)
						target = new File(local, new File(remote).getName());
					files.add(new AbstractMap.SimpleEntry<>(remote, target.getPath()));
				}
			} catch (SshException e) {
				throw new GetsException(from[i] + ": " + e.getMessage());
			}
		}
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	@Override
	public String getCurrentPath() {
		int index = current;
		return index < files.size() ? files.get(index).getKey() : null;
	}

	/**
	 * Starts the job, or resumes it after pause(): the interrupted file is fetched again.
	 */
	@Override
	public synchronized void start() {
		if (thread != null && thread.isAlive()) {
			if (!paused)
				return;
			// resumed at once: the paused thread stops within one chunk
			try {
				thread.join();
			} catch (InterruptedException e) {
				return;
			}
		}
		if (notifications == null)
			notifications = new TransferNotificationManager(context, 0, jobId,
					files.isEmpty() ? "" : files.get(0).getKey(), files.size(), transport.getWorkingDirectory());
		paused = false;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				download();
			}
		}, "sftp-get-" + jobId);
		thread.start();
	}

	public void download() {
		while (current < files.size()) {
			if (cancelled)
				return;
			if (paused) {
				notifications.notifyPaused();
				return;
			}
			notifications.notificationManager.notify(notifications.notificationId,
					notifications.createProgressBuilder().setProgress(files.size(), current, false).build());

			Map.Entry<String, String> entry = files.get(current);
			try {
				get(entry.getKey(), new File(entry.getValue()));
				notifications.addDoneEntry(current, entry);
			} catch (IOException e) {
				if (paused || cancelled)
					continue;
				Logger.error("GetsController", "Download of " + entry.getKey() + " failed: " + e.getMessage());
				notifications.addFailedEntry(current, entry);
				failed.put(current, entry.getKey());
			}
			current++;
		}
		if (failed.size() > 0)
			notifications.notifyFailureList(failed);
		notifications.notifyFinished(failed.size() == 0);
	}

	/**
	 * Copies one remote file; stops early (with an IOException) when paused or cancelled. Each
	 * library call holds the session's lock, so other calls on the session go between chunks.
	 */
	public void get(String remote, File local) throws IOException {
		SSHSftp sftp = transport.getSftp();
		if (sftp == null)
			throw new IOException("No SFTP session");
		Pointer file;
		synchronized (sftp.session) {
			file = SshLibrary.INSTANCE.sftp_open(sftp.sftpSession.getPointer(), remote, 0 /* O_RDONLY */, 0);
		}
		if (file == null)
			throw new IOException("Could not open " + remote);
		try (OutputStream out = new FileOutputStream(local)) {
			byte[] buffer = new byte[32 * 1024];
			long n;
			while ((n = read(sftp, file, buffer)) > 0) {
				if (paused || cancelled)
					throw new IOException("Stopped");
				out.write(buffer, 0, (int) n);
			}
			if (n < 0)
				throw new IOException("Read error on " + remote);
		} finally {
			synchronized (sftp.session) {
				SshLibrary.INSTANCE.sftp_close(file);
			}
		}
	}

	/**
	 * Reads the next chunk of the file: the bytes read, 0 at end of file, < 0 on error.
	 */
	public static long read(SSHSftp sftp, Pointer file, byte[] buffer) {
		synchronized (sftp.session) {
			return SshLibrary.INSTANCE.sftp_read(file, buffer, new NativeLong(buffer.length)).longValue();
		}
	}

	@Override
	public void cancel(boolean notify) {
		cancelled = true;
		if (notify && notifications != null)
			notifications.notificationManager.cancel(notifications.notificationId);
	}

	@Override
	public void pause() {
		paused = true;
	}

	public static class GetsException extends Exception {
		public GetsException(String message) {
			super(message);
		}
	}
}
