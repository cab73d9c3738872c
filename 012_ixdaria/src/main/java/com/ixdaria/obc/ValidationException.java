package com.ixdaria.obc;

/** checked exception with an optional message.
 * 
 */
public class ValidationException extends Exception {
  /**
   * construct a default exception with no message
   */
  public ValidationException() {
    super();
  }
  
  /**
   * construct a default exception with a message
   * 
   * @param  msg  message
   */
  public ValidationException(final String msg) {
    super(msg);
  }
}
