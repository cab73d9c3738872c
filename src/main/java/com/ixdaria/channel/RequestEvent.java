package com.ixdaria.channel;

import java.util.ArrayList;
import java.util.EventObject;

/**
 * Carries the requests of one monitor cycle to the listeners.
 */
public class RequestEvent extends EventObject
{
  private ArrayList requests;

  public RequestEvent(Object source, ArrayList requests)
  {
    super(source);
    this.requests = requests;
  }

  public ArrayList getRequests()
  {
    return requests;
  }
}
