/*
 * Background task that downloads a BackupJob2's remote file list and loads it into the job,
 * logging the start, the completion and each failure. Each attempt opens a fresh download stream,
 * using the account id and password from the configuration file. It reads the stream through
 * TolerantGzipInputStream and marks the remote files as loaded. Failures are retried with a
 * growing delay until six hours pass or the job is interrupted. If time runs out without an
 * interrupt, a system-interrupt event is fired.
 */
package com.ixdaria.backup;

import java.io.InputStream;

class RemoteFileDownloadTask3 implements Runnable {

	private final BackupJob2 job;

	RemoteFileDownloadTask3(BackupJob2 job) {
		this.job = job;
	}

	public final void run() {
		String startMessage;
		startMessage = BackupJob2.getMessages(this.job).getMessage("BS_START_DOWNLOAD_REMOTE_FILES");
		BackupJob2.getEventSupport(this.job).fireLogInfoEvent(startMessage);
		LogEvent event = new LogEvent();
		event.message = startMessage;
		event.detail = "";
		event.level = -1;
		BackupJob2.getEventSupport(this.job).fireLogBackupEvent(event);

		// keep retrying for up to six hours, doubling the wait between attempts up to five minutes
		long startOffset = 0L;
		// The timeout is 360 minutes × 60 × 1000 = 21,600,000 ms.
		long timeout = 360L;
		timeout *= 60L;
		timeout *= 1000L;
		long deadline = startOffset + System.currentTimeMillis() + timeout;
		// The delay starts at 5 s and doubles after each failure (10, 20, 40, 80, 160), then 320 s
		// is capped to 300 s. After that it stays at 300 s.
		long retryDelay = 5L;
		retryDelay *= 1000L;
		long maxRetryDelay = 300L;
		maxRetryDelay *= 1000L;
		// The deadline is checked only before each attempt, so an attempt started just before the
		// deadline still runs to completion.
		while (System.currentTimeMillis() < deadline) {
			try {
				boolean interrupted = BackupJob2.isInterrupted(this.job);
				if (interrupted) {
					break;
				}
				ConfigurationFile configFile = BackupJob2.getSettingsProvider(this.job).getConfigurationFile();
				String id = configFile.getId();
				String password = configFile.getPassword();
				RemoteDownloadStream download = new RemoteDownloadStream(id, password, BackupJob2.getBackupSet(this.job).getBackupSetId(), BackupJob2.getConnectionOptions(this.job), BackupJob2.getServerInfo(this.job).getHost(), BackupJob2.getSettingsProvider(this.job));
				InputStream rawStream = download.openStream();
				TolerantGzipInputStream stream = new TolerantGzipInputStream(rawStream);
				// The finally block closes the stream even when load throws. The exception then
				// reaches the retry handler below.
				try {
					BackupJob2.getRemoteFileList(this.job).load(stream);
					BackupJob2.setRemoteFilesLoaded(this.job, true);
				} finally {
					stream.close();
				}
				String completeMessage = BackupJob2.getMessages(this.job).formatMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", BackupJob2.getMessages(this.job).getMessage("BS_START_DOWNLOAD_REMOTE_FILES"), BackupJob2.getMessages(this.job).getMessage("BS_COMPLETE"));
				BackupJob2.getEventSupport(this.job).fireLogInfoEvent(completeMessage);
				event.message = completeMessage;
				event.detail = "";
				event.level = -1;
				BackupJob2.getEventSupport(this.job).fireLogBackupEvent(event);
				// Returning here skips the failure event after the loop.
				return;
			} catch (Exception e) {
				// If the job has been interrupted, nothing is logged and there is no wait; the
				// next loop pass sees the interrupt and breaks.
				if (!BackupJob2.isInterrupted(this.job)) {
					String errorMessage = e.getMessage();
					// The exception message is used as the message key for the logged text.
					event.message = BackupJob2.getMessages(this.job).getMessage(errorMessage);
					event.detail = "";
					event.level = -1;
					BackupJob2.getEventSupport(this.job).fireLogBackupEvent(event);
					BackupJob2.getEventSupport(this.job).fireLogInfoEvent(BackupJob2.getMessages(this.job).getMessage(errorMessage));
					BackupJob2.getRetryTimer(this.job).waitFor(retryDelay);
					if (retryDelay != maxRetryDelay) {
						retryDelay *= 2L;
						if (retryDelay > maxRetryDelay) {
							retryDelay = maxRetryDelay;
						}
					}
				}
			}
		}

		if (!BackupJob2.isInterrupted(this.job)) {
			BackupJob2.getEventSupport(this.job).fireInterruptedBySystemEvent("Cannot get remote file list");
		}

	}
}
