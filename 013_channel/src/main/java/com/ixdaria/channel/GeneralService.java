package com.ixdaria.channel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.jdom.Element;

/**
 * Implement a service without knowing the protocol layer. Implementation of this class follows <BR>
 * (1) Define one structure <GeneralServiceMessage></GeneralServiceMessage> in the request <BR>
 * (2) The handler is called with the Sender Id, the <GeneralServiceMessage></GeneralServiceMessage>
 * message and whether a reply is pending, and returns the reply message. <BR>
 * (3) sendMessage function to send request or response
 */
public abstract class GeneralService extends AbstractRegisteredService
{
  /** If there is pending message **/
  protected boolean replyPending = false;

  /** Reply deadline in millis **/
  protected long replyDeadline = 0;

  /** Pending channel id **/
  protected String pendingChannelId = "";

  /** Pending message id **/
  protected String pendingMessageId = "";

  /**
   * When null, every valid request is answered with a copy of itself.
   */
  protected MessageHandler handler;

  public GeneralService(String className, String usvcId, File workingDir)
  {
    super(className, usvcId, workingDir);
    try
    {
      // A ConfigException is only printed, and construction goes on.
      configure(3000, 750);
    }
    catch (ConfigException ce)
    {
      System.out.println(ce);
    }
  }

  /**
   * Set the handler.
   */
  public void setHandler(MessageHandler handler)
  {
    this.handler = handler;
  }

  /**
   * Method invoked on a request to this service. The request already contains sender's Id and
   * time-stamp.
   */
  protected ProtocolElement processRequest(File workingDir, String from, ProtocolElement message)
      throws ServiceException
  {
    // Check if it is the service it has defined.
    if (message.getType().equals(serviceId))
    {
      // The request type must equal serviceId; otherwise a ServiceException is thrown.
      ProtocolElement resMsg = new ProtocolElement(serviceId);

      // Obtain all fields first.
      HashMap bym = message.getElements();
      if (bym != null)
      {
        // Obtain application-defined structure <GeneralServiceMessage>
        GeneralServiceMessage gsm = new GeneralServiceMessage("", "");
        // The element name comes from a throwaway message, and only the first element under that
        // name is read.
        String name = gsm.getName();
        ArrayList arr = (ArrayList) bym.get(name);
        if (arr == null || arr.isEmpty())
        {
          throw new ServiceException("Defined Element <GeneralServiceMessage> not found when processing request");
        }

        // Obtain the msg Element element and populate all fields.
        Element channelMsgElem = (Element) arr.get(0);
        try
        {
          gsm.readElement(channelMsgElem);

          String msgId = gsm.getMessageId();
          Object reply = null;

          // Update if deadline expired
          if (System.currentTimeMillis() > replyDeadline)
          {
            // Once the deadline has passed, the pending slot is freed so that a new message may
            // claim it.
            replyPending = false; // allow overwrite
            replyDeadline = System.currentTimeMillis();
          }

          if (handler == null)
          {
            // Send the original message to avoid null
            reply = GeneralServiceMessage.copyOf(gsm);

          }
          else if (gsm.isNew())
          { // new message

            // The handler is told whether another reply is already pending. It must return a
            // GeneralServiceMessage.
            reply = handler.handleNewMessage(from, gsm, replyPending);

            if (((GeneralServiceMessage) reply).isApproved() && ((GeneralServiceMessage) reply).isQueued())
            {
              // Allow application to decide for queuing
              replyPending = true;
              pendingChannelId = from;
              // Set deadline = now + 0.75 x 2 x Interval
              replyDeadline = System.currentTimeMillis() + 4500;

              // The requester must poll with this message id within 4500 ms; after that the next
              // request frees the slot.
              pendingMessageId = msgId;
              ((GeneralServiceMessage) reply).setDeadline(replyDeadline);
            }
          }
          else if (gsm.isPoll() && replyPending
              && pendingMessageId.equals(msgId))
          {
            // Only a poll for the pending id gets the handler's answer. The slot is freed, so a
            // repeated poll gets "Please Poll".
            reply = handler.handlePendingMessage(from, gsm);
            replyPending = false;
            pendingChannelId = "";
          }
          else if (!replyPending && gsm.isPoll())
          {
            // A poll while nothing is pending is refused with "Please Poll".
            reply = GeneralServiceMessage.copyOf(gsm);
            ((GeneralServiceMessage) reply).setApproved(false);
            ((GeneralServiceMessage) reply).setReplyText("Please Poll");
          }
          else
          {
            // Send the original message to avoid null in case the caller cannot understand the return Element.
            reply = GeneralServiceMessage.copyOf(gsm);
          }
          // The reply holds one element named after the message; reply must be a ServiceMessage.
          resMsg.addElement(((ServiceMessage) reply).getName(), (ServiceMessage) reply);
          // Return the reply message encoded using the <GeneralServiceMessage>
          return resMsg;

        }
        catch (MessageFormatException e)
        {
          System.out.println(e);
          // As a ServiceException, processRequests skips the reply for this request.
          throw new ServiceException(
              "Defined Element <GeneralServiceMessage> is not in correct format when processing request");
        }
      }
    }
    else
    {
      // A request without any fields falls past this if and reaches the final throw.
      throw new ServiceException("ProtocolElement Type mismatch the Service ID: <" + serviceId + ">");
    }
    // The request carries no fields
    throw new ServiceException("Defined Element <GeneralServiceMessage> not found when processing request");
  }

