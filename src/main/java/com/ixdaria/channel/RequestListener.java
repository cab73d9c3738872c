package com.ixdaria.channel;

import java.util.EventListener;

/**
 * Receives the new requests that peers addressed to this service.
 */
public interface RequestListener extends EventListener
{
  public void processRequests(RequestEvent requests);
}
