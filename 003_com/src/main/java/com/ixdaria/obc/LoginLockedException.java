/*
 * Login failure for a locked account; the no-argument form takes its text from the
 * LOGIN_INCORRECT_LOCK_WARNING resource.
 */
package com.ixdaria.obc;

public class LoginLockedException
  extends LoginFailureException
{
  public LoginLockedException()
  {
    this(LoginException.getResources().getMessage("LOGIN_INCORRECT_LOCK_WARNING"));
  }
  
  public LoginLockedException(String message)
  {
    super(message);
  }
}
