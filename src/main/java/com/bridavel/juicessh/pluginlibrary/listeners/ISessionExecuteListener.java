/*
 * Streams remote command execution events, output chunks, exit and errors, between processes over
 * Binder. Each Proxy method writes the interface token and its arguments into a Parcel and
 * transacts with a fixed code: 1 for onExit with an int, 2 for onError with a String, and 3 for
 * onOutput with an int followed by a String. The Stub's onTransact reads those values in the same
 * order and calls the subclass's method. Proxy.sDefaultImpl is a shared static fallback used when
 * a transaction is not handled.
 */
package com.bridavel.juicessh.pluginlibrary.listeners;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISessionExecuteListener extends IInterface {
    void onError(String error) throws RemoteException;

    void onOutput(int id, String output) throws RemoteException;

    void onExit(int id) throws RemoteException;

    public static abstract class Stub extends Binder implements ISessionExecuteListener {
        /**
         * Token checked by enforceInterface on each incoming code; the Proxy writes the same text
         * as a literal.
         */
        private static final String DESCRIPTOR = "com.bridavel.juicessh.pluginlibrary.listeners.ISessionExecuteListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A local implementation registered on the binder is returned as is; otherwise the binder
         * is wrapped in a new Proxy, and null yields null.
         */
        public static ISessionExecuteListener asInterface(IBinder binder) {
            IInterface iin;
            if(binder == null) {
                return null;
            }
            if((iin = binder.queryLocalInterface(
                    "com.bridavel.juicessh.pluginlibrary.listeners.ISessionExecuteListener")) ==
                    null || !(iin instanceof ISessionExecuteListener)) {
                return new Proxy(binder);
            }
            return (ISessionExecuteListener)iin;
        }

        public static class Proxy implements ISessionExecuteListener {
            /**
             * One static fallback for all Proxy instances, consulted only when transact returns
             * false.
             */
            public static ISessionExecuteListener sDefaultImpl;
            public IBinder remote;

            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onError(String error) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(
                            "com.bridavel.juicessh.pluginlibrary.listeners.ISessionExecuteListener");
                    data.writeString(error);
                    if(!remote.transact(2, data, reply, 0) &&
                            Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onError(error);
                        return;
                    }
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onOutput(int id, String output) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(
                            "com.bridavel.juicessh.pluginlibrary.listeners.ISessionExecuteListener");
                    // The int is written before the String, and case 3 in onTransact reads them in
                    // that order; swapping either side would misread the Parcel.
                    data.writeInt(id);
                    data.writeString(output);
                    if(!remote.transact(3, data, reply, 0) &&
                            Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onOutput(id, output);
                        return;
                    }
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onExit(int exitCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(
                            "com.bridavel.juicessh.pluginlibrary.listeners.ISessionExecuteListener");
                    data.writeInt(exitCode);
                    // Exit uses code 1, not the declaration order, matching the first case in
                    // onTransact.
                    if(!remote.transact(1, data, reply, 0) &&
                            Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onExit(exitCode);
                        return;
                    }
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // No explicit descriptor case here; INTERFACE_TRANSACTION and any other code reach
            // Binder's own onTransact through the default branch.
            switch(code) {
                case 1: {
                    data.enforceInterface(DESCRIPTOR);
                    onExit(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    onError(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads id then output, mirroring the write order in Proxy.onOutput.
                    int id = data.readInt();
                    String output = data.readString();
                    onOutput(id, output);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static ISessionExecuteListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
