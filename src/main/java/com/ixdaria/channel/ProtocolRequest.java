/*
 * Holds a request's sender, channel, timestamp, retention time, topic list and payload, and writes
 * them to a request element or reads them back from one. toElement puts the scalars in attributes,
 * each topic in a topic child and the payload in a message child, and fromElement reads the same
 * shape.
 */
package com.ixdaria.channel;

import java.util.ArrayList;
import java.util.Iterator;

import org.jdom.Element;

/**
 * A request in a sender's request file. Its topics are the ids of the services it is sent to;
 * the timestamp, taken when it is made, identifies it for its sender.
 */
public class ProtocolRequest
{
  private String senderId;

  private String channelName;

  /**
   * Taken from the clock when the object is built. fromElement overwrites it, so a request read
   * back keeps the time it was made.
   */
  private long timestamp = System.currentTimeMillis();

  private long retentionTime;

  private ArrayList topics = new ArrayList();

  private ProtocolElement message;

  public String getSenderId()
  {
    return senderId;
  }

  public void setSenderId(String senderId)
  {
    this.senderId = senderId;
  }

  public void setChannelName(String channelName)
  {
    this.channelName = channelName;
  }

  public void setRetentionTime(long retentionTime)
  {
    this.retentionTime = retentionTime;
  }

  public long getTimestamp()
  {
    return timestamp;
  }

  public ArrayList getTopics()
  {
    return topics;
  }

  public ProtocolElement getMessage()
  {
    return message;
  }

  public void setMessage(ProtocolElement message)
  {
    this.message = message;
  }

  public String toString()
  {
    // A sender s1 with timestamp 1000 and topics svc1 and svc2 prints as "request s1@1000 to
    // [svc1, svc2]".
    return "request " + senderId + "@" + timestamp + " to " + topics;
  }

  Element toElement()
  {
    Element e = new Element("request");
    e.setAttribute("senderId", senderId);
    e.setAttribute("channelName", channelName);
    e.setAttribute("timestamp", String.valueOf(timestamp));
    e.setAttribute("retentionTime", String.valueOf(retentionTime));
    for (Iterator i = topics.iterator(); i.hasNext();)
    {
      e.addContent(new Element("topic").setText((String) i.next()));
    }
    // setMessage must have been called first, because the payload is dereferenced here.
    e.addContent(message.toElement());
    return e;
  }

  static ProtocolRequest fromElement(Element e)
  {
    ProtocolRequest r = new ProtocolRequest();
    r.senderId = e.getAttributeValue("senderId");
    r.channelName = e.getAttributeValue("channelName");
    // Long.parseLong throws NumberFormatException when the attribute is missing or not numeric,
    // and it is not caught here.
    r.timestamp = Long.parseLong(e.getAttributeValue("timestamp"));
    r.retentionTime = Long.parseLong(e.getAttributeValue("retentionTime"));
    for (Iterator i = e.getChildren("topic").iterator(); i.hasNext();)
    {
      r.topics.add(((Element) i.next()).getText());
    }
    r.message = ProtocolElement.fromElement(e.getChild("message"));
    return r;
  }
}
