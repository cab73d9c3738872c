package com.ixdaria.obc;

/**
 * Thrown when the user account is suspended.
 * 
 */
public class UserSuspendedException extends LoginException
{
  public UserSuspendedException()
  {
    // The default message comes from the USER_SUSPENDED resource.
    this(getResources().getMessage("USER_SUSPENDED"));
  }
  
  public UserSuspendedException(String msg)
  {
    super(msg);
  }

}
