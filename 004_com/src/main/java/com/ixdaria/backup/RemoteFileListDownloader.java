/*
 * Downloads and parses the remote file list for a backup task, retrying for up to six hours. Each
 * attempt parses a gzip response into the task's remote tree and marks the download as done. Start
 * and completion are each reported as an info event and as a log event. After a failure it waits
 * on the task's stop lock, backing off from 5 seconds up to 300. Cancellation ends the loop, and
 * running out of time interrupts the task.
 */
package com.ixdaria.backup;

import java.io.InputStream;

class RemoteFileListDownloader implements Runnable
{
	private final LotusNotesBackupTask task;

	RemoteFileListDownloader(LotusNotesBackupTask task)
	{
		this.task = task;
	}

	public final void run()
	{
		String msg = LotusNotesBackupTask.getResources(task).getString("BS_START_DOWNLOAD_REMOTE_FILES");
		LotusNotesBackupTask.getBackupEvent(task).fireLogInfoEvent(msg);

		LogEvent le = new LogEvent();
		le.message = msg;
		le.detail = "";
		le.level = -1;
		LotusNotesBackupTask.getBackupEvent(task).fireLogBackupEvent(le);

		// 6*60*60*1000 = 21600000 ms; the deadline is fixed before the first attempt, so the retry
		// waits count against it.
		long to = 6 * 60 *60 *1000l, t1 = System.currentTimeMillis() + to;
		InputStream in, gin;
		int msecs = 5000, WAIT = 300000;

		while (t1 > System.currentTimeMillis())
		{
			try
			{
				if (LotusNotesBackupTask.isCancelled(task))
					break;

				ConfigurationFile config = LotusNotesBackupTask.getAppContext(task).getConfigStore();
				String sid = config.getId();
				String pwd = config.getPassword();

				in = new FileListRequestBase(sid, pwd, LotusNotesBackupTask.getBackupSet(task).getSessionId(), LotusNotesBackupTask.getDateString(task), LotusNotesBackupTask.getStatistics(task).getStatsSummary(), LotusNotesBackupTask.getAppContext(task)).getResponseStream();
				gin = new TolerantGzipInputStream(in);
				try
				{
					// The download is flagged OK only after parseTree returns without throwing.
					LotusNotesBackupTask.getRemoteTree(task).parseTree(gin);
					LotusNotesBackupTask.setDownloadOk(task, true);
				}
				finally
				{
					gin.close();
				}

				String complete = LotusNotesBackupTask.getResources(task).getStringWithSymbol("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", LotusNotesBackupTask.getResources(task).getString("BS_START_DOWNLOAD_REMOTE_FILES"), LotusNotesBackupTask.getResources(task).getString("BS_COMPLETE"));
				LotusNotesBackupTask.getBackupEvent(task).fireLogInfoEvent(complete);

				le.message = complete;
				le.detail = "";
				le.level = -1;
				LotusNotesBackupTask.getBackupEvent(task).fireLogBackupEvent(le);

				return;
			} 
			catch (Exception e)
			{
				// A failure after cancellation is silent, and the next check at the top of the
				// loop then breaks out.
				if (!LotusNotesBackupTask.isCancelled(task))
				{
					le.message = LotusNotesBackupTask.getResources(task).getString(e.getMessage());
					le.detail = "";
					le.level = -1;
					LotusNotesBackupTask.getBackupEvent(task).fireLogBackupEvent(le);

					LotusNotesBackupTask.getBackupEvent(task).fireLogInfoEvent(LotusNotesBackupTask.getResources(task).getString(e.getMessage()));
					// The delays grow 5, 10, 20, 40, 80 and 160 seconds; the next, 320, is clamped
					// to 300 and stays there.
					LotusNotesBackupTask.getStopLock(task).waitFor(msecs);
					if (msecs != WAIT)
					{
						msecs *= 2;
						if (msecs > WAIT) msecs = WAIT;
					}
				}
			}
		}

		// Reached by cancellation or by the deadline; only the deadline case reports an
		// interruption.
		if (!LotusNotesBackupTask.isCancelled(task))
		{
			LotusNotesBackupTask.getBackupEvent(task).fireInterruptedBySystemEvent("Cannot get remote file list");
		}
	}
}
