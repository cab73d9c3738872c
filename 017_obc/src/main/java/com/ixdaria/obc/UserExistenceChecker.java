/*
 * Asks the server whether a login name exists, first resolving the user's server when not in local
 * mode. An OK reply returns normally, a no-such-user reply throws UserNotFoundException, and any
 * other reply throws IOException with a connection-error message.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.ObcHome;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class UserExistenceChecker extends ServerCommand
{
  private String loginName;
  private boolean userChecked = false;

  public UserExistenceChecker(ObcHome obh,String name)
  {
    super(obh);
    this.loginName=name;
  }

  public void checkUserExists() throws UserNotFoundException, IOException
  {
    // The lookup may point the home at a different host before the check request is built.
    if(!home.isLocalMode()) ObcLocator.locateByUserName(home, loginName);

    InputStream in = (new CheckUserRequest(home, loginName)).send();
    try {
      BufferedReader r = new BufferedReader (new InputStreamReader(in));
      String res = r.readLine();
      if (!"<Reply><OK/></Reply>".equals(res)) {
        if ("<Reply><NO_SUCH_USER/></Reply>".equals(res))
          throw new UserNotFoundException();
        else
          throw new IOException(messages.getMessage("SERVER_ERR_CONNECT"));
      }
    }
    finally
    {
      // Closed in finally, so the stream is released whether the check passes or throws.
      in.close();
    }
  }

  public void run()
  {
    try
    {
      checkUserExists();
    }
    catch (Exception e)
    {
      e.printStackTrace(System.err);
    }
  }

}
