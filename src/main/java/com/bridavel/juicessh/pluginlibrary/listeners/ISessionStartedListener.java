/*
 * Declares a Binder interface type that adds no methods of its own.
 */
package com.bridavel.juicessh.pluginlibrary.listeners;

import android.os.IInterface;

public interface ISessionStartedListener extends IInterface {
}
