/*
 * Declares the calls for starting, pausing and cancelling the operation and for reading its
 * current path. A constant field forces the static initialize method to run once, when the
 * interface is first initialised.
 */
package com.bridavel.juicessh.controllers;

import android.util.SparseArray;

public interface SftpControllerInterface {
    // Evaluated once when the interface is initialised
    boolean INITIALIZED = initialize();

    static boolean initialize() {
        new SparseArray<String>() {};
        return true;
    }

    public String getCurrentPath();
    void start();
    void cancel(boolean b);
    void pause();
}
