/*
 * Defines the remote interface a connection plugin exposes over Android Binder, plus a Stub base
 * class that receives incoming transactions. A caller in another process sends a Parcel with a
 * transaction code. Stub.onTransact checks the interface token, reads the arguments in a fixed
 * order, calls the matching abstract method on the subclass and writes a success header into the
 * reply. Listener arguments arrive as binders and are wrapped by the listener's Stub.asInterface
 * so the implementation can call back across processes.
 */
package com.bridavel.juicessh.pluginlibrary;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.bridavel.juicessh.pluginlibrary.listeners.IPingListener;
import com.bridavel.juicessh.pluginlibrary.listeners.ISessionFinishedListener;

/**
 * Binder interface for a connection plugin: ping listener, commands and session start/stop.
 */
public interface IConnectionPluginService extends IInterface
{
    public void setPingListener(IPingListener pingListener) throws RemoteException;

    public void sendCommand(String command) throws RemoteException;

    public void startSession(int connectionId, String sessionUUID, ISessionFinishedListener onFinishListener) throws RemoteException;

    public void stopSession(int connectionId, String sessionUUID) throws RemoteException;

    public static abstract class Stub extends Binder implements IConnectionPluginService
    {
        public Stub()
        {
            // Registers this object under the descriptor string. That same string must match the
            // token the caller writes, which each case checks with enforceInterface.
            attachInterface(this, "com.bridavel.juicessh.pluginlibrary.IConnectionPluginService");
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch ( code )
            {
                // This number is the value of IBinder.INTERFACE_TRANSACTION, the code used to ask
                // a binder for its descriptor. It is answered without an interface check.
                case 1598968902:
                {
                    reply.writeString("com.bridavel.juicessh.pluginlibrary.IConnectionPluginService");
                    return true;
                }
                case 1:
                {
                    // Rejects with a SecurityException any parcel whose leading token is not this
                    // descriptor, before any argument is read.
                    data.enforceInterface("com.bridavel.juicessh.pluginlibrary.IConnectionPluginService");
                    this.setPingListener(IPingListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 2:
                {
                    data.enforceInterface("com.bridavel.juicessh.pluginlibrary.IConnectionPluginService");
                    this.sendCommand(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 3:
                {
                    data.enforceInterface("com.bridavel.juicessh.pluginlibrary.IConnectionPluginService");
                    // Code 3 is stop and code 4 is start. The codes, not the order of the
                    // interface methods, are the contract with callers, so renumbering breaks
                    // existing clients.
                    this.stopSession(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 4:
                {
                    data.enforceInterface("com.bridavel.juicessh.pluginlibrary.IConnectionPluginService");
                    this.startSession(data.readInt(), data.readString(), ISessionFinishedListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                default:
                {
                    // Unknown codes go to Binder, which handles its own system codes and returns
                    // false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }
}
