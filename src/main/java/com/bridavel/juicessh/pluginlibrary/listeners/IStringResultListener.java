/*
 * Delivers string-valued callbacks over Binder: an intermediate value, a final result, or an
 * error. Each Proxy method writes the interface token and one String into a Parcel and transacts
 * with a fixed code: 1 for onValue, 2 for onError, 3 for onResult. The Stub's onTransact checks
 * the token, reads the String and calls the matching method on the concrete subclass. Since
 * onValue and onResult carry identical payloads, only the code tells them apart.
 * Proxy.sDefaultImpl is a shared static fallback for unhandled transactions.
 */
package com.bridavel.juicessh.pluginlibrary.listeners;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IStringResultListener extends IInterface {
    void onValue(String result) throws RemoteException;

    void onResult(String result) throws RemoteException;

    void onError(String error) throws RemoteException;

    public static abstract class Stub extends Binder implements IStringResultListener {
        /**
         * Must match the literal each Proxy method writes, or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "com.bridavel.juicessh.pluginlibrary.listeners.IStringResultListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for null, the registered same-process object when present, otherwise a new
         * Proxy wrapping the binder.
         */
        public static IStringResultListener asInterface(IBinder binder) {
            IInterface iin;
            if(binder == null) {
                return null;
            }
            if((iin = binder.queryLocalInterface(
                    "com.bridavel.juicessh.pluginlibrary.listeners.IStringResultListener")) ==
                    null ||
                    !(iin instanceof IStringResultListener)) {
                return new Proxy(binder);
            }
            return (IStringResultListener)iin;
        }

        public static class Proxy implements IStringResultListener {
            /**
             * One static fallback shared by all Proxy instances; consulted only when transact
             * returns false.
             */
            public static IStringResultListener sDefaultImpl;
            public IBinder remote;

            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onValue(String result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(
                            "com.bridavel.juicessh.pluginlibrary.listeners.IStringResultListener");
                    data.writeString(result);
                    // Code 1 routes to onValue on the receiver; onResult sends the same payload
                    // under code 3.
                    if(!remote.transact(1, data, reply, 0) &&
                            Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onValue(result);
                        return;
                    }
                    // Rethrows an exception recorded by the receiver; after a normal return it
                    // consumes the no-exception marker.
                    reply.readException();
                }
                finally {
                    // Both parcels are recycled in finally, so they return to the pool on the
                    // early return and on exceptions too.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onResult(String result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(
                            "com.bridavel.juicessh.pluginlibrary.listeners.IStringResultListener");
                    data.writeString(result);
                    if(!remote.transact(3, data, reply, 0) &&
                            Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onResult(result);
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
                            "com.bridavel.juicessh.pluginlibrary.listeners.IStringResultListener");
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
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Codes not listed reach Binder's default handling, which returns false for them.
            switch(code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case 1:
                    // enforceInterface throws when the token differs, so the String is read only
                    // from a Parcel addressed to this interface.
                    data.enforceInterface(DESCRIPTOR);
                    onValue(data.readString());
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

        public static IStringResultListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
