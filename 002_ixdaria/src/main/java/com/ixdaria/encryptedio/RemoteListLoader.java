package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.bset.rpc.StartBackup;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * <code>RemoteListLoader</code> handles the loading of<br>
 * the remote backup list from the appServer.
 * The object of this class is run in<br>
 * the background, which servers as a step inside the backup<br>
 * function. 
 **/
class RemoteListLoader implements Runnable
{

  private final BackupSetTask backupSet;
  private final String message;


  /**
   * Constructor of a <code> RemoteListLoader </code> object.
   * @param backupSet A <code> BackupSetTask </code> object, indicating<br>
   * the parent object that is running the backup task.
   * @param message The message logged when loading starts.
   **/
  RemoteListLoader(BackupSetTask backupSet, String message)
  { 
    this.backupSet = backupSet;
    this.message = message;
  }

    
  /**
   * The main method is a worker method of a thread.
   **/
  public void run()
  {
    // A task that is already cancelled does not contact the server at all.
    if(backupSet.cancelled)return;

    BufferedReader reader = null;
      
    try
    {
      ClientCredentials param = backupSet.context.getClientCredentials();
      String requestName = param.getLoginName();						
      String password = param.getPassword();						

      RetryingSender retrySender = new RetryingSender(new StartBackup(
	requestName,
	password,					
	backupSet.backupSet.getId(), 
	backupSet.sessionName,
        backupSet.getRpcMode(),
	backupSet.runInfo.getId(),
	backupSet.context));

      InputStream rawStream = retrySender.openStream();

      // A null stream ends the load silently, without firing an error event.
      if(rawStream == null)return;

      reader = 
	new BufferedReader(new InputStreamReader(rawStream));
      
      // the first line of the reply is not used
      reader.readLine();

      // Any file in the working directory named after the backup set id is deleted before the
      // remote list is loaded.
      File bfile = new File(backupSet.context.getWorkingDir(), backupSet.backupSet.getId());
      
      if(FileOps.exists(bfile))
      {
	FileOps.delete(bfile);
      }

      try
      {
	LogBackupEvent lbackupevent = new LogBackupEvent();

      	lbackupevent.message = message;
      	lbackupevent.detail = "";
      	lbackupevent.code = -1;
			
      	backupSet.backupEvent.fireLogBackupEvent(lbackupevent);
      	backupSet.backupEvent.fireLogInfoEvent(message);

        backupSet.remoteFileTree = new com.ixdaria.obc.core.bset.file.RemoteBdb(
          backupSet.context,
          backupSet.backupSet,
          backupSet.backupSet.getTempDir().getAbsolutePath(), 
          backupSet.backupEvent,
	  backupSet.sessionName,
	  message);
	
	backupSet.remoteFileTree.load();
	// remoteMode becomes true only after the remote list has loaded without error.
	backupSet.remoteMode = true;
      }catch (Exception ce)
      {
      	// Failures caused by cancellation are not reported, and the tree reference is then left
      	// unchanged.
      	if(!backupSet.cancelled)
      	{
	  backupSet.remoteFileTree = null;
      	  backupSet.backupEvent.fireInterruptedByErrorEvent(backupSet.resource.getMessage("GET_REMOTE_LIST_ERROR"));
      	}
      }
    }
    catch (Exception e)
    {
      backupSet.backupEvent.fireInterruptedByErrorEvent(e.getMessage());
    }
    finally
    {
      // Errors while closing are ignored so they cannot replace the outcome of the load.
      try
      {
	if (reader != null)
	{
	  reader.close();
	}
      }
      catch (Exception ex)
      {
      }
    }

  }

}
