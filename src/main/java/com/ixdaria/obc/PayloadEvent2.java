package com.ixdaria.obc;

import java.util.EventObject;

/**
 * An event that carries one object, from any source; see PayloadEvent for events from a Marker3.
 */
public class PayloadEvent2 extends EventObject
{
  public PayloadEvent2(Object source, Object value)
  {
    super(source);
    payload = value;
  }

  public final Object getPayload()
  {
    return payload;
  }

  /**
   * Returns the payload's own text, or the string "null" when there is no payload.
   */
  public final String toString()
  {
    if (payload == null) {
      return "null";
    }
    return payload.toString();
  }

  private Object payload;
}
