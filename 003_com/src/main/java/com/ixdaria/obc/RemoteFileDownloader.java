/*
 * Runnable that downloads the remote file list for a backup set task and loads it into the task's
 * remote tree. It retries until it succeeds, the task is cancelled or a deadline passes. Each
 * attempt sends a file list command with the remote entry's credentials and the task's set id,
 * timestamp and session id, then parses the reply stream. Parse errors retry with a growing delay,
 * and other errors retry with the current delay. An expired deadline ends with an
 * interrupted-by-system event.
 */
package com.ixdaria.obc;

import java.io.InputStream;

import org.xml.sax.SAXException;

class RemoteFileDownloader
  implements Runnable
{

  RemoteFileDownloader(BackupSetTask backupsettask)
  {
    task = backupsettask;
  }

  public final void run()
  {
    long waited = 0L;
    long retryDelay = 5000L;
    // The deadline is one minute after start in debug mode and six hours otherwise.
    long deadline = BackupTask.debugEnabled ? System.currentTimeMillis() + 60000L : System.currentTimeMillis() + 21600000L;
    String startMessage = task.messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES");
    task.events.fireLogInfoEvent(startMessage);
    BackupLogEvent backuplogevent = new BackupLogEvent();
    backuplogevent.key = startMessage;
    backuplogevent.value = "";
    backuplogevent.index = -1;
    task.events.fireLogBackupEvent(backuplogevent);
    if(BackupSetTask.isCancelled(task))
      return;
    while(System.currentTimeMillis() <= deadline)
    {
      if(BackupSetTask.isCancelled(task))
        return;
      try
      {
        RemoteFileEntry remotefileentry = task.fileSource.getRemoteFileEntry();
        String userName = remotefileentry.getUserName();
        String password = remotefileentry.getPassword();
        GetFileListCommand command = new GetFileListCommand(userName, password, BackupSetTask.getBackupSet(task).getBackupSetId(), BackupSetTask.getTimestamp(task), BackupSetTask.getSession(task).getSessionId(), task.fileSource);
        InputStream blockStream = new BlockRequestSender(command, task.events).getBlockStream();
        InputStream inputstream = new PassthroughInputStream(blockStream);
        try
        {
          BackupSetTask.getRemoteTree(task).loadFrom(inputstream);
          // Only a fully parsed reply marks the task complete; the stream is closed either way.
          BackupSetTask.setComplete(task, true);
          String completeMessage = task.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", task.messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES"), task.messages.getMessage("BS_COMPLETE"));
          task.events.fireLogInfoEvent(completeMessage);
          backuplogevent.key = completeMessage;
          backuplogevent.value = "";
          backuplogevent.index = -1;
          task.events.fireLogBackupEvent(backuplogevent);
        }
        finally
        {
          if(inputstream != null)
            inputstream.close();
        }
        return;
      }
      catch(SAXException saxexception)
      {
        if(!BackupSetTask.isCancelled(task))
        {
          backuplogevent.key = task.messages.getMessage("BS_RETRY_SENDING_BLOCK", new Long(retryDelay / 1000L));
          backuplogevent.value = "";
          backuplogevent.index = -1;
          task.events.fireLogBackupEvent(backuplogevent);
          BackupSetTask.getSleeper(task).pause(retryDelay);
          waited += retryDelay;
          // retry with a doubling delay, capped at five minutes
          if(retryDelay != 300000L)
          {
            // The delay doubles from 5 s through 10, 20, 40, 80 and 160 s, then is capped at 300
            // s.
            retryDelay *= 2L;
            if(retryDelay > 300000L)
              retryDelay = 300000L;
          }
        }
      }
      catch(Exception exception)
      {
        if(!BackupSetTask.isCancelled(task))
        {
          task.events.fireLogInfoEvent(String.valueOf(exception));
          // Other errors wait the current delay without growing it.
          BackupSetTask.getSleeper(task).pause(retryDelay);
        }
      }
    }
    if(!BackupSetTask.isCancelled(task))
      task.events.fireInterruptedBySystemEvent(task.messages.getMessage("GET_REMOTE_LIST_ERROR"));
  }

  private final BackupSetTask task;
}
