package com.ixdaria.obc;

/**
 * raised when the backup server is stopped.
 */
public class ServerStoppedException
    extends LoginException
{
  public ServerStoppedException()
  {
    // The message is looked up under SERVER_STOPPED in the login resources.
    this(LoginException.getResources().
         getMessage("SERVER_STOPPED"));
  }

  public ServerStoppedException(String msg)
  {
    super(msg);
  }
}
