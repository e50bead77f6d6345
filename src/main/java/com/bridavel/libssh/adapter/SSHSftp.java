package com.bridavel.libssh.adapter;

import android.util.Log;

import com.bridavel.AttributesEntry;
import com.bridavel.CommandExecutor;
import com.bridavel.NativeTypes;
import com.bridavel.SshException;
import com.bridavel.libssh.SshLibrary;
import com.bridavel.libssh.sftp_attributes_struct;
import com.bridavel.libssh.sftp_dir_struct;
import com.bridavel.libssh.sftp_session_struct;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wraps one libssh SFTP session on an existing SSH session. Relative paths are resolved against a
 * working directory kept in this object, not on the server. Each library call holds the SSH
 * session's lock (see SSHClient.session).
 */
public class SSHSftp {
	public SshLibrary library;
	public SshLibrary.ssh_session session;
	public sftp_session_struct sftpSession;
	public String workingDirectory;
	public String homeDirectory;

	/**
	 * Creates and initializes the SFTP subsystem. A failure at either step throws, so a
	 * constructed instance always has an initialized sftpSession.
	 */
	public SSHSftp(SshLibrary library, SshLibrary.ssh_session session) throws SshException {
		this.library = library;
		this.session = session;
		synchronized (session) {
			this.sftpSession = library.sftp_new(session);
		
			if (this.sftpSession == null)
				throw new SshException(SshException.SFTP_SESSION_CREATE_FAILED, library.ssh_get_error(session.getPointer()));
		
			int rc = library.sftp_init(this.sftpSession);
		
			if (rc != 0)
				throw new SshException(SshException.SFTP_INIT_FAILED, String.format("ERROR %d", library.sftp_get_error(this.sftpSession)));
		}
	}


	/**
	 * Maps an SFTP error code to an exception; code 0 means no error.
	 */
	public static void throwSftpError(int code) throws SshException {
		if (code == 0) {
			return;
		} else {
			switch (code) {
			case 1:
				throw new SshException(SshException.SFTP_EOF);
			case 2:
				throw new SshException(SshException.SFTP_NO_SUCH_FILE);
			case 3:
				throw new SshException(SshException.SFTP_PERMISSION_DENIED);
			case 4:
				throw new SshException(SshException.SFTP_FAILURE);
			case 5:
				throw new SshException(SshException.SFTP_BAD_MESSAGE);
			case 6:
				throw new SshException(SshException.SFTP_NO_CONNECTION);
			case 7: 
				throw new SshException(SshException.SFTP_CONNECTION_LOST);
			case 8: 
				throw new SshException(SshException.SFTP_OP_UNSUPPORTED);
			case 9: 
				throw new SshException(SshException.SFTP_INVALID_HANDLE);
			case 10: 
				throw new SshException(SshException.SFTP_NO_SUCH_PATH);
			case 11: 
				throw new SshException(SshException.SFTP_FILE_ALREADY_EXISTS);
			case 12:
				throw new SshException(SshException.SFTP_WRITE_PROTECT);
			case 13: 
				throw new SshException(SshException.SFTP_WRITE_PROTECT);
			}
			
			// Any nonzero code outside 1 to 13 ends up here as a generic SFTP_FAILURE.
			throw new SshException(SshException.SFTP_FAILURE);
		}
	}


	/**
	 * Change the working directory to the path given
	 * 
	 * @param path
	 *			 The path to change the working directory to.
	 * @throws SshException
	 */
	public void changeDirectory(String path) throws SshException {
		// The glob is expanded before canonicalizing, so the path must match exactly one entry.
		// The server then returns its canonical absolute form.
		path = resolveUniquePath(resolvePath(path));

		synchronized (session) {
			Pointer newpath = library.sftp_canonicalize_path(sftpSession, path);

			if (newpath == null)
				throwSftpError(library.sftp_get_error(sftpSession));
			else
				path = newpath.getString(0);

			sftp_attributes_struct att = library.sftp_stat(sftpSession, path);

			if (att == null) {
				throwSftpError(library.sftp_get_error(sftpSession));
				throw new SshException(SshException.SFTP_FAILURE, "Can't change directory: " + path);
			}

			boolean isDirectory = false;
			// 4: permissions attribute present, 2: directory type
			if ((att.flags & 4)!=0) {
				isDirectory = att.type == 2;
			} else {
				library.sftp_attributes_free(att);
				throw new SshException(SshException.SFTP_PERMISSION_DENIED, "Can't change directory: " + path);
			}

			library.sftp_attributes_free(att);

			if (!isDirectory)
				throw new SshException(SshException.SFTP_NO_SUCH_PATH, "Can't change directory: " + path);

			// The stored value is the server's canonical path, so later relative paths resolve against
			// it.
			this.workingDirectory = path;
		}
	}

