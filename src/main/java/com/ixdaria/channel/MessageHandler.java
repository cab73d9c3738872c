package com.ixdaria.channel;

/**
 * Application side of a GeneralService: answers the messages sent to it.
 */
public interface MessageHandler
{
  /**
   * Answer a message that is not a poll. A reply that is approved and queued makes the message
   * pending: the requester must send the reply back (a poll) within 4500 ms.
   * 
   * @param replyPending whether another message is already pending.
   * @return a GeneralServiceMessage, best a copy of the message so that it keeps its id.
   */
  public ServiceMessage handleNewMessage(String from, GeneralServiceMessage message, boolean replyPending);

  /**
   * Answer the poll for the pending message.
   */
  public ServiceMessage handlePendingMessage(String from, GeneralServiceMessage message);
}
