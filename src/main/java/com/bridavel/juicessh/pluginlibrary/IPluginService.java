/*
 * Declares the broader plugin interface over Binder, with a Stub that dispatches incoming
 * transactions. To the ping, command and start/stop calls it adds pause, action execution and
 * writing input into a session. Each case in Stub.onTransact enforces the descriptor token, reads
 * arguments in the exact order the caller wrote them, calls the subclass method and writes a
 * success header. Codes 1 to 4 carry the same signatures and numbers as the connection plugin
 * interface, and codes 5 to 7 are added. Results flow back only through listener binders, since no
 * call writes a value into the reply.
 */
package com.bridavel.juicessh.pluginlibrary;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.bridavel.juicessh.pluginlibrary.listeners.IPingListener;
import com.bridavel.juicessh.pluginlibrary.listeners.ISessionExecuteListener;
import com.bridavel.juicessh.pluginlibrary.listeners.ISessionFinishedListener;

/**
 * Binder interface for a plugin: session control, command execution and session input.
 */
public interface IPluginService extends IInterface {
	public void setPingListener(IPingListener pingListener) throws RemoteException;

	public void sendCommand(String command) throws RemoteException;

	public void startSession(int connectionId, String sessionUUID, ISessionFinishedListener onFinishListener) throws RemoteException;

	public void stopSession(int connectionId, String sessionUUID) throws RemoteException;

	public void pauseSession(int connectionId, String sessionUUID) throws RemoteException;

	public void executeCommand(int connectionId, String actionId, String actionArgument, ISessionExecuteListener onExecuteListener) throws RemoteException;

	public void writeToSession(int connectionId, String sessionUUID, String inputData) throws RemoteException;

	public static abstract class Stub extends Binder implements IPluginService {
		public Stub() {
			// Binds the descriptor to this object. Remote callers must use the same string as
			// their interface token, or enforceInterface rejects them.
			this.attachInterface(this, "com.bridavel.juicessh.pluginlibrary.IPluginService");
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		    switch (code) {
			    case INTERFACE_TRANSACTION: {
					reply.writeString("com.bridavel.juicessh.pluginlibrary.IPluginService");
					return true;
				}
			    case 1: {
					data.enforceInterface("com.bridavel.juicessh.pluginlibrary.IPluginService");
					this.setPingListener(IPingListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
			    case 2: {
					data.enforceInterface("com.bridavel.juicessh.pluginlibrary.IPluginService");
					this.sendCommand(data.readString());
					reply.writeNoException();
					return true;
				}
			    case 3: {
					data.enforceInterface("com.bridavel.juicessh.pluginlibrary.IPluginService");
					this.stopSession(data.readInt(), data.readString());
					reply.writeNoException();
					return true;
				}
			    case 4: {
					data.enforceInterface("com.bridavel.juicessh.pluginlibrary.IPluginService");
					// Arguments are read in declaration order: connection id, session UUID, then
					// the finish listener binder. A caller writing them in any other order would
					// have its values misread.
					this.startSession(data.readInt(), data.readString(), com.bridavel.juicessh.pluginlibrary.listeners.ISessionFinishedListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
			    case 5: {
					data.enforceInterface("com.bridavel.juicessh.pluginlibrary.IPluginService");
					this.pauseSession(data.readInt(), data.readString());
					reply.writeNoException();
					return true;
				}
			    case 6: {
					data.enforceInterface("com.bridavel.juicessh.pluginlibrary.IPluginService");
					// The action id and its argument are two consecutive strings, so their order
					// in the parcel must match the signature exactly.
					this.executeCommand(data.readInt(), data.readString(), data.readString(), com.bridavel.juicessh.pluginlibrary.listeners.ISessionExecuteListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
			    case 7: {
					data.enforceInterface("com.bridavel.juicessh.pluginlibrary.IPluginService");
					// Session UUID and input data are both plain strings, so a swapped order on
					// the sending side is not detected here.
					this.writeToSession(data.readInt(), data.readString(), data.readString());
					reply.writeNoException();
					return true;
				}
		    }
			// Codes not matched above, including any above 7, fall through to Binder's own
			// handling.
			return super.onTransact(code, data, reply, flags);
		}
	}
}
