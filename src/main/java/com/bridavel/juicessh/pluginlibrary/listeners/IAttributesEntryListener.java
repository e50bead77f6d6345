/*
 * Carries attribute-entry callbacks across a Binder boundary. A caller uses a Proxy method, which
 * writes the interface token and the arguments into a Parcel and transacts with a numeric code.
 * The receiving Stub's onTransact checks the token, reads the arguments back in the same order and
 * calls its own implementation. Code 1 maps to onEntries, 2 to onError and 3 to onResult, so both
 * sides must agree on these numbers. The static Proxy.sDefaultImpl is shared by all Proxy
 * instances and is consulted only when a transaction goes unhandled.
 */
package com.bridavel.juicessh.pluginlibrary.listeners;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.bridavel.juicessh.pluginlibrary.parcelables.ParcelableAttributesEntry;

public interface IAttributesEntryListener extends IInterface {
    void onEntries(ParcelableAttributesEntry[] entries) throws RemoteException;

    void onResult(String path) throws RemoteException;

    void onError(String error) throws RemoteException;

    public static abstract class Stub extends Binder implements IAttributesEntryListener {

        /**
         * Token checked on every incoming call; the Proxy methods repeat this text as a literal,
         * so changing one copy without the others makes every call fail the check.
         */
        private static final String DESCRIPTOR = "com.bridavel.juicessh.pluginlibrary.listeners.IAttributesEntryListener";

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface returns it, letting
            // asInterface give same-process callers the real object instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder reports a matching
         * local interface, and otherwise a new Proxy, so each remote lookup yields a fresh
         * wrapper.
         */
        public static IAttributesEntryListener asInterface(IBinder binder) {
            IInterface iin;
            if(binder == null) {
                return null;
            }
            if((iin = binder.queryLocalInterface(
                    "com.bridavel.juicessh.pluginlibrary.listeners.IAttributesEntryListener")) == null ||
                    !(iin instanceof IAttributesEntryListener)) {
                return new Proxy(binder);
            }
            return (IAttributesEntryListener)iin;
        }

        public static class Proxy implements IAttributesEntryListener {
            /**
             * Shared fallback for every Proxy of this interface; while it is null an unhandled
             * transaction simply proceeds to readException.
             */
            public static IAttributesEntryListener sDefaultImpl;
            public IBinder remote;

            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onEntries(ParcelableAttributesEntry[] entries) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(
                            "com.bridavel.juicessh.pluginlibrary.listeners.IAttributesEntryListener");
                    // A null array is written as length -1 and createTypedArray on the receiving
                    // side turns that back into null.
                    data.writeTypedArray(entries, 0);
                    // transact returns false when the receiver did not handle the code; only then,
                    // and only with a fallback set, the call runs on sDefaultImpl and the reply is
                    // skipped.
                    if(!remote.transact(1, data, reply, 0) &&
                            Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onEntries(entries);
                        return;
                    }
                    // Rethrows an exception the receiver recorded in the reply; on success it
                    // consumes the marker written by writeNoException.
                    reply.readException();
                }
                finally {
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
                            "com.bridavel.juicessh.pluginlibrary.listeners.IAttributesEntryListener");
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
                            "com.bridavel.juicessh.pluginlibrary.listeners.IAttributesEntryListener");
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
            switch(code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case 1:
                    // Throws SecurityException when the token differs from DESCRIPTOR, so a Parcel
                    // meant for another interface is rejected before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    onEntries(data.createTypedArray(ParcelableAttributesEntry.CREATOR));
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

        public static IAttributesEntryListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
