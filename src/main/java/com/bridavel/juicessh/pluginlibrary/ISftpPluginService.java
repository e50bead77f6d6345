/*
 * Declares the SFTP operations a plugin can request on a connection, with a Stub that turns
 * incoming Binder transactions into calls on a subclass implementing them. Almost every method
 * takes a connection id and an action string and reports its outcome through a listener binder, so
 * onTransact replies with only a success header. The one exception is getHomeDirectory, which
 * returns its string in the reply. Transaction codes run from 1 to 15 and appear out of numeric
 * order in the switch. The caller's side fixes each code, so the numbers, not the case order, must
 * stay stable.
 */
package com.bridavel.juicessh.pluginlibrary;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.bridavel.juicessh.pluginlibrary.listeners.IAttributesEntryListener;
import com.bridavel.juicessh.pluginlibrary.listeners.ICommandSuccessListener;
import com.bridavel.juicessh.pluginlibrary.listeners.IStatResultListener;
import com.bridavel.juicessh.pluginlibrary.listeners.IStringResultListener;

/**
 * Binder interface for SFTP operations on a connection.
 */
public interface ISftpPluginService extends IInterface {

	public void makeDirectory(int connectionId, String action, String directoryName, ICommandSuccessListener commandSuccessListener) throws RemoteException;

	public void createLink(int connectionId, String action, String linkName, ICommandSuccessListener commandSuccessListener) throws RemoteException;

	public void transferFiles(int connectionId, String action, String[] sourceNames, String[] destinationNames, String[] markers, ICommandSuccessListener commandSuccessListener) throws RemoteException;

	public void getFileAttributes(int connectionId, String action, String fileName, IAttributesEntryListener attributesEntryListener) throws RemoteException;

	public void setPermissions(int connectionId, String action, int permissions, String fileName, ICommandSuccessListener commandSuccessListener) throws RemoteException;

	public void statFile(int connectionId, String action, String fileName, IStatResultListener statResultListener) throws RemoteException;

	public String getHomeDirectory(int connectionId) throws RemoteException;

	public void setOwnership(int connectionId, String action, int userId, String fileName, ICommandSuccessListener commandSuccessListener) throws RemoteException;

	public void removeFile(int connectionId, String action, String fileName, ICommandSuccessListener commandSuccessListener) throws RemoteException;

	public void setTimes(int connectionId, String action, int timeValue, String fileName, ICommandSuccessListener commandSuccessListener) throws RemoteException;

	public void moveFile(int connectionId, String action, String sourcePath, String destinationPath, ICommandSuccessListener commandSuccessListener) throws RemoteException;

	public void copyFile(int connectionId, String action, String sourcePath, String destinationPath, ICommandSuccessListener commandSuccessListener) throws RemoteException;

	public void readLink(int connectionId, String action, IStringResultListener stringResultListener) throws RemoteException;

	public void createFile(int connectionId, String action, String destinationPath, String srcpath, ICommandSuccessListener commandSuccessListener) throws RemoteException;

	public void getRealPath(int connectionId, String action, String path, IStringResultListener listener) throws RemoteException;

