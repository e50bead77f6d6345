/*
 * Signals over Binder that a session has finished, through one argument-free callback. The Proxy
 * sends the interface token under code 1; the Stub's onTransact answers descriptor queries, checks
 * the token for code 1 and then calls onFinished on the concrete subclass. Proxy.sDefaultImpl is a
 * static fallback used only when the transaction goes unhandled.
 */
package com.bridavel.juicessh.pluginlibrary.listeners;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISessionFinishedListener extends IInterface {
    void onFinished() throws RemoteException;

    public static abstract class Stub extends Binder implements ISessionFinishedListener {
        /**
         * Compared against the token in each incoming Parcel; the Proxy writes the same text as a
         * literal.
         */
        private static final String DESCRIPTOR = "com.bridavel.juicessh.pluginlibrary.listeners.ISessionFinishedListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISessionFinishedListener asInterface(IBinder binder) {
            IInterface iin;
            if(binder == null) {
                return null;
            }
            if((iin = binder.queryLocalInterface(
                    "com.bridavel.juicessh.pluginlibrary.listeners.ISessionFinishedListener")) ==
                    null || !(iin instanceof ISessionFinishedListener)) {
                return new Proxy(binder);
            }
            return (ISessionFinishedListener)iin;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Descriptor queries are answered directly with DESCRIPTOR; codes other than this and
            // 1 go to Binder's default handling.
            if(code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if(code == 1) {
                data.enforceInterface(DESCRIPTOR);
                onFinished();
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements ISessionFinishedListener {
            /**
             * Shared by every Proxy; null unless assigned, in which case unhandled calls just read
             * the reply.
             */
            public static ISessionFinishedListener sDefaultImpl;
            public IBinder remote;

            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onFinished() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(
                            "com.bridavel.juicessh.pluginlibrary.listeners.ISessionFinishedListener");
                    // When the receiver does not handle code 1 and a fallback exists, onFinished
                    // runs locally and the reply is not read.
                    if(!remote.transact(1, data, reply, 0) &&
                            Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onFinished();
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

        public static ISessionFinishedListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
