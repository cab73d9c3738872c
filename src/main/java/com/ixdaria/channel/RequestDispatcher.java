package com.ixdaria.channel;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Hands the requests of one monitor cycle to every registered RequestListener.
 */
public class RequestDispatcher extends EventBroadcaster
{
  public void dispatch(ArrayList requests)
  {
    RequestEvent event = new RequestEvent(this, requests);
    synchronized (listeners)
    {
      for (Iterator i = listeners.iterator(); i.hasNext();)
      {
        ((RequestListener) i.next()).processRequests(event);
      }
    }
  }
}
