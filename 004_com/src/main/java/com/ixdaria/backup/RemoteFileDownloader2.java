/*
 * Downloads the remote file list for the running backup set on a separate Runnable and loads it
 * into the owner's file list. Each attempt builds a request with the configured login and the
 * backup source session, then reads the response through a tolerant gzip stream. Failed attempts
 * are logged, and the thread sleeps with a doubling delay capped at five minutes. It stops on
 * success, on cancel, or after six hours. A timeout without cancel is reported as an interruption.
 */
package com.ixdaria.backup;

import java.io.InputStream;

/**
 * Downloads the remote file list, retrying with a growing delay until it times out.
 */
class RemoteFileDownloader2 implements Runnable
{
  private final MapiUploadCommand owner;

  RemoteFileDownloader2(MapiUploadCommand owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
    String message = MapiUploadCommand.getResources(owner).getString("BS_START_DOWNLOAD_REMOTE_FILES");
    MapiUploadCommand.getEventSink(owner).fireLogInfoEvent(message);
    LogEvent xle = new LogEvent();
    xle.message = message;
    xle.path = "";
    xle.percent = -1;
    MapiUploadCommand.getEventSink(owner).fireLogBackupEvent(xle);
    
    // 1000 * 60 * 60 * 6 is 21,600,000 ms; the loop condition compares against this deadline
    // before every attempt.
    long downloadTimeout = 1000 * 60 * 60 * 6; // 1000 ms -> 1 sec, 60 sec -> 1 min, 60 min -> 1 hour, 6 hour.
    long giveupTime = System.currentTimeMillis() + downloadTimeout;
    long oldDelay = 1000 * 60 * 5; // 5 minutes
    // The retry delay starts at 5 s and doubles up to the 5-minute cap: 5, 10, 20, 40, 80, 160,
    // then 300 s instead of 320.
    long delay = 1000 * 5; // 5 seconds
    while (System.currentTimeMillis() < giveupTime)
    {
      try
      {
        if (MapiUploadCommand.isCancelled(owner))
        {
          break; // user cancel
        }

        // Credentials are read fresh on every attempt from the running context's configuration.
        ConfigurationFile runningBackupSetConf = MapiUploadCommand.getRunningContext(owner).getConfigurationFile();
        
        String originalAccount = runningBackupSetConf.getLoginName();
        String originalPassword = runningBackupSetConf.getPassword();
        
        GetFileListRequest2 getRemoteFileListCmd = new GetFileListRequest2(originalAccount, originalPassword,
            MapiUploadCommand.getBackupSource(owner).getSessionId(), MapiUploadCommand.getBackupSetId(owner),
            MapiUploadCommand.getOptions(owner).getOptionValue(), MapiUploadCommand.getRunningContext(owner));
        
        InputStream is = getRemoteFileListCmd.getResponseStream();
        InputStream gzis = new TolerantGzipInputStream(is);
        try
        {
          MapiUploadCommand.getFileList(owner).loadRemoteList(gzis);
          // The loaded flag is set only after loadRemoteList returns without throwing.
          MapiUploadCommand.setFileListLoaded(owner, true);
        }
        finally
        {
          // The gzip stream is closed even when loading fails, before the retry logic runs.
          gzis.close();
        }
        
        message =
          MapiUploadCommand.getResources(owner).formatWithTwoArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
            MapiUploadCommand.getResources(owner).getString("BS_START_DOWNLOAD_REMOTE_FILES"),
            MapiUploadCommand.getResources(owner).getString("BS_COMPLETE"));
        MapiUploadCommand.getEventSink(owner).fireLogInfoEvent(message);
        xle.message = message;
        xle.path = "";
        xle.percent = -1;
        MapiUploadCommand.getEventSink(owner).fireLogBackupEvent(xle);
        return;
      }
      catch (Exception ex)
      {
        // When cancelled, the error is neither logged nor slept on, and the cancel check at the
        // top of the loop then breaks out.
        if (!MapiUploadCommand.isCancelled(owner)) 
        {
          // The exception message is used as a resource key to look up the text that is logged.
          MapiUploadCommand.getEventSink(owner).fireLogInfoEvent(
              MapiUploadCommand.getResources(owner).getString(ex.getMessage()));
          xle.message = MapiUploadCommand.getResources(owner).getString(ex.getMessage());
          xle.path = "";
          xle.percent = -1;
          MapiUploadCommand.getEventSink(owner).fireLogBackupEvent(xle);
          
          // A sleep that runs past the deadline ends the loop without another attempt.
          MapiUploadCommand.getTimer(owner).sleep(delay);
          if (delay != oldDelay)
          {
            delay *= 2;
            if (delay > oldDelay)
            {
              delay = oldDelay;
            }
          }
        } 
      }
    }
    // Reaching here means the deadline passed or the user cancelled; only the deadline case is
    // reported.
    if (!MapiUploadCommand.isCancelled(owner))
    {
      MapiUploadCommand.getEventSink(owner).fireInterruptedBySystemEvent("Cannot get remote file list");
    }
  }
}
