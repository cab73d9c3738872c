/*
 * Holds a response's responder id, receiver id, channel, timestamp and payload, and converts them
 * to and from a response element. Unlike ProtocolRequest, it has no topics or retention time.
 */
package com.ixdaria.channel;

import org.jdom.Element;

/**
 * A response in a responder's response file. It carries the timestamp of the request it answers
 * and the id of that request's sender.
 */
public class ProtocolResponse
{
  private String senderId;

  private String receiverId;

  private String channelName;

  /**
   * Stays 0 until setTimestamp or fromElement sets it. toElement writes whatever value it holds.
   */
  private long timestamp;

  private ProtocolElement message;

  public String getSenderId()
  {
    return senderId;
  }

  public void setSenderId(String senderId)
  {
    this.senderId = senderId;
  }

  public String getReceiverId()
  {
    return receiverId;
  }

  public void setReceiverId(String receiverId)
  {
    this.receiverId = receiverId;
  }

  public void setChannelName(String channelName)
  {
    this.channelName = channelName;
  }

  public long getTimestamp()
  {
    return timestamp;
  }

  public void setTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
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
    return "response " + senderId + "@" + timestamp + " to " + receiverId;
  }

  Element toElement()
  {
    Element e = new Element("response");
    e.setAttribute("senderId", senderId);
    e.setAttribute("receiverId", receiverId);
    e.setAttribute("channelName", channelName);
    e.setAttribute("timestamp", String.valueOf(timestamp));
    // setMessage must come first. ProtocolElement.toElement clones each stored element, so later
    // changes to this tree do not reach the payload.
    e.addContent(message.toElement());
    return e;
  }

  static ProtocolResponse fromElement(Element e)
  {
    ProtocolResponse r = new ProtocolResponse();
    r.senderId = e.getAttributeValue("senderId");
    r.receiverId = e.getAttributeValue("receiverId");
    r.channelName = e.getAttributeValue("channelName");
    // A missing or non-numeric timestamp throws NumberFormatException here.
    r.timestamp = Long.parseLong(e.getAttributeValue("timestamp"));
    // getChild takes the first child named message, and fromElement clones its children into the
    // new payload.
    r.message = ProtocolElement.fromElement(e.getChild("message"));
    return r;
  }
}