	public static abstract class Stub extends Binder implements ISftpPluginService {
		public Stub() {
			// Attaches the descriptor that each case below checks with enforceInterface.
			this.attachInterface(this, "com.bridavel.juicessh.pluginlibrary.ISftpPluginService");
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				// Answers a descriptor query without checking a token, since this is how a caller
				// learns which interface the binder implements.
				case INTERFACE_TRANSACTION: {
					reply.writeString("com.bridavel.juicessh.pluginlibrary.ISftpPluginService");
					return true;
				}
				case 1: {
					data.enforceInterface("com.bridavel.juicessh.pluginlibrary.ISftpPluginService");
					// Reads in this order: connection id, action, directory name, then the success
					// listener. Later cases follow the same pattern, with their own fields between
					// the action and the listener.
					this.makeDirectory(data.readInt(), data.readString(), data.readString(), com.bridavel.juicessh.pluginlibrary.listeners.ICommandSuccessListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				// Code 12 sits between 1 and 8 in the switch. Java matches cases by value, so the
				// listing order has no effect on dispatch.
				case 12: {
					data.enforceInterface("com.bridavel.juicessh.pluginlibrary.ISftpPluginService");
					this.createLink(data.readInt(), data.readString(), data.readString(), com.bridavel.juicessh.pluginlibrary.listeners.ICommandSuccessListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				case 8: {
					data.enforceInterface("com.bridavel.juicessh.pluginlibrary.ISftpPluginService");
					// The three arrays are read back-to-back with createStringArray, in the order
					// sources, destinations, markers. Their lengths are not compared here, so any
					// pairing of entries by index is up to the implementation.
					this.transferFiles(data.readInt(), data.readString(), data.createStringArray(), data.createStringArray(), data.createStringArray(), com.bridavel.juicessh.pluginlibrary.listeners.ICommandSuccessListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				case 9: {
					data.enforceInterface("com.bridavel.juicessh.pluginlibrary.ISftpPluginService");
					this.getFileAttributes(data.readInt(), data.readString(), data.readString(), com.bridavel.juicessh.pluginlibrary.listeners.IAttributesEntryListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				case 2: {
					data.enforceInterface("com.bridavel.juicessh.pluginlibrary.ISftpPluginService");
					// The integer between action and file name is the permissions value.
					// setOwnership and setTimes use the same int-then-string layout, carrying a
					// user id and a time value instead.
					this.setPermissions(data.readInt(), data.readString(), data.readInt(), data.readString(), com.bridavel.juicessh.pluginlibrary.listeners.ICommandSuccessListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				case 14: {
					data.enforceInterface("com.bridavel.juicessh.pluginlibrary.ISftpPluginService");
					this.statFile(data.readInt(), data.readString(), data.readString(), com.bridavel.juicessh.pluginlibrary.listeners.IStatResultListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				case 15: {
					data.enforceInterface("com.bridavel.juicessh.pluginlibrary.ISftpPluginService");
					// This is the only call that returns data directly. The result is computed
					// before the reply header is written, so an exception from getHomeDirectory
					// leaves the reply without the success header.
					String _result = this.getHomeDirectory(data.readInt());
					reply.writeNoException();
					// The string follows the success header. The caller must read the header first
					// and then the string, or it will misread the reply.
					reply.writeString(_result);
					return true;
				}
				case 3: {
					data.enforceInterface("com.bridavel.juicessh.pluginlibrary.ISftpPluginService");
					this.setOwnership(data.readInt(), data.readString(), data.readInt(), data.readString(), com.bridavel.juicessh.pluginlibrary.listeners.ICommandSuccessListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				case 13: {
					data.enforceInterface("com.bridavel.juicessh.pluginlibrary.ISftpPluginService");
					this.removeFile(data.readInt(), data.readString(), data.readString(), com.bridavel.juicessh.pluginlibrary.listeners.ICommandSuccessListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				case 5: {
					data.enforceInterface("com.bridavel.juicessh.pluginlibrary.ISftpPluginService");
					this.setTimes(data.readInt(), data.readString(), data.readInt(), data.readString(), com.bridavel.juicessh.pluginlibrary.listeners.ICommandSuccessListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				case 4: {
					data.enforceInterface("com.bridavel.juicessh.pluginlibrary.ISftpPluginService");
					// Move and copy read the source path and then the destination path. Both are
					// strings, so a swapped order on the sending side cannot be detected here.
					this.moveFile(data.readInt(), data.readString(), data.readString(), data.readString(), com.bridavel.juicessh.pluginlibrary.listeners.ICommandSuccessListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				case 6: {
					data.enforceInterface("com.bridavel.juicessh.pluginlibrary.ISftpPluginService");
					this.copyFile(data.readInt(), data.readString(), data.readString(), data.readString(), com.bridavel.juicessh.pluginlibrary.listeners.ICommandSuccessListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				case 10: {
					data.enforceInterface("com.bridavel.juicessh.pluginlibrary.ISftpPluginService");
					// readLink reads only the connection id and the action before the listener
					// binder, unlike getRealPath, which also reads a path.
					this.readLink(data.readInt(), data.readString(), com.bridavel.juicessh.pluginlibrary.listeners.IStringResultListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				case 7: {
					data.enforceInterface("com.bridavel.juicessh.pluginlibrary.ISftpPluginService");
					// createFile reads the destination path before the source path, the reverse of
					// moveFile and copyFile.
					this.createFile(data.readInt(), data.readString(), data.readString(), data.readString(), com.bridavel.juicessh.pluginlibrary.listeners.ICommandSuccessListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				case 11: {
					data.enforceInterface("com.bridavel.juicessh.pluginlibrary.ISftpPluginService");
					this.getRealPath(data.readInt(), data.readString(), data.readString(), com.bridavel.juicessh.pluginlibrary.listeners.IStringResultListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
			}
			// Codes outside 1 to 15 go to Binder, which handles its own system codes and returns
			// false for the rest.
			return super.onTransact(code, data, reply, flags);
		}
	}
}
