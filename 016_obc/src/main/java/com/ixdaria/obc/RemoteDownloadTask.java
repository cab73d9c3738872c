package com.ixdaria.obc;

import java.io.InputStream;

/**
 * A Runnable to download all files from the remote server to a local directory.
 */
class RemoteDownloadTask implements Runnable
{
 private final RemoteBackupSet owner;

 RemoteDownloadTask(RemoteBackupSet inOwner)
 {
  owner = inOwner;
 }

 public final void run()
 {
  String message = RemoteBackupSet.getRes(owner).getMessage("BS_START_DOWNLOAD_REMOTE_FILES");
  RemoteBackupSet.getEvent(owner).fireLogInfoEvent(message);
  BackupLogEvent logMsgEvent = new BackupLogEvent();
  logMsgEvent.message = message;
  logMsgEvent.fileName = "";
  logMsgEvent.type = -1;
  RemoteBackupSet.getEvent(owner).fireLogBackupEvent(logMsgEvent);

  // retry the download until success in 6 hours time max
  final long totalMs = 6 * 60 * 60 * 1000l, maxRetryWaitMs = 5 * 60 * 1000l;
  // Retries end 6 hours after the first attempt. The deadline is checked only before each attempt.
  long failEndTime = System.currentTimeMillis() + totalMs;
  // The wait doubles from 5 s: 5, 10, 20, 40, 80, 160, then capped at 300 s (320 s would exceed
  // it).
  long retryWaitMs = 5000l;

  while (System.currentTimeMillis() < failEndTime)
  {
   try
   {
    // Checked before every attempt, so an interrupt stops further retries.
    if (RemoteBackupSet.isInterrupted(owner))
     break;

    ConfigStore configStore = RemoteBackupSet.getClient(owner).getConfigStore();
    String usr = configStore.getUserName(), domain = configStore.getDomain();
    InputStream in = new RemoteFileListRequest(usr, domain, RemoteBackupSet.getSettings(owner).getCredential(), RemoteBackupSet.getServerInfo(owner), RemoteBackupSet.getRequestCounter(owner).nextValue(), RemoteBackupSet.getClient(owner)).getInputStream();
    // Closed in the finally block whether or not restore fails.
    InputStream uncloseableIn = new CloseableStream(in);
    try
    {
     RemoteBackupSet.getRestorer(owner).restore(uncloseableIn);
     // Set only once restore has returned normally.
     RemoteBackupSet.setDownloaded(owner, true);
    }
    finally
    {
     uncloseableIn.close();
    }

    String status = RemoteBackupSet.getRes(owner).formatMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", RemoteBackupSet.getRes(owner).getMessage("BS_START_DOWNLOAD_REMOTE_FILES"), RemoteBackupSet.getRes(owner).getMessage("BS_COMPLETE"));
    RemoteBackupSet.getEvent(owner).fireLogInfoEvent(status);
    logMsgEvent.message = status;
    logMsgEvent.fileName = "";
    logMsgEvent.type = -1;
    RemoteBackupSet.getEvent(owner).fireLogBackupEvent(logMsgEvent);
    return;    // Download success
   }
   catch (Exception e)
   {
    // An interrupt ends the loop without logging the exception.
    if (RemoteBackupSet.isInterrupted(owner)) // exception probably because the backup session was interrupted
     break;
    // The exception message is used as the resource key.
    logMsgEvent.message = RemoteBackupSet.getRes(owner).getMessage(e.getMessage());
    logMsgEvent.fileName = "";
    logMsgEvent.type = -1;
    RemoteBackupSet.getEvent(owner).fireLogBackupEvent(logMsgEvent);
    RemoteBackupSet.getEvent(owner).fireLogInfoEvent(RemoteBackupSet.getRes(owner).getMessage(e.getMessage()));
    RemoteBackupSet.getSleeper(owner).sleep(retryWaitMs);   // Exception, wait a while and retry the download again
    if (retryWaitMs != maxRetryWaitMs)
    {
     retryWaitMs *= 2;  // Double the wait time for next retry, but wait no longer than max
     if (retryWaitMs > maxRetryWaitMs)
      retryWaitMs = maxRetryWaitMs;
    }
   }
  }

  // exceed the total interval of retries or because of an interruption

  // Only inform parent of failure if it's not because of an interruption
  if (!RemoteBackupSet.isInterrupted(owner))
   RemoteBackupSet.getEvent(owner).fireInterruptedBySystemEvent("Cannot get remote file list");
 }
}
