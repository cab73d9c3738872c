/*
 * Sends a log-warning request to a URL built from the context's prefix and this command's query
 * string. It then reads the first line of the server's reply and fires an error event unless that
 * line is the OK reply.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LogWarnCommand extends BackupBlock
{
  //=====================================================
  public LogWarnCommand( String serverAddr, String destPath, String user, String password, String jobLog, BackupContext ctx )
  {
    super( serverAddr, destPath, user, password, jobLog, ctx);
  }
  
  
  //=====================================================
  public String getLogFileName()
  {
    return BackupContext.getInstance().getUrlPrefix() + "LogWarn." + ClientInfo.EXTENSION + buildQueryString();
  }
  

  //=====================================================
  public void readServerReply( BackupSetEvent ev )
  {
    InputStream in;
    
    try
    {
      in = openReplyStream();

      String reply;
      
      try
      {
        BufferedReader br = new BufferedReader( new InputStreamReader( in ) );

        reply = br.readLine();
      }
      finally
      {
        in.close();
      }

      // Only an exact match on the first line counts as success; a null line from an empty reply,
      // or any other text, is reported with that reply in the message.
      if( "<Reply><OK/></Reply>".equals( reply ) )
      {
        return;
      }
      
      ev.fireLogErrorEvent( BackupContext.getRes().getMessage( "BS_LOG_SERVER_ERROR", reply ) );
    }
    catch (IOException e)
    {
      ev.fireLogErrorEvent( BackupContext.getRes().getMessage( "BS_LOG_SERVER_ERROR", e.getMessage() ) );
    }
  }
  
} // end public class LogWarnCommand extends BackupBlock
