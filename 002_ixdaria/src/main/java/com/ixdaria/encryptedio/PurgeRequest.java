/*
 * Sends a purge command for one user's backup set to the server and checks the one-line reply.
 * Both constructors pass the credentials, commands, proxy and set ID to ServerRequest; the shorter
 * one passes an empty string in place of the second command. The query string is built from the
 * user and the set ID.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.obc.core.BackupContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PurgeRequest extends ServerRequest 
{
  private String user, backupSetId;

  public PurgeRequest(String user, String password, 
    String backupSetId, String command, String proxy, 
    BackupContext context)
  {
    this(user, password, backupSetId, "", command, proxy, context);
  }

  public PurgeRequest(String user, String password, 
    String backupSetId, String command, String command1, 
    String proxy, BackupContext context)
  {
    super(user, password, command1, proxy, backupSetId, command, context);
    
    this.user = user;
    this.backupSetId = backupSetId;
  }

  public String getStubURI()
  {
    // User "u1" and set "42" give "/obs/debug/bfs/purge.do?user=u1&backupSetID=42". The values are
    // URL-encoded as UTF-8.
    return "/obs/debug/bfs/purge.do" + getName2();
  }
  
  protected String getName2()
  {
  	return "?user=" + encodeValue(user) + "&backupSetID=" + encodeValue(backupSetId);
  }

  /**
   * String.valueOf turns a null into "null" before encoding. UTF-8 is a required charset, so the
   * catch is not expected to run.
   */
  private static String encodeValue(String value)
  {
    try
    {
      return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }

  public void sendPurge(BackupSetEvent bse)
  {
    try
    {
      new SignalGate().awaitSignal(500L);

      // One retry on I/O failure before giving up
      for (int i = 0; i < 2; i++)
      {
        try
        {
          InputStream io = send();

          BufferedReader br = new BufferedReader(
            new InputStreamReader(io));
          try
          {
            // Only the first line of the reply is read. An exact "<Reply><OK/></Reply>" returns
            // quietly. Any other line, including null at end of stream, is logged as a server
            // error and also returns, with no retry.
            String s = br.readLine();
            if("<Reply><OK/></Reply>".equals(s))
            {
            	return;
            }	
            else
            {	
              bse.fireLogErrorEvent(
                BackupContext.getMessages().getMessage("BS_LOG_SERVER_ERROR", s));
              return;
            }    
          }
          finally
          {
            br.close();
          }
        }
        catch(IOException io)
        {
          // The first I/O failure is swallowed and the loop tries again. The second becomes an
          // Exception carrying the localized server error text.
          if (i >= 1)
          {
            String s = BackupContext.getMessages().getMessage(
              "BS_LOG_SERVER_ERROR", io.getMessage());
            throw new Exception(s);
          }
        }
      }
    }
    catch(Throwable t)
    {
      // Every failure is rethrown unchanged, even checked ones, although sendPurge declares no
      // exceptions.
      throw sneakyThrow(t);
    }
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
