/*
 * Runnable that logs a message and passes the client and callback to
 * ConnectionHelper.onServiceConnected, but only while the manager's client is still not connected.
 */
package com.bridavel;

import com.google.android.gms.internal.gtm.zzce;

public final class ConnectionTimeoutTask
  implements Runnable
{
  public final GmsConnectionManager connectionManager;
  public final zzce callback;
  
  public ConnectionTimeoutTask(GmsConnectionManager connectionManager, zzce callback)
  {
    this.connectionManager = connectionManager;
    this.callback = callback;
  }
  
  @Override
  public final void run()
  {
    if (!connectionManager.client.isConnected())
    {
      connectionManager.client.log("Connected to service after a timeout");
      ConnectionHelper.onServiceConnected(connectionManager.client, callback);
    }
  }
}
