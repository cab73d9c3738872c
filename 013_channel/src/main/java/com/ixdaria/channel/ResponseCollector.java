/*
 * Selects, from the channel manager's current responses, those whose sender id and timestamp
 * string are absent from the caller's map of known responses. The map is only read, except that a
 * sender mapped to null is removed and its response counted as new. The caller indexes the result
 * afterwards, which is what makes a response known on the next cycle.
 */
package com.ixdaria.channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ResponseCollector
{
  private HashMap existingResponses;
  private ArrayList collection;
  private Lifecycle lifecycle;
  private ChannelManager channel;

  /**
   * Needs the lifecycle to interrupt itself.
   */
  public ResponseCollector(ChannelManager channel, HashMap existingResponses, Lifecycle lifecycle)
  {
    collection = new ArrayList();
    this.channel = channel;
    this.existingResponses = existingResponses;
    this.lifecycle = lifecycle;
  }

  /**
   * Get the collected new responses.
   */
  public ArrayList getResponses()
  {
    return collection;
  }

  /**
   * Start collecting replies from responders and their own channel.
   */
  public void collect()
  {
    try
    {
      if (!lifecycle.isStopped())
      {
        filterNewResponses();
      }
      // If the lifecycle became stopped during filtering, the collected responses are discarded
      // and an empty list is returned; a stop before filtering also yields an empty list.
      if (!lifecycle.isStopped())
      {
        return;
      }
      collection = new ArrayList();
    }
    catch (Exception e)
    {
      System.out.println("Channel is engaged when collecting Response, skip this time");
    }
  }

  private void filterNewResponses()
  {
    collection = new ArrayList();
    ArrayList responses = channel.getResponses();
    for (Iterator i = responses.iterator(); i.hasNext();)
    {
      ProtocolResponse br = (ProtocolResponse) i.next();
      if (isNewResponse(br))
      {
        collection.add(br);
      }
    }
  }

  /**
   * Quick look up in hash if response is new or not.
   */
  private boolean isNewResponse(ProtocolResponse br)
  {
    String serviceId = br.getSenderId();
    if (!existingResponses.containsKey(serviceId))
    {
      return true;
    }
    else
    {
      HashMap hm = (HashMap) existingResponses.get(serviceId);
      if (hm == null)
      {
        existingResponses.remove(serviceId);
        return true;
      }
      String timeString = String.valueOf(br.getTimestamp());
      return !hm.containsKey(timeString);
    }
  }
}