  /**
   * Send a message (request) to some Id.
   * 
   * @return null if no reply, the <GeneralServiceMessage> contained in the reply.
   */
  public synchronized ServiceMessage sendMessage(String destId, ServiceMessage message)
  {
    // Synchronized, so a service runs one exchange at a time. Returns null when there is no
    // response or the reply can't be parsed.
    ProtocolElement request = new ProtocolElement(serviceId);

    request.addElement(message.getName(), message);

    ProtocolResponse res = buildResponse(destId, request);
    if (res == null)
    {
      return null;
    }

    ProtocolElement payloads = res.getMessage();
    // Reads the first element in the reply named like the sent message.
    Element e = (Element) ((ArrayList) payloads.getElements().get(message.getName())).get(0);

    ServiceMessage gsm = new GeneralServiceMessage("", "");
    try
    {
      gsm.readElement(e);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return null;
    }
    return gsm;
  }

  /**
   * Exchange generic messages with a target, trying up to three times.
   * 
   * @param id
   *            Target Id
   * @param sourceId
   *            First field of the message
   * @param targetId
   *            Second field of the message
   * @param content
   *            Content of the payload
   * @return the reply
   * @throws TargetNotFoundException
   */
  protected GeneralServiceMessage exchange(String id, String sourceId, String targetId, String content)
    throws TargetNotFoundException
  {
    GeneralServiceMessage msg = new GeneralServiceMessage(sourceId, targetId);
    msg.setContent(content);

    // Need to send the text to the receiver endpoint
    GeneralServiceMessage rep = null;
    // Tries at most three times; for example null, null, then a reply returns that reply. Three
    // nulls throw.
    int count = 0;
    do
    {
      rep = (GeneralServiceMessage) sendMessage(id, msg);
      count++;
    } while (rep == null && count < 3);

    if (rep == null)
    {
      // throw an exception
      String errorMsg = "Target Channel Id: " + id + " not found";
      throw new TargetNotFoundException(errorMsg);
    }
    return rep;
  }

  /**
   * Send customized message - "poll"
   */
  protected GeneralServiceMessage poll(String id, String domain, String key)
      throws TargetNotFoundException
  {
    // The message's first field is "poll", its second is domain, and key becomes the content.
    return exchange(id, "poll", domain, key);
  }

  /**
   * Send customized message - "do"
   */
  protected GeneralServiceMessage doAction(String id, String domain, String key)
      throws TargetNotFoundException
  {
    return exchange(id, "do", domain, key);
  }

  /**
   * Return a boolean incapsulated in a poll message.
   * 
   * @throws TargetNotFoundException
   */
  protected boolean pollFlag(String id, String key)
      throws TargetNotFoundException
  {
    // The key is sent as the domain, with an empty key.
    return pollBooleanReply(id, key, "");
  }

  /**
   * Return a boolean incapsulated in a poll message.
   * 
   * @throws TargetNotFoundException
   */
  protected boolean pollBooleanReply(String id, String domain, String key)
      throws TargetNotFoundException
  {
    GeneralServiceMessage msg = poll(id, domain, key);
    if (msg.isApproved())
    {
      String resp = msg.getReplyText();
      try
      {
        // Only "true", in any letter case, gives true; any other text gives false.
        return Boolean.valueOf(resp).booleanValue();
      }
      catch (Exception e)
      {
        String errorMsg = "Target Channel Id: " + id
            + " provided illegal reply: " + resp;
        throw new TargetNotFoundException(errorMsg);
      }
    }
    else
    {
      // A refusal throws with the peer's reply text.
      System.out.println(ownId + " -> AbstractService -> not approved");
      String resp = msg.getReplyText();
      String errorMsg = "Target Channel Id: " + id + " replied " + resp;
      throw new TargetNotFoundException(errorMsg);
    }
  }

  /**
   * Return a String incapsulated in a poll message.
   * 
   * @throws TargetNotFoundException
   */
  protected String pollText(String id, String key)
      throws TargetNotFoundException
  {
    return pollTextReply(id, key, "");
  }

  /**
   * Return a String incapsulated in a poll message.
   * 
   * @throws TargetNotFoundException
   */
  protected String pollTextReply(String id, String domain, String key)
      throws TargetNotFoundException
  {
    GeneralServiceMessage msg = poll(id, domain, key);
    if (msg.isApproved())
    {
      // Get the text from reply message if there's one
      return msg.getReplyText();
    }
    else
    {
      String resp = msg.getReplyText();
      String errorMsg = "Target Channel Id: " + id + " replied " + resp;
      throw new TargetNotFoundException(errorMsg);
    }
  }

  /**
   * Do something and require a boolean reply.
   * 
   * @throws TargetNotFoundException
   */
  protected boolean doFlag(String id, String key)
      throws TargetNotFoundException
  {
    return doBooleanReply(id, key, "");
  }

  /**
   * Return a boolean incapsulated in a "do" message.
   * 
   * @throws TargetNotFoundException
   */
  protected boolean doBooleanReply(String id, String domain, String key)
      throws TargetNotFoundException
  {
    GeneralServiceMessage msg = doAction(id, domain, key);
    if (msg.isApproved())
    {
      String resp = msg.getReplyText();
      try
      {
        return Boolean.valueOf(resp).booleanValue();
      }
      catch (Exception e)
      {
        String errorMsg = "Target Channel Id: " + id
            + " provided illegal reply: " + resp;
        throw new TargetNotFoundException(errorMsg);
      }
    }
    else
    {
      // Unlike pollBooleanReply, a refusal returns false instead of throwing.
      return false;
    }
  }
}
