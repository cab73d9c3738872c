package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.event.LogMessage;
import com.ixdaria.obc.core.bset.rpc.ErrorLogRpc;
import com.ixdaria.obc.core.bset.rpc.InfoLogRpc;
import com.ixdaria.obc.core.bset.rpc.WarnLogRpc;

import java.io.File;

/**
 * The <code> LogEventHandler </code> class implements the event handler for<br>
 * the <coge> BackupSetTask </code> class.
 * @see BackupSetTask
 **/
class LogEventHandler extends BackupSetEventAdapter
{
  /**
   * Every handler works on shared fields of this task. Apart from onFileDone, each is synchronized
   * on this handler, so the updates to stopMessageKey and cancelled do not interleave.
   */
  private final BackupSetTask backupSet;

  LogEventHandler(BackupSetTask backupSet)
  {
    super();
    this.backupSet = backupSet;
  }
    
  /**
   * This is an event handler called when an internal event<br>
   * occurred and need to show up in the backup log.
   * @param event An instance of <code> ListenerEvent </code> wrapping the<br>
   * event information.
   **/
  public synchronized void logInfo(ListenerEvent event)
  {
    // A LogMessage carries a separate detail; any other data falls back to the event's string
    // form. In seed load mode the text is wrapped with the seed load label. Info neither fires a
    // backup event nor touches the stop key.
    Object object = event.getData();
      
    if (object instanceof LogMessage)
    {
      LogMessage messageobj = (LogMessage) object;
      String message = messageobj.getText();

      if (backupSet.seedLoadMode)
      {
        message = backupSet.resource.getMessage("BS_GENERAL_MSG",
          backupSet.resource.getMessage("BS_SEED_LOAD"), message);
      }

      backupSet.preBackup.info(message, messageobj.getDetail());
    }
    else
    {
      String message = event.toString();
      if (backupSet.seedLoadMode)
      {
        message = backupSet.resource.getMessage("BS_GENERAL_MSG",
          backupSet.resource.getMessage("BS_SEED_LOAD"), message);
      }

      backupSet.preBackup.info(message);          
    }
  }
    
  /**
   * This is an event handler called when an internal warning<br>
   * event occurred and need to show up in the backup log.
   * @param event An instance of <code> ListenerEvent </code> wrapping the<br>
   * event information.
   **/
  public synchronized void logWarn(ListenerEvent event)
  {
    Object object = event.getData();

    String message = "";
    if (object instanceof LogMessage)
    {
      LogMessage messageobj = (LogMessage) object;
      message = messageobj.getText();

      if (backupSet.seedLoadMode)
      {
        message = backupSet.resource.getMessage("BS_GENERAL_MSG",
          backupSet.resource.getMessage("BS_SEED_LOAD"), message);
      }

      backupSet.preBackup.warn(message, messageobj.getDetail());
    }
    else
    {
      message = event.toString();

      if (backupSet.seedLoadMode)
      {
        message = backupSet.resource.getMessage("BS_GENERAL_MSG",
        backupSet.resource.getMessage("BS_SEED_LOAD"), message);
      }

      backupSet.preBackup.warn(message);
    }

    // The backup event always has an empty detail and code -1, even when the LogMessage had a
    // detail.
    LogBackupEvent logBackupEvent = new LogBackupEvent();

    logBackupEvent.message = message;
    logBackupEvent.detail = "";
    logBackupEvent.code = -1;

    backupSet.backupEvent.fireLogBackupEvent(logBackupEvent);

    // Only a plain success becomes success-with-warning, so a warning never overrides an error or
    // stop reason that is already recorded.
    if (backupSet.stopMessageKey.equals("BS_STOP_SUCCESS"))
    {
      backupSet.stopMessageKey = "BS_STOP_SUCCESS_WITH_WARNING";
    }

    backupSet.backupEvent.fireLogServerWarnEvent(message);
  }

  
  /**
   * This is an event handler called when an internal error<br>
   * occurred and need to show up in the backup log.
   * @param event An instance of <code> ListenerEvent </code> wrapping the<br>
   * event information.
   **/
  public synchronized void logError(ListenerEvent event)
  {
    Object object = event.getData();
    String message = "";
      
    if (object instanceof LogMessage)
    {
      LogMessage messageobj = (LogMessage) object;
      message = messageobj.getText();

      if (backupSet.seedLoadMode)
      {
        message = backupSet.resource.getMessage("BS_GENERAL_MSG",
          backupSet.resource.getMessage("BS_SEED_LOAD"), message);
      }

      backupSet.preBackup.error(message, messageobj.getDetail());
    }
    else
    {
      // For an Exception getMessage() is used, or its string form when it has no message.
      if (object instanceof Exception)
      {
        message = ((Exception) object).getMessage();
        if (message == null)
        {
          message = object.toString();
        }
      }
      else
      {
        message = event.toString();
      }

      if (backupSet.seedLoadMode)
      {
        message = backupSet.resource.getMessage("BS_GENERAL_MSG",
        backupSet.resource.getMessage("BS_SEED_LOAD"), message);
      }

      backupSet.preBackup.error(message);
    }

    LogBackupEvent logBackupEvent = new LogBackupEvent();

    logBackupEvent.message = message;
    logBackupEvent.detail = "";
    logBackupEvent.code = -1;

    backupSet.backupEvent.fireLogBackupEvent(logBackupEvent);

    // Unconditionally set, so an error replaces any earlier stop key, including
    // success-with-warning.
    backupSet.stopMessageKey = "BS_STOP_SUCCESS_WITH_ERROR";

    backupSet.backupEvent.fireLogServerErrorEvent(message);
  }

