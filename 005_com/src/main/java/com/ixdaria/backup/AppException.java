package com.ixdaria.backup;

/**
 * <b>AppException</b> is a runtime exception of the application.
 */
public class AppException extends RuntimeException {
  /** message resources, used for the default message */
  private static final MessageBundle resources
    = new MessageBundle();

  /**
   * Constructor of <code>AppException</code>.
   * <p>
   * The <code>AppException</code> is initialized with an unspecified message.
   * </p>
   */
  public AppException() {
    // The default text is the UNSPECIFIED entry of the MessageBundle that all instances share.
    this(resources.getMessage(MessageBundle.UNSPECIFIED));
  }

  /**
   * Constructor of <code>AppException</code> with a specified message.
   *
   * @param msg	specified message
   */
  public AppException(String  msg) {
    super(msg);
  }

  /**
   * Gets the message resources of <code>AppException</code>.
   *
   * @return	<code>MessageBundle</code> containing message resources of the
   *		<code>AppException</code> class
   */
  static final MessageBundle getResources() {
    // Package-level access to that shared catalog.
    return resources;
  }
}
