/*
 * Runnable that loads the remote file list for its backup task. It logs the start, then repeatedly
 * requests the list as a block stream, reads it through TolerantGZIPInputStream into the task's
 * remote tree and marks the remote side ready. Attempts continue until success, cancellation or a
 * deadline. If the deadline passes without cancellation, the task is interrupted with an error
 * event.
 */
package com.ixdaria.obc;

import java.io.InputStream;

import org.xml.sax.SAXException;

class RemoteFileDownloadTask implements Runnable
{
	private final LotusNotesBackupTask task;

	RemoteFileDownloadTask(LotusNotesBackupTask task)
	{
		this.task = task;
	}

	public final void run()
	{
		long cnt = 0;
		// First retry delay is 5 seconds; it grows only on SAXException.
		long sleep = 5000;
		// Deadline is 60000 ms (1 minute) in debug mode and 21600000 ms (6 hours) otherwise.
		long timeOut = BackupTask.debugEnabled ? System.currentTimeMillis() + 60000 : System.currentTimeMillis() + 21600000;

		String fullMsg = task.messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES");
		task.event.fireLogInfoEvent(fullMsg);
		BackupLogEvent logEvent = new BackupLogEvent();
		logEvent.key = fullMsg;
		logEvent.value = "";
		logEvent.index = -1;
		task.event.fireLogBackupEvent(logEvent);

		// Stop if the task has been cancelled
		if (LotusNotesBackupTask.isCancelled(task))
		{
			return;
		}

		while (System.currentTimeMillis() <= timeOut)
		{
			// Stop if the task has been cancelled
			if (LotusNotesBackupTask.isCancelled(task))
			{
				return;
			}

			try
			{
				BackupSet bSet = task.backupSetProvider.getBackupSet();
				String token = bSet.getToken();
				String dId = bSet.getDestinationId();
				FileListPathProvider vtp = new FileListPathProvider(token, dId, LotusNotesBackupTask.getBackupSet(task).getId(), LotusNotesBackupTask.getDateString(task), LotusNotesBackupTask.getChangeStats(task).getValue(), task.backupSetProvider);
				BlockRequestSender brs;
				brs = new BlockRequestSender(vtp, task.event);
				InputStream is1 = brs.getBlockStream();

				InputStream is2 = new TolerantGZIPInputStream(is1);
				try
				{
					LotusNotesRemoteTree tree = LotusNotesBackupTask.getRemoteTree(task);
					tree.load(is2);
					// Reached only if load completes without throwing, so a partial parse never
					// marks the remote side ready.
					LotusNotesBackupTask.setRemoteReady(task, true);

					String message = task.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", task.messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES"), task.messages.getMessage("BS_COMPLETE"));
					task.event.fireLogInfoEvent(message);
					logEvent.key = message;
					logEvent.value = "";
					logEvent.index = -1;
					task.event.fireLogBackupEvent(logEvent);
				}
				finally
				{
					if (is2 != null)
					{
						is2.close();
					}
				}
				// Returning here skips the deadline error at the end of the method.
				return;
			}
			catch (SAXException e)
			{
				// Remote list not available yet: wait and retry with a growing delay
				if (LotusNotesBackupTask.isCancelled(task))
				{
					// Breaking leads to the final check, which sees the cancellation and fires no
					// error.
					break;
				}

				// The logged delay is in seconds, e.g. 5000 ms shows as 5.
				String logMsg = task.messages.getMessage("BS_RETRY_SENDING_BLOCK", new Long(sleep / 1000));
				logEvent.key = logMsg;
				logEvent.value = "";
				logEvent.index = -1;
				task.event.fireLogBackupEvent(logEvent);
				LotusNotesBackupTask.getLock(task).waitFor(sleep);
				cnt += sleep;
				// Delay doubles per retry and is capped: 5, 10, 20, 40, 80, 160 seconds, then 320
				// is clipped to 300 and stays there.
				if (sleep != 300000)
				{
					sleep = sleep * 2;
					if (sleep > 300000)
					{
						sleep = 300000;
					}
				}
			}
			catch (Exception e)
			{
				// Fetch failed: record the cause and wait before the next attempt
				task.event.fireLogInfoEvent(String.valueOf(e));
				// Other failures wait the current delay without increasing it.
				LotusNotesBackupTask.getLock(task).waitFor(sleep);
			}
		}

		// Reached when the deadline expires or after a cancelled retry; only the deadline case is
		// reported.
		if (!LotusNotesBackupTask.isCancelled(task))
		{
			task.event.fireInterruptedBySystemEvent(task.messages.getMessage("GET_REMOTE_LIST_ERROR"));
		}
	}
}
