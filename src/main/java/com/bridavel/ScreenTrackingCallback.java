/*
 * Asks the measurement service for the current screen class and hands it to the callback; when the
 * call cannot be executed, the callback gets null instead.
 */
package com.bridavel;

import android.os.RemoteException;

public final class ScreenTrackingCallback extends MeasurementService.ActivityCallbackStub {
   public final MeasurementCallback owner;
   public final MeasurementService listener;

   public ScreenTrackingCallback(MeasurementService service, MeasurementCallback callback) {
      // ActivityCallbackStub is an inner class of MeasurementService, so this binds the new
      // instance to the given service.
      service.super();
      this.listener = service;
      this.owner = callback;
   }

   @Override
   public final void execute() throws RemoteException {
      MeasurementService.getMeasurement(this.listener).getCurrentScreenClass(this.owner);
   }

   @Override
   public final void onExecuteFailed() {
      this.owner.onResult(null);
   }
}
