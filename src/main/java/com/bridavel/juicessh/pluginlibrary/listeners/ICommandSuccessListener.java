/*
 * Relays command outcome callbacks between processes over Binder. The Proxy turns each call into a
 * Parcel holding the interface token plus any String argument and sends it with a fixed code; the
 * Stub's onTransact verifies the token, reads the argument and invokes the matching method on the
 * concrete subclass. Code 1 is onSuccess, 2 is onError and 3 is onResult, and these numbers must
 * match on both ends. Proxy.sDefaultImpl is one static fallback shared by every Proxy of this
 * interface.
 */
package com.bridavel.juicessh.pluginlibrary.listeners;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICommandSuccessListener extends IInterface {
    void onSuccess() throws RemoteException;

    void onResult(String response) throws RemoteException;

    void onError(String error) throws RemoteException;

    public static abstract class Stub extends Binder implements ICommandSuccessListener {
        /**
         * Interface token; the Proxy writes the same text as a literal, and enforceInterface
         * rejects calls whose token differs.
         */
        private static final String DESCRIPTOR = "com.bridavel.juicessh.pluginlibrary.listeners.ICommandSuccessListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null binder gives null; a binder whose local interface implements this type is returned
         * directly; anything else is wrapped in a new Proxy.
         */
        public static ICommandSuccessListener asInterface(IBinder binder) {
            IInterface iin;
            if(binder == null) {
                return null;
            }
            if((iin = binder.queryLocalInterface(
                    "com.bridavel.juicessh.pluginlibrary.listeners.ICommandSuccessListener")) == null ||
                    !(iin instanceof ICommandSuccessListener)) {
                return new Proxy(binder);
            }
            return (ICommandSuccessListener)iin;
        }

        public static class Proxy implements ICommandSuccessListener {
            /**
             * Static, so one assignment affects all Proxy instances; it is read only when transact
             * reports the code as unhandled.
             */
            public static ICommandSuccessListener sDefaultImpl;
            public IBinder remote;

            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onSuccess() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(
                            "com.bridavel.juicessh.pluginlibrary.listeners.ICommandSuccessListener");
                    // onSuccess sends only the token, so the receiving case 1 reads no arguments
                    // after enforceInterface.
                    if(!remote.transact(1, data, reply, 0) &&
                            Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSuccess();
                        return;
                    }
                    // Surfaces an exception recorded by the receiver; after a normal return it
                    // only consumes the no-exception marker.
                    reply.readException();
                }
                finally {
                    // Recycling in finally returns both parcels to the pool even on the early
                    // fallback return or a thrown exception.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onResult(String path) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(
                            "com.bridavel.juicessh.pluginlibrary.listeners.ICommandSuccessListener");
                    data.writeString(path);
                    if(!remote.transact(3, data, reply, 0) &&
                            Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onResult(path);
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
            public void onError(String error) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(
                            "com.bridavel.juicessh.pluginlibrary.listeners.ICommandSuccessListener");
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
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Codes other than the ones listed go to Binder's default handling, which returns
            // false for them and so lets a Proxy fall back to sDefaultImpl.
            switch(code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    onSuccess();
                    // Written only after the callback returns normally, so the caller's
                    // readException sees success only for a completed call.
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    onError(data.readString());
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    onResult(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static ICommandSuccessListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
