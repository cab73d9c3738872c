/*
 * ConnectionException whose default message is the USER_SUSPENDED text from ConnectionException's
 * resources.
 */
package com.ixdaria.obc;

public class UserSuspendedException
    extends ConnectionException {

  public UserSuspendedException() {
    this(ConnectionException.getResources().getText("USER_SUSPENDED"));
  }

  public UserSuspendedException(String detail) {
    super(detail);
  }
}
