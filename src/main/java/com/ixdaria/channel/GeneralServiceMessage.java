/*
 * Holds one request or reply of a GeneralService and turns it into, and back from, a JDOM element
 * whose attributes carry its eight fields. A new instance gets a random UUID as its id. copyOf
 * keeps that id, so a reply built from a copy still names the message it answers. readElement
 * replaces every field, using "" or false for a missing optional attribute and 0 for a missing
 * deadline. isNew and isPoll read only the deadline and always give opposite answers.
 */
package com.ixdaria.channel;

import java.util.UUID;

import org.jdom.Element;

/**
 * The one structure a GeneralService exchanges, written as
 * <GeneralServiceMessage sourceId targetId messageId approved queued deadline content reply/>.
 * A message is new until it carries the deadline of a queued reply; sent back with it, it is a
 * poll for that reply.
 */
public class GeneralServiceMessage implements ServiceMessage
{
  private static final String NAME = "GeneralServiceMessage";

  private String sourceId;

  private String targetId;

  private String messageId;

  private String content = "";

  private String replyText = "";

  private boolean approved = false;

  private boolean queued = false;

  /** Millis by which a queued reply must be polled; 0 while the message is new. */
  private long deadline = 0;

  public GeneralServiceMessage(String sourceId, String targetId)
  {
    this.sourceId = sourceId;
    this.targetId = targetId;
    // A random UUID gives each constructed message its own id until copyOf or readElement replaces
    // it.
    messageId = UUID.randomUUID().toString();
  }

  public static GeneralServiceMessage copyOf(GeneralServiceMessage gsm)
  {
    GeneralServiceMessage copy = new GeneralServiceMessage(gsm.sourceId, gsm.targetId);
    // Overwrites the UUID the constructor just drew, so the copy keeps the original's id.
    copy.messageId = gsm.messageId;
    copy.content = gsm.content;
    copy.replyText = gsm.replyText;
    copy.approved = gsm.approved;
    copy.queued = gsm.queued;
    copy.deadline = gsm.deadline;
    return copy;
  }

  public String getName()
  {
    return NAME;
  }

  public void readElement(Element element) throws MessageFormatException
  {
    // messageId is the one attribute read without a default, so an element without it is rejected.
    // The check runs before any field is assigned, so a rejected element leaves this message
    // unchanged.
    if (!NAME.equals(element.getName()) || element.getAttributeValue("messageId") == null)
    {
      throw new MessageFormatException("Not a " + NAME + " element: <" + element.getName() + ">");
    }
    try
    {
      // Parsed before the other fields are assigned: deadline="abc" throws and leaves the message
      // as it was, and an absent deadline reads as 0, which makes the message new.
      deadline = Long.parseLong(element.getAttributeValue("deadline", "0"));
    }
    catch (NumberFormatException e)
    {
      throw new MessageFormatException("Illegal deadline in " + NAME + ": " + e.getMessage());
    }
    sourceId = element.getAttributeValue("sourceId", "");
    targetId = element.getAttributeValue("targetId", "");
    messageId = element.getAttributeValue("messageId");
    content = element.getAttributeValue("content", "");
    replyText = element.getAttributeValue("reply", "");
    // Boolean.valueOf gives false for null or anything but "true" in any case, so a missing flag
    // reads as false.
    approved = Boolean.valueOf(element.getAttributeValue("approved")).booleanValue();
    queued = Boolean.valueOf(element.getAttributeValue("queued")).booleanValue();
  }

  public Element writeElement()
  {
    Element element = new Element(NAME);
    element.setAttribute("sourceId", sourceId);
    element.setAttribute("targetId", targetId);
    element.setAttribute("messageId", messageId);
    element.setAttribute("content", content);
    element.setAttribute("reply", replyText);
    element.setAttribute("approved", String.valueOf(approved));
    element.setAttribute("queued", String.valueOf(queued));
    element.setAttribute("deadline", String.valueOf(deadline));
    return element;
  }

  public boolean isNew()
  {
    return deadline == 0;
  }

  public boolean isPoll()
  {
    return deadline != 0;
  }

  public String getSourceId()
  {
    return sourceId;
  }

  public String getTargetId()
  {
    return targetId;
  }

  public String getMessageId()
  {
    return messageId;
  }

  public String getContent()
  {
    return content;
  }

  public void setContent(String content)
  {
    this.content = content;
  }

  public String getReplyText()
  {
    return replyText;
  }

  public void setReplyText(String replyText)
  {
    this.replyText = replyText;
  }

  public boolean isApproved()
  {
    return approved;
  }

  public void setApproved(boolean approved)
  {
    this.approved = approved;
  }

  public boolean isQueued()
  {
    return queued;
  }

  public void setQueued(boolean queued)
  {
    this.queued = queued;
  }

  /**
   * Any nonzero value makes isPoll true; setting it back to 0 makes the message new again.
   */
  public void setDeadline(long deadline)
  {
    this.deadline = deadline;
  }
}
