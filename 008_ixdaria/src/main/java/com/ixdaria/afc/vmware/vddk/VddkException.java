/*
 * Exception for disk library failures that can carry a cause and folds that cause into its message
 * text.
 */
package com.ixdaria.afc.vmware.vddk;

import com.ixdaria.obc.SerializeException;

public class VddkException extends SerializeException {
  private Exception previousException = null;

  public VddkException(String message) {
    super(message);
  }

  public VddkException(String message, Exception exp) {
    super(message);
    previousException = exp;
  }

  @Override
  public String getMessage() {
    String message = super.getMessage();

    // Appends the cause's message in brackets, or the cause's class name when that message is null
    // or empty, e.g. "Fail to read data (VDDK) [java.io.EOFException]".
    if (previousException != null) {
      String detail = previousException.getMessage();

      if (detail == null || "".equals(detail))
        message += " [" + previousException.getClass().getName() + "]";
      else
        message += " [" + detail + "]";
    }

    return message;
  }
}
