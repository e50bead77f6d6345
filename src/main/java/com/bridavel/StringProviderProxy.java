/*
 * Wraps a remote IBinder as a zzy, handing AbstractBinderProxy the binder and a fixed interface
 * descriptor.
 */
package com.bridavel;

import android.os.IBinder;

import com.google.android.gms.internal.measurement.zzy;

public final class StringProviderProxy extends AbstractBinderProxy implements zzy {
    public StringProviderProxy(IBinder remote) {
        super(remote, "com.google.android.gms.measurement.api.internal.IStringProvider");
    }
}
