/*
 * Runnable that downloads the remote file list for a BackupTask2 and parses it into the task's
 * remote tree. It retries until it succeeds, the task is aborted, or a deadline passes. Each
 * attempt builds a FileListLog request from the user config and backup set, reads a gzip stream
 * through ExchangeCommunicationKit3, parses it and marks the task as downloaded. The start, the
 * completion and each retry are logged through task.event.
 */
package com.ixdaria.obc;

import java.io.InputStream;

import org.xml.sax.SAXException;

class RemoteListDownloader2 implements Runnable
{
	private final BackupTask2 task;

	RemoteListDownloader2(BackupTask2 task_)
	{
		task = task_;
	}

	public final void run()
    {
		long error = 0;
		// The deadline is one minute from now in debug mode and six hours otherwise. It is checked
		// only at the top of each attempt, so the last wait can run past it.
		long timeOut = ( BackupTask.debugEnabled ? System.currentTimeMillis() + 1000 * 60 : System.currentTimeMillis() + 1000 * 60 * 60 * 6);
		long retry = 1000 * 5;

		String message = task.messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES");

		task.event.fireLogInfoEvent(message);

		KeyValueEntry logInfo = new KeyValueEntry();
		logInfo.key = message;
		logInfo.value = "";
		logInfo.index = -1;
		task.event.fireLogBackupEvent(logInfo);

		if(task.isAborted(task)) return;

		while(System.currentTimeMillis() <= timeOut)
		{
			if(task.isAborted(task)) return;

            try
            {
				RemoteFileEntry userConfig = task.context.getUserConfig();
				String machineName = userConfig.getMachineName();
				String machineId = userConfig.getMachineId();
				FileListLog p = new FileListLog(machineName, machineId, task.getBackupSet(task).getId(), task.getSourceName(task), task.getStatistics(task).getJobId(), task.context);
				ExchangeCommunicationKit3 communicationKit = new ExchangeCommunicationKit3(p, task.event);
				InputStream inputStream = communicationKit.getBlockStream();
				InputStream zip = new TolerantGZIPInputStream(inputStream);

				try
				{
					(task.getRemoteTree(task)).parse(zip);

                    task.setDownloaded(task, true);

					String tmp = task.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", task.messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES"), task.messages.getMessage("BS_COMPLETE"));

					task.event.fireLogInfoEvent(tmp);

					logInfo.key = tmp;
					logInfo.value = "";
					logInfo.index = -1;
					task.event.fireLogBackupEvent(logInfo);
				}
				finally
				{
					if(zip != null) zip.close();
				}
				
				return;
			}
			catch(SAXException e)
			{
				// SAXException must be caught before Exception because it extends Exception. When
				// the task is aborted no wait happens, and the check at the top of the loop
				// returns.
				if(!task.isAborted(task))
				{
					logInfo.key = task.messages.getMessage("BS_RETRY_SENDING_BLOCK", new Long(retry / 1000));
					logInfo.value = "";
					logInfo.index = -1;
					task.event.fireLogBackupEvent(logInfo);

					task.getSleeper(task).sleep(retry);
					error+=retry;
					if(retry == 5 * 60 * 1000)
						continue;

					// The wait doubles from 5 s up to a 300 s cap: 5, 10, 20, 40, 80, 160 s, then
					// 300 s for every later failure. The generic branch below produces the same
					// sequence with Math.min.
					retry*=2;
					if(retry > 5 * 60 * 1000)
						retry = 5 * 60 * 1000;
				}
            }
            catch(Exception e)
            {
				if(!task.isAborted(task))
				{
					logInfo.key = task.messages.getMessage("BS_RETRY_SENDING_BLOCK", new Long(retry / 1000));
					logInfo.value = "";
					logInfo.index = -1;
					task.event.fireLogBackupEvent(logInfo);

					task.getSleeper(task).sleep(retry);
					error+=retry;
					retry = Math.min(retry * 2, 5 * 60 * 1000);
				}
				continue;
			}
		}
		// This is reached only when the deadline passes without a successful parse, and an aborted
		// task ends without this event.
		if(!task.isAborted(task))
			task.event.fireInterruptedBySystemEvent(task.messages.getMessage("GET_REMOTE_LIST_ERROR"));
	}
}
