package com.ixdaria.obc;

/**
 * exception class for a generic unspecified exception.
 *
 */
public class UnspecifiedException extends BaseException {
  /**
   * construct default exception.
   */
  public UnspecifiedException() {
    super("Unspecified Expt.");
  }

  /**
   * construct a generic exception with a message.
   *
   * @param msg  message
   */
  public UnspecifiedException(String msg) {
    super(msg);
  }
}
