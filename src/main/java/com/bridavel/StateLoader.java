/*
 * Loader of Item values whose provider is an EntryProvider over the same service context.
 */
package com.bridavel;

public final class StateLoader
  extends Loader<Item>
{
  public StateLoader(ServiceContext serviceContext)
  {
    super(serviceContext, new EntryProvider(serviceContext));
  }
}
