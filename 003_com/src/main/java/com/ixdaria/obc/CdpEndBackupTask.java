package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CdpEndBackupTask extends EndBackupTask
{
  public CdpEndBackupTask(String s, String s1, String s2, String s3, int i, String s4, BackupContext sContext)
  {
    super(s, s1, s2, s3, i, s4, sContext);
  }

  public final boolean isServerReplyOk(BackupSetEvent cgEventSink)
  {
    TimedLatch cgTimedLatch = new TimedLatch();
    cgTimedLatch.await(500L);
    try
    {
      InputStream inputstream = getResponseStream();
      BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputstream));
      try
      {
        String s = bufferedreader.readLine();
        if ("<Reply><OK/></Reply>".equals(s))
          return true;
        cgEventSink.fireLogErrorEvent(BackupContext.getMessages().getMessage("BS_LOG_SERVER_ERROR", s));
      }
      finally
      {
        bufferedreader.close();
      }
    }
    catch (IOException ioexception)
    {
      try
      {
        InputStream inputstream1 = getResponseStream();
        BufferedReader bufferedreader1 = new BufferedReader(new InputStreamReader(inputstream1));
        try
        {
          String s1 = bufferedreader1.readLine();
          if ("<Reply><OK/></Reply>".equals(s1))
            return true;
          cgEventSink.fireLogErrorEvent(BackupContext.getMessages().getMessage("BS_LOG_SERVER_ERROR", s1));
        }
        finally
        {
          bufferedreader1.close();
        }
      }
      catch (IOException ioexception1)
      {
        cgEventSink.fireLogErrorEvent(BackupContext.getMessages().getMessage("BS_LOG_SERVER_ERROR", ioexception1.getMessage()));
      }
    }
    return false;
  }

  public final String getRequestPath()
  {
    String s = context.getPaths().getCdpPrefix() + "CdpEndBackup." + ClientInfo.extension;
    return s + buildQueryString();
  }
}
