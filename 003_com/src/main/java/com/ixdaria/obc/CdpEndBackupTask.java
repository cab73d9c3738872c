/*
 * Sends the Cdp end-backup request and judges success by the first line of the server's reply,
 * logging any other outcome as a server error.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CdpEndBackupTask extends EndBackupTask
{
  public CdpEndBackupTask(String loginName, String password, String backupSetName, String backupJobName, int seq, String others, BackupContext sContext)
  {
    super(loginName, password, backupSetName, backupJobName, seq, others, sContext);
  }

  public final boolean isServerReplyOk(BackupSetEvent event)
  {
    // Before the response is read, await(500L) is called on a fresh TimedLatch.
    TimedLatch latch = new TimedLatch();
    latch.await(500L);
    try
    {
      InputStream in = getResponseStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      try
      {
        String reply = reader.readLine();
        // Only the exact line <Reply><OK/></Reply> counts as success. Any other line, including
        // null when the stream is empty, is logged as a server error and leads to false.
        if ("<Reply><OK/></Reply>".equals(reply))
          return true;
        event.fireLogErrorEvent(BackupContext.getMessages().getMessage("BS_LOG_SERVER_ERROR", reply));
      }
      finally
      {
        reader.close();
      }
    }
    catch (IOException e)
    {
      // An IOException on the first read triggers exactly one more attempt on a new response
      // stream. A second IOException logs its message and the method returns false.
      try
      {
        InputStream retryIn = getResponseStream();
        BufferedReader retryReader = new BufferedReader(new InputStreamReader(retryIn));
        try
        {
          String retryReply = retryReader.readLine();
          if ("<Reply><OK/></Reply>".equals(retryReply))
            return true;
          event.fireLogErrorEvent(BackupContext.getMessages().getMessage("BS_LOG_SERVER_ERROR", retryReply));
        }
        finally
        {
          retryReader.close();
        }
      }
      catch (IOException retryError)
      {
        event.fireLogErrorEvent(BackupContext.getMessages().getMessage("BS_LOG_SERVER_ERROR", retryError.getMessage()));
      }
    }
    return false;
  }

  public final String getRequestPath()
  {
    // The path is the Cdp prefix, then "CdpEndBackup.", then the client extension, then the query
    // string from the base class.
    return context.getPaths().getCdpPrefix() + "CdpEndBackup." + ClientInfo.extension + buildQueryString();
  }
}
