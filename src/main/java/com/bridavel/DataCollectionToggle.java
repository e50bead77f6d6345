/*
 * Carries a data-collection flag to the remote measurement service when a callback stub runs it.
 */
package com.bridavel;

import android.os.RemoteException;

public final class DataCollectionToggle
    extends MeasurementService.ActivityCallbackStub {
  public final MeasurementService service;
  public final boolean enabled;

  public DataCollectionToggle(MeasurementService measurementService, boolean enabled) {
    // ActivityCallbackStub is an inner class of MeasurementService, so its constructor needs the
    // outer instance given this way.
    measurementService.super();
    this.service = measurementService;
    this.enabled = enabled;
  }

  @Override
  public final void execute()
      throws RemoteException {
    // Any RemoteException from the remote call goes to execute's caller.
    MeasurementService.getRemoteService(service).setDataCollectionEnabled(enabled);
  }
}
