/*
 * Downloads a backup job's remote file list, retrying until it succeeds, the job is stopped or six
 * hours pass. Each attempt uses the configured id and password to open a FileListRequestBase
 * stream, wraps it in a ListInputStream and has the job's file list read from it, then marks the
 * list ready and logs completion. After a failed attempt the error is logged and the thread waits
 * on the job's pause gate, with the wait doubling from five seconds up to five minutes. If time
 * runs out without a stop, an interrupted-by-system event is fired.
 */
package com.ixdaria.backup;

import java.io.InputStream;

class RemoteFileDownloader implements Runnable
{
	private final BackupJobController owner;
	
	RemoteFileDownloader(BackupJobController owner)
	{
		this.owner = owner;
	}
	
	public final void run()
	{
		// Prepare download
		String msg = BackupJobController.getMessages(owner).getString("BS_START_DOWNLOAD_REMOTE_FILES");
		BackupJobController.getBackupEvent(owner).fireLogInfoEvent(msg);
		
		LogEvent eo = new LogEvent();
		eo.message = msg;
		eo.detail = "";
		eo.level = -1;
		
		BackupJobController.getBackupEvent(owner).fireLogBackupEvent(eo);
		
		// Retry settings
		long timeOutMillis = 21600000L;
		// 21600000 ms is six hours, counted from before the first attempt.
		long expireTime = System.currentTimeMillis() + timeOutMillis;
		// Example wait sequence in seconds: 5, 10, 20, 40, 80, 160, then 320 is capped to 300 and
		// stays there.
		long MAX_RETRY_INTERVAL = 5000 * 60;
		long retryInterval = 5000;
		
		while (System.currentTimeMillis() < expireTime)
		{
			try
			{
				// Completed, if required to stop
				if (BackupJobController.isStopped(owner))
				{
					break;
				}
				
				// Retrieve settings
				ConfigurationFile cfg = BackupJobController.getOwner(owner).getConfiguration();
				String loginName = cfg.getId();
				String password = cfg.getPassword();
				
				InputStream fis = null;
				InputStream bis = null;
				
				// Get an input stream of the file list
				fis = new FileListRequestBase(loginName, password, BackupJobController.getBackupSet(owner).getSessionId(), 
						BackupJobController.getBackupDate(owner), BackupJobController.getBackupSetInfo(owner).getBackupSetId(), BackupJobController.getOwner(owner)).openStream();
				bis = new ListInputStream(fis);
				
				try
				{
					// Write the file list to disk
					BackupJobController.getFileList(owner).readFrom(bis);
					// The list is marked ready only after readFrom has returned, and the stream is
					// closed whether or not it did.
					BackupJobController.setFileListReady(owner, true);
				}
				finally
				{
					bis.close();
				}
				
				msg = BackupJobController.getMessages(owner).formatWithArgs("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", 
						BackupJobController.getMessages(owner).getString("BS_START_DOWNLOAD_REMOTE_FILES"), 
						BackupJobController.getMessages(owner).getString("BS_COMPLETE"));
				BackupJobController.getBackupEvent(owner).fireLogInfoEvent(msg);
				
				eo.message = msg;
				eo.detail = "";
				eo.level = -1;
				
				BackupJobController.getBackupEvent(owner).fireLogBackupEvent(eo);
				
				// Completed
				return;
			}
			catch(Exception e)
			{
				// Completed, if required to stop
				if (BackupJobController.isStopped(owner))
				{
					break;
				}
				
				// Otherwise, retry in a while
				msg = BackupJobController.getMessages(owner).getString(e.getMessage());
				BackupJobController.getBackupEvent(owner).fireLogInfoEvent(msg);
				
				eo.message = msg;
				eo.detail = "";
				eo.level = -1;
				
				BackupJobController.getBackupEvent(owner).fireLogBackupEvent(eo);
				
				BackupJobController.getPauseGate(owner).await(retryInterval);
				
				// Increase the interval
				if (retryInterval != MAX_RETRY_INTERVAL)
				{
					retryInterval = retryInterval * 2;
					
					if (retryInterval > MAX_RETRY_INTERVAL)
					{
						retryInterval = MAX_RETRY_INTERVAL;
					}
				}
			}
		}
		
		// Getting here without a stop means the six-hour window ran out.
		if (!BackupJobController.isStopped(owner))
		{
			// Downloading this list has taken too long
			BackupJobController.getBackupEvent(owner).fireInterruptedBySystemEvent("Cannot get remote file list");
		}
	}
}