  /**
   * This is an event handler called when an internal event<br>
   * occurred and need to show up in the appServer backup log.
   * @param event An instance of <code> ListenerEvent </code> wrapping the<br>
   * event information.
   **/
  public synchronized void sendRpcInfo(ListenerEvent event)
  {
    // Sends the message to the server under the user's credentials. No local log event is fired,
    // unlike the warn and error variants below.
    ClientCredentials param = backupSet.context.getUserCredentials();
    String userName = param.getUserName();						
    String password = param.getPassword();						

    String message = event.toString();
    if (backupSet.seedLoadMode)
    {
      message = backupSet.resource.getMessage("BS_GENERAL_MSG",
        backupSet.resource.getMessage("BS_SEED_LOAD"), message);
    }

    InfoLogRpc logRpc = new InfoLogRpc(
      userName,
      password,
      backupSet.backupSet.getId(),
      backupSet.sessionName,
      message,
      backupSet.context);	
		
    logRpc.send(backupSet.backupEvent);
  }
	
  /**
   * This is an event handler called when an internal event<br>
   * occurred and need to show up in the appServer backup log.
   * @param event An instance of <code> ListenerEvent </code> wrapping the<br>
   * event information.
   **/
  public synchronized void sendRpcWarn(ListenerEvent event)
  {
    ClientCredentials param = backupSet.context.getUserCredentials();
    String userName = param.getUserName();						
    String password = param.getPassword();						

    String message = event.toString();
    if (backupSet.seedLoadMode)
    {
      message = backupSet.resource.getMessage("BS_GENERAL_MSG",
        backupSet.resource.getMessage("BS_SEED_LOAD"), message);
    }

    WarnLogRpc logRpc = new WarnLogRpc(
      userName,
      password,
      backupSet.backupSet.getId(),
      backupSet.sessionName,
      message,
      backupSet.context);	
		
    logRpc.send(backupSet.backupEvent);
    
    // After the server RPC, the warning is also raised locally.
    backupSet.backupEvent.fireLogLocalWarnEvent(message);
  }
	
  /**
   * This is an event handler called when an internal event<br>
   * occurred and need to show up in the appServer backup log.
   * @param event An instance of <code> ListenerEvent </code> wrapping the<br>
   * event information.
   **/
  public synchronized void sendRpcError(ListenerEvent event)
  {
    ClientCredentials param = backupSet.context.getUserCredentials();
    String userName = param.getUserName();						
    String password = param.getPassword();						

    String message = event.toString();
    if (backupSet.seedLoadMode)
    {
      message = backupSet.resource.getMessage("BS_GENERAL_MSG",
        backupSet.resource.getMessage("BS_SEED_LOAD"), message);
    }

    ErrorLogRpc logRpc = new ErrorLogRpc(
      userName,
      password,
      backupSet.backupSet.getId(),
      backupSet.sessionName,
      message,
      backupSet.context);	
		
    logRpc.send(backupSet.backupEvent);
    
    // After the server RPC, the error is also raised locally.
    backupSet.backupEvent.fireLogLocalErrorEvent(message);
  }