	/**
	 * Sets the group of the file.
	 * 
	 * @param gid				 The GID to change the file.
	 * @param remoteFile	The absolute path or relative path to the working directory.
	 * @throws SshException
	 */
	public void setGroup(int gid, String remoteFile) throws SshException {
		remoteFile = resolvePath(remoteFile);

		// sftp_chown sets uid and gid together. The current uid is read first so that only the
		// group changes.
		synchronized (session) {
			sftp_attributes_struct attr = library.sftp_stat(sftpSession, remoteFile);

			if (attr == null)
				throwSftpError(library.sftp_get_error(sftpSession));
			else {
				// Copies the native struct's fields into the Java fields before they are read.
				attr.autoRead();

				int uid = attr.uid;

				// Freed before chown; uid is already copied into a local.
				library.sftp_attributes_free(attr);
				int rc = library.sftp_chown(sftpSession, remoteFile, uid, gid);

				if (rc != 0) {
					throwSftpError(library.sftp_get_error(sftpSession));
				}
			}
		}
	}


	/**
	 * Sets the group (by name) of the file.
	 * 
	 * @param group The group to change the file to.
	 * @param path	
	 *			The absolute path or relative path to the working directory.
	 * @throws SshException
	 */
	public void setGroupByName(String group, String path) throws SshException {
		// Resolve the gid
		int gid = lookupId(group, 1);
				
		// Set the gid
		setGroup(gid, path);	
	}	

	/**
	 * Sets the modification mode of the file.
	 * 
	 * @param mode		E.g., 0777
	 * @param file		The relatively or absolutely positioned file.
	 * @throws SshException
	 */
	public void setMode(int mode, String file) throws SshException {
		file = resolvePath(file);

		synchronized (session) {
			int rc = library.sftp_chmod(sftpSession, file, mode);
		
			if (rc != 0) {
				throwSftpError(library.sftp_get_error(sftpSession));
			}
		}
	}

	/**
	 * Sets the owner of the file.
	 * 
	 * @param remoteFile	The remote file to change the owner of.
	 * @param uid					The UID to change the file.
	 * @throws SshException
	 */
	public void setOwner(int uid, String remoteFile) throws SshException {
		remoteFile = resolvePath(remoteFile);

		// The current gid is read first so that chown changes only the owner.
		synchronized (session) {
			sftp_attributes_struct attr = library.sftp_stat(sftpSession, remoteFile);
			if (attr == null) {
				throwSftpError(library.sftp_get_error(sftpSession));
			} else {
				attr.autoRead();

				int gid = attr.gid;

				library.sftp_attributes_free(attr);

				int rc = library.sftp_chown(sftpSession, remoteFile, uid, gid);

				if (rc != 0) {
					throwSftpError(library.sftp_get_error(sftpSession));
				}
			}
		}
	}

	/**
	 * Sets the owner (by name) of the file.
	 * 
	 * @param owner	The name of the user to change the owner of the file to.
	 * @param path		The remote file.
	 * @throws SshException
	 */
	public void setOwnerByName(String owner, String path) throws SshException {
		// Resolve the uid
		int uid = lookupId(owner, 0);

		// Set the uid
		setOwner(uid, path);	
	}	

	public void close() {
		synchronized (session) {
			if (sftpSession != null)
				library.sftp_free(sftpSession);
		}
	}

	/**
	 * The current working directory, tracked locally. Defaults to the home directory.
	 * 
	 * @return
	 */
	public final String getWorkingDirectory() throws SshException {
		// Falls back to the home directory on first use and keeps that value afterwards.
		if (workingDirectory == null)
			workingDirectory = getHomeDirectory();

		return workingDirectory;
	}

	public int getExitStatus() {
		// Returns -1 while the channel is still open.
		synchronized (session) {
			if (!isClosed())
				return -1;

			return library.ssh_channel_get_exit_status(sftpSession.channel);
		}
	}

	public String getHomeDirectory() throws SshException {
		// Cached after the first successful lookup, so the server is asked once per instance.
		synchronized (session) {
			if (homeDirectory == null) {
				Pointer newpath = library.sftp_canonicalize_path(sftpSession, "");
				if (newpath == null)
					throwSftpError(library.sftp_get_error(sftpSession));
				else
					homeDirectory = newpath.getString(0);
			}

			return homeDirectory;
		}
	}

