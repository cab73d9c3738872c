/*
 * Event from a Marker3 source that carries one arbitrary payload object.
 */
package com.ixdaria.obc;

import java.util.EventObject;

public class PayloadEvent extends EventObject
{
  public PayloadEvent(Marker3 source, Object value)
  {
    super(source);
    payload = value;
  }

  public final Object getPayload()
  {
    return payload;
  }

  public final String toString()
  {
    // toString shows the payload's text, or "null" when no payload was given.
    if (payload == null) {
      return "null";
    }
    return payload.toString();
  }

  private Object payload;
}
