/*
 * Subtype of VddkException with the same two constructors, so callers can catch these failures
 * separately.
 */
package com.ixdaria.afc.vmware.vddk;

public class VddkFailureException extends VddkException {
  public VddkFailureException(String message) {
    super(message);
  }

  public VddkFailureException(String message, Exception exp) {
    super(message, exp);
  }
}