  /**
   * The handler is triggered when the backup of the back set stops due to reasons such as<br>
   * disconnection from the server.
   * @param event An instance of <code> ListenerEvent </code> wrapping the<br>
   * event information.
   **/
  public synchronized void stopBySystemError(ListenerEvent event)
  {
    // Like the other stop handlers: it cancels whichever file trees exist, releases the log lock,
    // records its own stop key and marks the task cancelled.
    if(backupSet.remoteFileTree != null)backupSet.remoteFileTree.cancel();
    if(backupSet.localFileTree != null)backupSet.localFileTree.cancel();

    backupSet.logLock.release();

    backupSet.stopMessageKey = "BS_STOP_BY_SYSTEM_ERROR";
    backupSet.cancelled = true; 
  }

  
  /**
   * The handler is called when the back set is stopped by the<br>
   * user.
   * @param event An instance of <code> ListenerEvent </code> wrapping the<br>
   * event information.
   **/
  public synchronized void stopByUser(ListenerEvent event)
  {     
    if(backupSet.remoteFileTree != null)backupSet.remoteFileTree.cancel();
    if(backupSet.localFileTree != null)backupSet.localFileTree.cancel();

    backupSet.logLock.release();

    backupSet.stopMessageKey = "BS_STOP_BY_USER";
    backupSet.cancelled = true;
  }

  
  /**
   * The handler will be called when the back set is stopped by<br>
   * quota control.
   * @param event An instance of <code> ListenerEvent </code> wrapping the<br>
   * event information.
   **/
  public synchronized void stopByQuota(ListenerEvent event)
  {     
    if(backupSet.remoteFileTree != null)backupSet.remoteFileTree.cancel();
    if(backupSet.localFileTree != null)backupSet.localFileTree.cancel();

    backupSet.logLock.release();

    // The error is logged only on the first quota stop. Later quota events find the key already
    // set and stay silent.
    if(!backupSet.stopMessageKey.equals("BS_STOP_BY_QUOTA_EXCEEDED"))
    {
      backupSet.backupEvent.fireLogErrorEvent(event.getData().toString());  
    }

    backupSet.stopMessageKey = "BS_STOP_BY_QUOTA_EXCEEDED";
    
    backupSet.cancelled = true;
  }


  /**
   * The handler is called when the backup of the back set stops due to scheduler.
   * @param event An instance of <code> ListenerEvent </code> wrapping the<br>
   * event information.
   **/
  public synchronized void stopByScheduler(ListenerEvent event)
  {
    if(backupSet.remoteFileTree != null)backupSet.remoteFileTree.cancel();
    if(backupSet.localFileTree != null)backupSet.localFileTree.cancel();

    backupSet.logLock.release();

    backupSet.stopMessageKey = "BS_STOP_BY_SCHEDULER";
    backupSet.cancelled = true; 
  }

  
  /**
   * The handler is called when the schedule job of the back set<br>
   * is still working and another instance of backup set job is<br>
   * requested.
   * <br>
   * The new job maybe a user request job or a scheduled job<br>
   * and the new task will be canceled to prevent job colision.
   * @param event An instance of <code> ListenerEvent </code> wrapping the<br>
   * event information.
   **/
  public synchronized void stillRunning(ListenerEvent event)
  {     
    if(backupSet.remoteFileTree != null) backupSet.remoteFileTree.cancel();
    if(backupSet.localFileTree != null) backupSet.localFileTree.cancel();

    backupSet.stopMessageKey = "BS_STILL_RUNNING";

    backupSet.logLock.release();

    backupSet.cancelled = true;
  }

  
  /**
   * This handler will be triggered when the snapshot<br>
   * creation starts.
   * @param event An instance of <code> ListenerEvent </code> wrapping the<br>
   * backup task.
   **/
  public synchronized void snapshotStarted(ListenerEvent event)
  {
    // Each snapshot notice goes to three places: a backup event with code -1, the local info log
    // and the server info log.
    String message = backupSet.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
        backupSet.resource.getMessage("SC_SNAPSHOT_START"));

    LogBackupEvent lbackupevent = new LogBackupEvent();
    lbackupevent.message = message;
    lbackupevent.detail = "";
    lbackupevent.code = -1;
    													
