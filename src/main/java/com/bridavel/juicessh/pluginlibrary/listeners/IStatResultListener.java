/*
 * Carries file-stat style callbacks across Binder: one attributes entry, a result path, or an
 * error. Each Proxy method writes the interface token and its argument into a Parcel and transacts
 * with a fixed code: 1 for onStat, 2 for onError, 3 for onResult. The Stub's onTransact checks the
 * token, rebuilds the argument and calls the subclass's method. A nullable entry travels as an int
 * presence flag followed by its fields. Proxy.sDefaultImpl is a static fallback shared by all
 * proxies and used only for unhandled transactions.
 */
package com.bridavel.juicessh.pluginlibrary.listeners;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.bridavel.juicessh.pluginlibrary.parcelables.ParcelableAttributesEntry;

public interface IStatResultListener extends IInterface {
    void onStat(ParcelableAttributesEntry stat) throws RemoteException;

    void onResult(String path) throws RemoteException;

    void onError(String error) throws RemoteException;

    public static abstract class Stub extends Binder implements IStatResultListener {
        /**
         * Token enforced on every incoming call; the Proxy methods write identical literals that
         * must stay in step with it.
         */
        private static final String DESCRIPTOR = "com.bridavel.juicessh.pluginlibrary.listeners.IStatResultListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null binder gives null, a same-process implementation is returned directly, and anything
         * else gets a new Proxy.
         */
        public static IStatResultListener asInterface(IBinder binder) {
            IInterface iin;
            if(binder == null) {
                return null;
            }
            if((iin = binder.queryLocalInterface(
                    "com.bridavel.juicessh.pluginlibrary.listeners.IStatResultListener")) == null ||
                    !(iin instanceof IStatResultListener)) {
                return new Proxy(binder);
            }
            return (IStatResultListener)iin;
        }

        public static class Proxy implements IStatResultListener {
            /**
             * Static, so one value serves every Proxy; it is read only after transact returns
             * false.
             */
            public static IStatResultListener sDefaultImpl;
            public IBinder remote;

            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onStat(ParcelableAttributesEntry stat) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(
                            "com.bridavel.juicessh.pluginlibrary.listeners.IStatResultListener");
                    // Presence flag: 1 followed by the entry's fields, or 0 alone for null, so a
                    // null stat produces a Parcel of just the token and 0.
                    if(stat != null) {
                        data.writeInt(1);
                        stat.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }

                    // Only an unhandled code with a fallback set skips the reply; otherwise
                    // readException reports any remote failure.
                    if(!remote.transact(1, data, reply, 0) &&
                            Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onStat(stat);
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
            public void onResult(String path) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(
                            "com.bridavel.juicessh.pluginlibrary.listeners.IStatResultListener");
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
                            "com.bridavel.juicessh.pluginlibrary.listeners.IStatResultListener");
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
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the flag first; a 0 yields onStat(null) without calling the CREATOR, a
                    // nonzero value rebuilds the entry from the following fields.
                    onStat(data.readInt() != 0 ? ParcelableAttributesEntry.CREATOR.createFromParcel(data) : null);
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
                    // Unknown codes go to Binder's default handling, which returns false so the
                    // caller's Proxy may use its fallback.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static IStatResultListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