	/**
	 * Runs "id -u" (type 0) or "id -g" (type 1) on the remote host through a separate command
	 * channel and blocks until it exits. Any other type throws.
	 */
	public final int lookupId(String groupOrUserName, int type) throws SshException {
		String flag;

		switch (type) {
			case 0:
				flag = "u";
				break;

			case 1:
				flag = "g";
				break;

			default:
				throw new SshException(SshException.OPERATION_FAILED, "Not sure if looking up ID for user or group");
		}

		// Quote the name for the remote shell
		String quotedName = "'" + String.valueOf(groupOrUserName).replace("'", "'\\''") + "'";
		// For example, the name o'k becomes 'o'\''k', so the whole name stays one shell word.
		String command = String.format("id -%s %s", flag, quotedName);

		// The callbacks run on another thread. -1 means "no exit yet", and compareAndSet keeps the
		// first exit code reported.
		final AtomicBoolean finished = new AtomicBoolean(false);
		final ArrayList<String> stdout = new ArrayList<>();
		final AtomicInteger exitStatus = new AtomicInteger(-1);

		new CommandExecutor(library, session, command, new CommandExecutor.CommandListener() {
			@Override
			public void onOutputLine(String line) {
				super.onOutputLine(line);
				stdout.add(line);
			}

			@Override
			public void onExit(int exitCode) {
				super.onExit(exitCode);
				exitStatus.compareAndSet(-1, exitCode);
				finished.compareAndSet(false, true);
			}
		});

		// Wait until the command has exited
		while(!finished.get()) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new SshException(SshException.OPERATION_FAILED, String.format("Failed to execute %s to get id for entity", command));
			}
		}

		// A nonzero exit, for example for an unknown name, is reported as a failure.
		if (exitStatus.get() != 0)
			throw new SshException(SshException.OPERATION_FAILED, String.format("Executing %s to get id for entity returned an error", command));

		// Exactly one output line is expected. Empty output is rejected as well.
		if (stdout.size() != 1)
			throw new SshException(SshException.OPERATION_FAILED, "Could not parse stdout as uid or gid (multiple lines)");

		try {
			// For example, the output "1000" yields 1000.
			return Integer.parseInt(stdout.get(0));
		} catch (NumberFormatException e) {
			throw new SshException(SshException.OPERATION_FAILED, String.format("Could not parse %s as uid/gid int", stdout.get(0)));
		}
	}

	/**
	 * Only the last path component may be a pattern. The directory part is taken literally after
	 * unquoting. No matches give an empty result.
	 */
	public final Vector<String> expandGlob(String path) throws SshException {
		Vector<String> paths = new Vector<>();

		int l = path.lastIndexOf('/');

		String fullDirectory;
		String glob;
		// With no slash, the path is returned unquoted and still relative, without expansion.
		if (l < 0) {
			// Just a simple relative file
			paths.addElement(NativeTypes.unquote(path));
			return paths;
		} else {
			// When the slash is at index 0, "/" is kept as the directory. For example, "/etc"
			// gives directory "/" and glob "etc", and "/a/b*" gives "/a" and "b*".
			fullDirectory = path.substring(0, l == 0 ? 1 : l);
			glob = path.substring(l + 1);
		}

		fullDirectory = NativeTypes.unquote(fullDirectory);

		byte[][] globBytes = new byte[1][];
		// A non-pattern name is joined without listing the directory, so the file need not exist.
		if (!NativeTypes.isPattern(glob, globBytes)) {
			paths.addElement(fullDirectory.equals("/") ? (fullDirectory + NativeTypes.unquote(glob)) : (fullDirectory + "/" + NativeTypes.unquote(glob)));
			return paths;
		}

		byte[] patternBytes = globBytes[0];

		Vector<AttributesEntry> items = listDirectory(fullDirectory);

		if (!fullDirectory.endsWith("/"))
			fullDirectory = fullDirectory + "/";

		for (AttributesEntry en : items) {
			if (NativeTypes.glob(patternBytes, NativeTypes.toBytes(en.name))) {
				paths.addElement(fullDirectory + en.name);	
			}
		}

		return paths;
	}

	public boolean isClosed() {
		synchronized (session) {
			return library.channel_is_closed(sftpSession.channel) != 0;
		}
	}

	/**
	 * Exactly one match is required. Zero or several matches throw, and the message lists the
	 * candidates.
	 */
	public final String resolveUniquePath(String path) throws SshException {
		Vector<String> paths = expandGlob(path);
		if (paths.size() != 1)
			throw new SshException(SshException.SFTP_FAILURE, path + " is not unique: " + paths.toString());

		return paths.elementAt(0);
	}

	public Vector<AttributesEntry> listDirectory(String path) throws SshException {
		path = resolvePath(path);
		Vector<AttributesEntry> entries = new Vector<>();

		synchronized (session) {
			sftp_dir_struct dir = library.sftp_opendir(sftpSession, path);

			if (dir == null) {
				throwSftpError(library.sftp_get_error(sftpSession));
			}

			sftp_attributes_struct attributes;

			// Each native attributes struct is copied into an AttributesEntry and then freed.
			while ((attributes = library.sftp_readdir(sftpSession, dir)) != null) {
				attributes.autoRead();
				AttributesEntry entry = new AttributesEntry(attributes);
				entries.add(entry);
				library.sftp_attributes_free(attributes);
			}

			// readdir returns null both at the end and on error. dir_eof tells them apart, and the
			// handle is closed before throwing.
			if (library.sftp_dir_eof(dir) == 0) {
				library.sftp_closedir(dir);
				throwSftpError(library.sftp_get_error(sftpSession));
			}

			int rc = library.sftp_closedir(dir);
			if (rc != 0)
				throwSftpError(library.sftp_get_error(sftpSession));

			return entries;
		}
	}

	public void move(String oldPath, String newPath) throws SshException {
		oldPath = resolvePath(oldPath);
		newPath = resolvePath(newPath);

		// A trailing slash on the target means "into this directory", so the source's file name is
		// kept. For example, /a/b.txt moved to /tmp/ becomes /tmp/b.txt.
		if (newPath.endsWith("/")) {
			// This means that we need to join the two.
			int lastSlash = oldPath.lastIndexOf("/");
			if (lastSlash == -1) {
				newPath = newPath + oldPath;
			} else {
				newPath = newPath + oldPath.substring(lastSlash + 1);
			}
		}

		Log.d("SSHSftp", String.format("Moving %s to %s", oldPath, newPath));

		synchronized (session) {
			int rc = library.sftp_rename(sftpSession, oldPath, newPath);
			if (rc != 0) {
				throwSftpError(library.sftp_get_error(sftpSession));
			}
		}
	}

	public String pwd() throws SshException {
		return getWorkingDirectory();
	}

	public String readLink(String remoteFile) throws SshException {
		remoteFile = resolvePath(remoteFile);

		synchronized (session) {
			Pointer realLink = library.sftp_readlink(sftpSession, remoteFile);
			if (realLink == null)
				throw new SshException(SshException.OPERATION_FAILED, String.format("Could not read symlink of %s", remoteFile));

			return realLink.getString(0);
		}
	}

	/**
	 * An absolute path is returned unchanged, "~" is relative to home, and anything else is
	 * relative to the working directory. "." and ".." are left in place. An empty path throws
	 * SFTP_NO_SUCH_FILE.
	 */
	public final String resolvePath(String path) throws SshException {
		if (path.isEmpty())
			throw new SshException(SshException.SFTP_NO_SUCH_FILE, "empty path");

		if (path.charAt(0) == '/')
			return path;

		if (path.charAt(0) == '~') {
			// For example, with home "/home/u", "~/x" gives "/home/u/x" and "~" alone gives
			// "/home/u/".
			String base = getHomeDirectory();
			if (base.endsWith("/"))
				return base + path.substring(1);
			else
				return base + "/" + path.substring(1);
		}

		String base = getWorkingDirectory();
		if (base.endsWith("/"))
			return base + path;
		else
			return base + "/" + path;
	}

	public void deleteFile(String path) throws SshException {
		path = resolvePath(path);

		synchronized (session) {
			int rc = library.sftp_unlink(sftpSession, path);
			if (rc != 0) {
				throwSftpError(library.sftp_get_error(sftpSession));
			}
		}
	}

	public void removeDirectory(String path) throws SshException {
		path = resolvePath(path);

		synchronized (session) {
			int rc = library.sftp_rmdir(sftpSession, path);
			if (rc != 0) {
				throwSftpError(library.sftp_get_error(sftpSession));
			}
		}
	}

	public AttributesEntry getFileInfo(String path) throws SshException {
		path = resolvePath(path);
		// Canonicalized first so that stat sees the server's resolved absolute path.
		synchronized (session) {
			Pointer actualPath = library.sftp_canonicalize_path(sftpSession, path);
			if (actualPath == null)
				throwSftpError(library.sftp_get_error(sftpSession));
			else
				path = actualPath.getString(0);

			sftp_attributes_struct attr = library.sftp_stat(sftpSession, path);
			if (attr == null) {
				throwSftpError(library.sftp_get_error(sftpSession));
				return null;
			} else {
				attr.autoRead();
				AttributesEntry entry = new AttributesEntry(attr);
				library.sftp_attributes_free(attr);
				return entry;
			}
		}
	}

	public interface SftpProgressMonitor {
	}
}