    backupSet.backupEvent.fireLogBackupEvent(lbackupevent);
    backupSet.backupEvent.fireLogInfoEvent(message);
    backupSet.backupEvent.fireLogServerInfoEvent(message);
  }


  /**
   * This handler will be triggered when the snapshot<br>
   * creation ends.
   * @param event An instance of <code> ListenerEvent </code> wrapping the<br>
   * backup task.
   **/
  public synchronized void snapshotCreated(ListenerEvent event)
  {

    String message = backupSet.resource.getMessage("SC_SNAPSHOT_CREATED");

    LogBackupEvent lbackupevent = new LogBackupEvent();
    lbackupevent.message = message;
    lbackupevent.detail = "";
    lbackupevent.code = -1;

    backupSet.backupEvent.fireLogBackupEvent(lbackupevent);
    backupSet.backupEvent.fireLogInfoEvent(message);
    backupSet.backupEvent.fireLogServerInfoEvent(message);
  }


  /**
   * This handler will be triggered when a snapshot<br>
   * is deleted.
   * @param event An instance of <code> ListenerEvent </code> wrapping the<br>
   * backup task.
   **/
  public synchronized void snapshotDeleted(ListenerEvent event)
  {               
    String volume = event.toString();

    // The event text is a snapshot id and is mapped to its volume. A trailing separator is added
    // for display, so "C:" is shown as "C:\" on Windows.
    String volumePath = backupSet.shadowCopy.getIDToVolume(volume);

    if (!volumePath.endsWith(File.separator))
    {
      volumePath = volumePath + File.separator;
    }

    String message = backupSet.resource.getMessage("SC_SNAPSHOT_DELETE",
        volumePath);

    LogBackupEvent lbackupevent = new LogBackupEvent();
    lbackupevent.message = message;   
    lbackupevent.detail = "";
    lbackupevent.code = -1;
    													
    backupSet.backupEvent.fireLogBackupEvent(lbackupevent);
    backupSet.backupEvent.fireLogInfoEvent(message);
    backupSet.backupEvent.fireLogServerInfoEvent(message);
  }
  

  /**
   * This handler will be triggered when a volume<br>
   * is invalid.
   **/
  public synchronized void warnVolumeInvalid(ListenerEvent event)
  {
    // Raised as a local warning only, with no backup event and no server log.
    String message =  backupSet.resource.getMessage("SC_VOL_INVALID", event.toString());

    backupSet.backupEvent.fireLogWarnEvent(message);
  }


  /**
   * This handler will be triggered when a volume of<br>
   * snapshot is invalid.
   * @param event An instance of <code> ListenerEvent </code> wrapping the<br>
   * backup task.
   **/
  public synchronized void warnVolumeInvalidAgain(ListenerEvent event)
  {
     String message =  backupSet.resource.getMessage("SC_VOL_INVALID", event.toString());

     backupSet.backupEvent.fireLogWarnEvent(message);
  }


  /**
   * This is an event handler called when retrying<br>
   * sending data to the appServer.
   * @param event An instance of <code> ListenerEvent </code> wrapping the<br>
   * event information.
   **/
  public synchronized void retryNotice(ListenerEvent event)
  {
     String message =  backupSet.resource.getMessage("SC_RETRY_MSG", event.toString());

     LogBackupEvent lbackupevent = new LogBackupEvent();
     lbackupevent.message = message;   
     lbackupevent.detail = "";
     lbackupevent.code = -1;
											
     backupSet.backupEvent.fireLogBackupEvent(lbackupevent);
     backupSet.backupEvent.fireLogInfoEvent(message);
     backupSet.backupEvent.fireLogServerInfoEvent(message);
  }

  
  /**
   * Logs the event message to the backup log unless the<br>
   * context suppresses it.
   * @param event An instance of <code> ListenerEvent </code> wrapping the<br>
   * event information.
   **/
  public synchronized void logInfoIfAllowed(ListenerEvent event)
  {
  	// When the context suppresses logging, the event is dropped entirely.
  	if(!backupSet.context.isLogSuppressed())
  	{
  		String message = event.toString();
            
  		LogBackupEvent lbackupevent = new LogBackupEvent();
  		lbackupevent.message = message;
  		lbackupevent.detail = "";
  		lbackupevent.code = -1;
  												
  		backupSet.backupEvent.fireLogBackupEvent(lbackupevent);
  		backupSet.backupEvent.fireLogInfoEvent(message);
  	}
  }
  
	public synchronized void onStatusMessage(ListenerEvent event) {
		// The offsite handlers do nothing when no offsite task is attached.
		if (backupSet.offsiteTask != null) {
			String message = event.toString();
			backupSet.offsiteTask.showStatus(message);
		}
	}

	public synchronized void onProgressMessage(ListenerEvent event) {
		if (backupSet.offsiteTask != null) {
			String message = event.toString();
			backupSet.offsiteTask.showProgress(message);
		}
	}

	public synchronized void onWarningMessage(ListenerEvent event) {
		if (backupSet.offsiteTask != null) {
			String message = event.toString();
			backupSet.offsiteTask.showWarning(message);
		}
	}
	
	public synchronized void onDetailMessage(ListenerEvent event) {
		if (backupSet.offsiteTask != null) {
			String message = event.toString();
			backupSet.offsiteTask.showDetail(message);
		}
	}

	public synchronized void onNoticeMessage(ListenerEvent event) {
		if (backupSet.offsiteTask != null) {
			String message = event.toString();
			backupSet.offsiteTask.showNotice(message);
		}
	}

	public synchronized void onChecksumFile(ListenerEvent event) {
		if (backupSet.offsiteTask != null) {
			FileEntry fi = (FileEntry) event.getData();
			long size = fi.getFileSize();

			// The tag is "[CD]" for a delta checksum file, "[C]" for another checksum pair file,
			// and empty for anything else.
			String type = "";
            if(fi.isChecksumPairFile())
            {
                if (fi.isDeltaChecksumFile())
                {
                    type = "[CD]";
                }
                else
                {
                    type = "[C]";
                }
            }

			backupSet.offsiteTask.checksumFile(fi, type, size);
		}
	}

	public synchronized void onDeltaFile(ListenerEvent event) {
		if (backupSet.offsiteTask != null) {
			FileEntry fi = (FileEntry) event.getData();
			long size = fi.getFileSize();

			String type = "";
            if(fi.isChecksumPairFile())
            {
                if (fi.isDeltaChecksumFile())
                {
                    type = "[CD]";
                }
                else
                {
                    type = "[C]";
                }
            }
            else if(fi.isDeltaFile())
            {
            	// A delta file is tagged with its own type in brackets, so type "T" gives "[T]".
            	type = "[" + fi.getType() + "]";                
            }

			backupSet.offsiteTask.deltaFile(fi, type, size);
		}
	}

	public synchronized void onFileStarted(ListenerEvent event) {
		if (backupSet.offsiteTask != null) {
			FileEntry fi = (FileEntry) event.getData();
			long size = fi.getFileSize();

			String type = "";

			backupSet.offsiteTask.fileStarted(fi, type, size);
		}
	}

	public void onFileDone(ListenerEvent event) {
		if (backupSet.offsiteTask != null) {
			FileEntry fi = (FileEntry) event.getData();
			long size = fi.getFileSize();
            String type = fi.getType();

			backupSet.offsiteTask.fileDone(fi, type, size);
		}
	}

	public synchronized void onMetaFileStarted(ListenerEvent event) {
		if (backupSet.offsiteTask != null) {
			BackupFile bf = (BackupFile) event.getData();
			long size = bf.getFileSize();
			String type = "";

			backupSet.offsiteTask.metaFileStarted(bf, type, size);
		}
	}

	public synchronized void onMetaFileDone(ListenerEvent event) {
		if (backupSet.offsiteTask != null) {
			BackupFile bf = (BackupFile) event.getData();
			long size = bf.getFileSize();
			String type = "";

			backupSet.offsiteTask.metaFileDone(bf, type, size);
		}
	}
  
  /**
   * The handler is called when the back set is stopped by error
   * @param event An instance of <code> ListenerEvent </code> wrapping the<br>
   * event information.
   **/
  public synchronized void stopByError(ListenerEvent event)
  {
    // Does not change stopMessageKey, so the stop key set earlier is kept. The error event
    // receives the event object itself.
    if (backupSet.remoteFileTree != null) {
      backupSet.remoteFileTree.cancel();
    }
    if (backupSet.localFileTree != null) {
      backupSet.localFileTree.cancel();
    }

    backupSet.logLock.release();

    backupSet.cancelled = true;
    
    backupSet.backupEvent.fireLogErrorEvent(event);
  }
  
  
  /**
   * Does not change stopMessageKey. It logs the fixed text "USER_LOCKED" as the error.
   */
  public synchronized void stopByUserLocked(ListenerEvent event)
  {     
	  if(backupSet.remoteFileTree != null) backupSet.remoteFileTree.cancel();
	  if(backupSet.localFileTree != null) backupSet.localFileTree.cancel();

	  backupSet.logLock.release();

	  backupSet.cancelled = true;
	  backupSet.backupEvent.fireLogErrorEvent("USER_LOCKED");
  }

}
