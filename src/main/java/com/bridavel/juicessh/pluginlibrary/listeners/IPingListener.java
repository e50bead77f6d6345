/*
 * Delivers a single argument-free ping callback over Binder. The Proxy sends only the interface
 * token under code 1, and the Stub's onTransact checks that token before calling onPing on the
 * concrete subclass. Proxy.sDefaultImpl is a static fallback used only when the transaction is not
 * handled.
 */
package com.bridavel.juicessh.pluginlibrary.listeners;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPingListener extends IInterface {
    void onPing() throws RemoteException;

    public static abstract class Stub extends Binder implements IPingListener {
        /**
         * Must equal the literal written by the Proxy, or enforceInterface throws on every ping.
         */
        private static final String DESCRIPTOR = "com.bridavel.juicessh.pluginlibrary.listeners.IPingListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for null, the same-process object when one is registered, otherwise a new
         * Proxy.
         */
        public static IPingListener asInterface(IBinder binder) {
            IInterface iin;
            if(binder == null) {
                return null;
            }
            if((iin = binder.queryLocalInterface(
                    "com.bridavel.juicessh.pluginlibrary.listeners.IPingListener")) == null ||
                    !(iin instanceof IPingListener)) {
                return new Proxy(binder);
            }
            return (IPingListener)iin;
        }

        public static class Proxy implements IPingListener {
            public static IPingListener sDefaultImpl;
            public IBinder remote;

            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onPing() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(
                            "com.bridavel.juicessh.pluginlibrary.listeners.IPingListener");
                    // A false result means the code was not handled; the local fallback then runs
                    // instead of reading the reply.
                    if(!this.remote.transact(1, data, reply, 0) &&
                            Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onPing();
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
            if(code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Code 1 carries no arguments, so only the token is read before calling onPing.
            if(code == 1) {
                data.enforceInterface(DESCRIPTOR);
                onPing();
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static IPingListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
