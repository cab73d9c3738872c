/*
 * Watches a running backup task from its own thread. It touches the status file, then pauses each
 * round until the task is cancelled or stops running, and reports an interrupt once the interrupt
 * file appears. Both files are removed however the loop ends.
 */
package com.ixdaria.backup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * <p>
 * <b>ScheduleInterruptWatcher</b> is a thread
 * that keeps the status file of a running backup job alive
 * and reports when its interrupt file appears.
 * </p>
 */
class ScheduleInterruptWatcher extends Thread {
	private final BackupTaskRunner owner;

	ScheduleInterruptWatcher(BackupTaskRunner owner) {
		this.owner = owner;
	}
	private final void readInterruptReason() {
		try {
			final File iFile = BackupTaskRunner.getBackupSet(owner).getInterruptFile();
			BufferedReader iRead = new BufferedReader(new FileReader(iFile));
			try {
				final String line = iRead.readLine();
				// Only a first line of exactly "SCHEDULER" counts as a scheduler interrupt; any
				// other line, including null for an empty file, is a user interrupt.
				if("SCHEDULER".equals(line)) {
					BackupTaskRunner.getEvent(owner).fireInterruptedBySchedulerEvent(line);
				} else {
					BackupTaskRunner.getEvent(owner).fireInterruptedByUserEvent(line);
				}
			} finally {
				iRead.close();
			}
		} catch (IOException e) {
			// An unreadable interrupt file still reports a user interrupt, with an empty reason.
			BackupTaskRunner.getEvent(owner).fireInterruptedByUserEvent("");
		}
	}
	public final void run() {
		try {
			final FileStatusChannel iAlive = new FileStatusChannel(BackupTaskRunner.getBackupSet(owner).getStatusFile());
			final FileStatusChannel iStop = new FileStatusChannel(BackupTaskRunner.getBackupSet(owner).getInterruptFile());

			iAlive.touchStatus();
			try {
				// Counting starts at 1, so the status file is re-touched at rounds 30, 60 and so
				// on, or sooner if it vanished, and System.gc runs at rounds 15, 30, 45.
				for (int iLoop = 1; !BackupTaskRunner.isCancelled(owner); iLoop++) {
					BackupTaskRunner.getLogs(owner).pause(2000L);
					if (!BackupTaskRunner.isRunning(owner)) {
						return;
					}
					if (iStop.isStatusSet()) {
						readInterruptReason();
						return;
					}
					if (!iAlive.isStatusSet()
							|| iLoop % 30 == 0
							) {
						iAlive.touchStatus();
					}
					if (iLoop % 15 == 0) {
						System.gc();
					}
				}
			}finally{ 
				iAlive.removeStatus2();
				iStop.removeStatus2();
			}
		} catch (IOException e) {
			// Failures to create, touch or remove the files end the thread with an error log
			// event.
			BackupTaskRunner.getEvent(owner).fireLogErrorEvent(e.getMessage());
		}
	}
}
