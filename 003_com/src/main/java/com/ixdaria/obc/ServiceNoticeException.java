package com.ixdaria.obc;

/**
 * The <code>ServiceNoticeException</code> exception is to display a message
 * received from server side.
 */
public class ServiceNoticeException extends SqlMessageException
{
  /**
   * Constructs an exception from SQL message
   * @param message SQL message
   */
  public ServiceNoticeException(String message)
  {
    // The server message is used unchanged as the exception text.
    super(message);
  }
}
