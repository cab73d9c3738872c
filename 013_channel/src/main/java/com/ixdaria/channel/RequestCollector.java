/*
 * Selects, from the requests the channel manager currently holds, those whose sender id and
 * timestamp pair is missing from the caller's map of requests already seen, keyed by sender id and
 * then timestamp string. The collector only reads that map, apart from dropping a sender whose
 * inner map is null. The caller must index the returned requests for them to count as seen later.
 * Call collect before getRequests; before that, getRequests returns an empty list.
 */
package com.ixdaria.channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class RequestCollector
{
  private HashMap existingRequests;
  private ArrayList collection;
  private Lifecycle lifecycle;
  private ChannelManager channel;

  /**
   * Needs the lifecycle to interrupt itself.
   */
  public RequestCollector(ChannelManager channel, HashMap existingRequests, Lifecycle lifecycle)
  {
    collection = new ArrayList();
    this.channel = channel;
    this.existingRequests = existingRequests;
    this.lifecycle = lifecycle;
  }

  /**
   * Get the collected new requests.
   */
  public ArrayList getRequests()
  {
    return collection;
  }

  /**
   * Start collecting messages from senders and their own channel.
   */
  public void collect()
  {
    try
    {
      if (!lifecycle.isStopped())
      {
        // Any exception during filtering is logged and swallowed; the result then holds whatever
        // was added before the failure.
        filterNewRequests();
      }
    }
    catch (Exception e)
    {
      System.out.println("Channel is engaged when collecting request, skip this time");
    }
  }

  private void filterNewRequests()
  {
    // A fresh list on each call, so repeated calls to collect do not pile up results.
    collection = new ArrayList();
    ArrayList requests = channel.getRequests();
    if (!requests.isEmpty())
    {
      for (Iterator i = requests.iterator(); i.hasNext();)
      {
        ProtocolRequest br = (ProtocolRequest) i.next();
        if (isNewRequest(br))
        {
          collection.add(br);
        }
      }
    }
  }

  /**
   * Quick look up in hash if request is new or not.
   */
  private boolean isNewRequest(ProtocolRequest br)
  {
    String senderId = br.getSenderId();
    if (!existingRequests.containsKey(senderId))
    {
      return true;
    }
    else
    {
      HashMap hm = (HashMap) existingRequests.get(senderId);
      if (hm == null)
      {
        existingRequests.remove(senderId);
        return true;
      }
      String timeString = String.valueOf(br.getTimestamp());
      return !hm.containsKey(timeString);
    }
  }
}
