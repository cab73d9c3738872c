/*
 * Downloads the remote file list for a backup set command on its own thread, retrying until
 * success, cancellation or a six-hour deadline. Each attempt opens a RemoteDownloadStream with the
 * host and auth token from the config store, feeds it to the remote tree, marks the download done
 * and logs completion. Failures are logged and followed by a growing wait. If the deadline passes
 * without success or cancellation, an interrupted-by-system event is fired.
 */
package com.ixdaria.obc;

import java.io.InputStream;

/**
 * This class is used for downloading remote list in a separated thread
 */
class RemoteFileDownloader implements Runnable
{
	/**
	 * The command whose resources, events, config and state every step reads through
	 * BackupSetCmd's static accessors.
	 */
	private final BackupSetCmd compassPoint;

	RemoteFileDownloader(BackupSetCmd val)
	{
		this.compassPoint = val;
	}

	public final void run()
	{
		String message = BackupSetCmd.getResources(compassPoint).getString("BS_START_DOWNLOAD_REMOTE_FILES");
		BackupSetCmd.getBackupEvent(compassPoint).fireLogInfoEvent(message);
		BackupLogEvent event = new BackupLogEvent();
		event.message = message;
		event.detail = "";
		event.level = -1;
		BackupSetCmd.getBackupEvent(compassPoint).fireLogBackupEvent(event);
		BackupSetCmd.getBackupEvent(compassPoint).fireDialogMessageEvent(new DialogMessage(DialogMessage.TYPE, event.message, 0, 0L));

		// Retry delay starts at 5 s and doubles after each failure up to the 5 min cap: 5, 10, 20,
		// 40, 80, 160, then 300 s onward, since 320 is capped.
		long maxTimeout = 6 * 60 * 60 * 1000; //6 hours timeout
		long waitTime = 5 * 60 * 1000;//maximum retry interval of 5 minutes
		long dWaitTime = 5 * 1000;//init retry in every 5 seconds

		long t = System.currentTimeMillis();
		long rtimeout = t + maxTimeout;

		while (System.currentTimeMillis() <= rtimeout && !BackupSetCmd.isCancelled(compassPoint))
		{
			try
			{
				// Host and token are reread on every attempt, so config changes take effect on the
				// next retry.
				ConfigStore cs = BackupSetCmd.getContext(compassPoint).getConfigStore();
				String mHostname = cs.getHost();
				String mAuthToken = cs.getAuthToken();

				InputStream stream = new RemoteDownloadStream(mHostname, mAuthToken,
					BackupSetCmd.getBackupSet(compassPoint).getId(), BackupSetCmd.getJobTag(compassPoint), BackupSetCmd.getStats(compassPoint).getStatsTracker(), BackupSetCmd.getContext(compassPoint)).open();

				InputStream wrapper = new CloseableStream(stream);
				try
				{
					BackupSetCmd.getRemoteTree(compassPoint).download(wrapper);
					BackupSetCmd.setRemoteDownloadDone(compassPoint, true);

					//-- Fire it when download remote list complete
					message = BackupSetCmd.getResources(compassPoint).getFormattedString("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
						BackupSetCmd.getResources(compassPoint).getString("BS_START_DOWNLOAD_REMOTE_FILES"),
						BackupSetCmd.getResources(compassPoint).getString("BS_COMPLETE"));

					BackupSetCmd.getBackupEvent(compassPoint).fireLogInfoEvent(message);
					event.message = message;
					event.detail = "";
					event.level = -1;
					BackupSetCmd.getBackupEvent(compassPoint).fireDialogMessageEvent(new DialogMessage(DialogMessage.TYPE, event.message, 0, 0L));
					BackupSetCmd.getBackupEvent(compassPoint).fireLogBackupEvent(event);
				}
				finally
				{
					// Closing in finally releases the stream even when download throws; the
					// exception still reaches the retry catch below.
					if (wrapper != null)
						wrapper.close();
				}

				//| Successully retrieved remote list from server
				return;
			}
			catch (Exception e)
			{
				// A failure after cancellation is swallowed without logging or waiting, and the
				// loop condition then ends the loop.
				if (!BackupSetCmd.isCancelled(compassPoint))
				{
					//- Display the error message
					BackupSetCmd.getBackupEvent(compassPoint).fireLogInfoEvent(BackupSetCmd.getResources(compassPoint).getString(e.getMessage()));
					event.message = BackupSetCmd.getResources(compassPoint).getString(e.getMessage());
					event.detail = "";
					event.level = -1;
					BackupSetCmd.getBackupEvent(compassPoint).fireLogBackupEvent(event);

					//- Display which command want to retry
					message = BackupSetCmd.getResources(compassPoint).getFormattedMessage(
						"BS_RETRY_SENDING_BLOCK", new Long(dWaitTime / 1000));
					BackupSetCmd.getBackupEvent(compassPoint).fireLogInfoEvent(message);
					event.message = message;
					event.detail = "";
					event.level = -1;
					BackupSetCmd.getBackupEvent(compassPoint).fireLogBackupEvent(event);

					// sleep for dWaitTime
					BackupSetCmd.getScheduleWaiter(compassPoint).waitFor(dWaitTime);

					// check if dWaitTime has not yet reached waitTime
					if (dWaitTime != waitTime)
					{
						// double the current dWaitTime
						dWaitTime *= 2;
						if (dWaitTime > waitTime)
						{
							dWaitTime = waitTime;
						}
					}
				}
			}
		}

		// Reached only on timeout or cancellation; success returns early, so a cancelled run ends
		// silently.
		if (!BackupSetCmd.isCancelled(compassPoint))
		{
			BackupSetCmd.getBackupEvent(compassPoint).fireInterruptedBySystemEvent(BackupSetCmd.getResources(compassPoint).getString("GET_REMOTE_LIST_ERROR"));
		}
	}
}
