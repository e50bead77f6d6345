/*
 * Task that, when executed, reports the end of one ad unit's exposure to the service's delegate,
 * passing the unit id and the inherited timestamp.
 */
package com.bridavel;

import android.os.RemoteException;

public final class AdExposureCallback
  extends MeasurementService.Task
{
  public final MeasurementService adService;
  public final String adUnitId;
  
  public AdExposureCallback(MeasurementService service, String adUnitId)
  {
    service.super();
    adService = service;
    this.adUnitId = adUnitId;
  }
  
  @Override
  public final void execute()
    throws RemoteException
  {
    MeasurementService.getDelegate(adService).endAdUnitExposure(adUnitId, timestamp);
  }
}
