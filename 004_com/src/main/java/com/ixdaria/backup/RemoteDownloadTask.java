/*
 * Loads the remote file list for its owning upload command, retrying until it succeeds, the owner
 * stops or six hours pass. Each attempt builds a file-list request from the stored account id and
 * password and the backup set's session. It then reads the gzip-compressed response into the
 * owner's remote list and marks the list loaded. Progress and errors go to both the info log and
 * the backup log through the owner's event. If time runs out while the owner is still running, the
 * job is reported as interrupted by the system.
 */
package com.ixdaria.backup;

import java.io.InputStream;

class RemoteDownloadTask
  implements Runnable
{
  private final WindowsSystemUploadCommand owner;
  
  RemoteDownloadTask(WindowsSystemUploadCommand owner)
  {
    this.owner = owner;
  }
  
  public final void run()
  {
    String startMessage = WindowsSystemUploadCommand.getMessages(this.owner).getMessage("BS_START_DOWNLOAD_REMOTE_FILES");
    
    WindowsSystemUploadCommand.getEvent(this.owner).fireLogInfoEvent(startMessage);
    LogEvent logEvent = new LogEvent();
    logEvent.message = startMessage;
    logEvent.detail = "";
    logEvent.level = -1;
    WindowsSystemUploadCommand.getEvent(this.owner).fireLogBackupEvent(logEvent);
    
    // Retry for up to six hours, doubling the delay between attempts up to five minutes.
    long timeoutMillis = 21600000L;
    long deadline = System.currentTimeMillis() + timeoutMillis;
    long maxRetryDelay = 300000L;
    long retryDelay = 5000L;
    // The deadline is checked only between attempts, so a slow attempt or a long wait can run past
    // six hours.
    while (System.currentTimeMillis() < deadline)
    {
      try
      {
        // A stop request ends the retries quietly, without the interrupted report at the end.
        if (WindowsSystemUploadCommand.isStopped(this.owner)) {
          break;
        }
        ConfigurationFile configFile = WindowsSystemUploadCommand.getConfig(this.owner).getConfigStore();
        String accountName = configFile.getId();
        String accountKey = configFile.getPassword();
        FileListRequestBase request = new FileListRequestBase(accountName, accountKey, WindowsSystemUploadCommand.getBackupSet(this.owner).getSessionId(), WindowsSystemUploadCommand.getBackupJob(this.owner), WindowsSystemUploadCommand.getOptions(this.owner).getRequestMode(), WindowsSystemUploadCommand.getConfig(this.owner));
        
        InputStream responseStream = request.openStream();
        TolerantGzipInputStream gzipStream;
        try
        {
          // If wrapping fails, the raw stream is closed here, because the finally below covers
          // only the gzip stream.
          gzipStream = new TolerantGzipInputStream(responseStream);
        }
        catch (Exception gzipError)
        {
          responseStream.close();
          throw gzipError;
        }
        try
        {
          WindowsSystemUploadCommand.getRemoteFileList(this.owner).load(gzipStream);
          // The flag is set only after load returns normally.
          WindowsSystemUploadCommand.setRemoteListLoaded(this.owner, true);
        }
        finally
        {
          gzipStream.close();
        }
        String completeMessage = WindowsSystemUploadCommand.getMessages(this.owner).getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", WindowsSystemUploadCommand.getMessages(this.owner).getMessage("BS_START_DOWNLOAD_REMOTE_FILES"), WindowsSystemUploadCommand.getMessages(this.owner).getMessage("BS_COMPLETE"));
        
        WindowsSystemUploadCommand.getEvent(this.owner).fireLogInfoEvent(completeMessage);
        logEvent.message = completeMessage;
        logEvent.detail = "";
        logEvent.level = -1;
        WindowsSystemUploadCommand.getEvent(this.owner).fireLogBackupEvent(logEvent);
        
        return;
      }
      catch (Exception e)
      {
        // Once the owner has stopped, an error is neither logged nor waited on, and the next pass
        // breaks out at the stop check.
        if (!WindowsSystemUploadCommand.isStopped(this.owner))
        {
          // The exception's message is used as the key for the resource lookup.
          logEvent.message = WindowsSystemUploadCommand.getMessages(this.owner).getMessage(e.getMessage());
          logEvent.detail = "";
          logEvent.level = -1;
          WindowsSystemUploadCommand.getEvent(this.owner).fireLogBackupEvent(logEvent);
          
          WindowsSystemUploadCommand.getEvent(this.owner).fireLogInfoEvent(WindowsSystemUploadCommand.getMessages(this.owner).getMessage(e.getMessage()));
          
          WindowsSystemUploadCommand.getSleeper(this.owner).await(retryDelay);
          // Example: the delays run 5, 10, 20, 40, 80 and 160 seconds, then 300 seconds for every
          // later retry, because 320 is capped at the five-minute maximum.
          if (retryDelay != maxRetryDelay)
          {
            retryDelay *= 2L;
            if (retryDelay > maxRetryDelay) {
              retryDelay = maxRetryDelay;
            }
          }
        }
      }
    }
    if (!WindowsSystemUploadCommand.isStopped(this.owner)) {
      WindowsSystemUploadCommand.getEvent(this.owner).fireInterruptedBySystemEvent("Cannot get remote file list");
    }
  }
}
