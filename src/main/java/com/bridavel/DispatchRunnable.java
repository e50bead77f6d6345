/*
 * Wraps a Dispatcher so it can be passed wherever a Runnable is taken; run hands the held object
 * to Dispatcher.dispatch.
 */
package com.bridavel;

public final class DispatchRunnable implements Runnable {
    public final Dispatcher target;

    public DispatchRunnable(Dispatcher object) {
        this.target = object;
    }

    public static Runnable create(Dispatcher object) {
        return new DispatchRunnable(object);
    }

    @Override
    public void run() {
        Dispatcher.dispatch(this.target);
    }
}
