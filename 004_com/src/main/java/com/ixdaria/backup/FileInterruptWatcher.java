package com.ixdaria.backup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/** 
	Polls the running and stop status files while the job is active.
	The running status file is touched periodically; once the stop
	status file appears, the event matching the reason stored in
	that file is fired and polling ends.
 */
class FileInterruptWatcher extends Thread {
	private final BackupJob5 owner;

	FileInterruptWatcher(BackupJob5 owner) { this.owner = owner; }

	private final void notifyInterrupted() {
		// Read the reason from the stop status file so that the
		// correct event-fire method can be called.  If the file
		// cannot be read, a user interruption is reported.
		String reason = null;
		try{
			File stopFile = BackupJob5.getStatusFiles(owner).getStopFile();
			BufferedReader reader = new BufferedReader(new FileReader(stopFile));
			try {
				reason = reader.readLine();
				// Any reason other than "SCHEDULER", including null from an empty stop file, is
				// reported as a user interruption.
				if("SCHEDULER".equals(reason))
					BackupJob5.getEventDispatcher(owner).fireInterruptedBySchedulerEvent(reason);
				else BackupJob5.getEventDispatcher(owner).fireInterruptedByUserEvent(reason);
			} finally { reader.close(); }
		} catch(IOException e){ BackupJob5.getEventDispatcher(owner).fireInterruptedByUserEvent(""); }
	}

	public final void run(){
		try{
			FileStatusChannel runningStatus =
					new FileStatusChannel(BackupJob5.getStatusFiles(owner).getRunningFile());
			FileStatusChannel stopStatus =
					new FileStatusChannel(BackupJob5.getStatusFiles(owner).getStopFile());

			int seq = 1;
			runningStatus.touchStatus();
			try {
				// Each pass waits 2 seconds, so the 30-poll touch refreshes the running file about
				// once a minute and the 15-poll GC runs about every 30 seconds.
				while(!BackupJob5.isFinished(owner)){ // Begin polling loop...
					// Wait 2 seconds
					BackupJob5.getTimer(owner).waitFor(2000);
					// A cancelled job leaves the loop without firing any interrupt event.
					if (BackupJob5.isCancelled(owner)) break;
					//
					// If the stop status is set, fire the
					// interrupt event and exit.
					//
					if (stopStatus.isStatusSet()) {
						notifyInterrupted();
						break;
					} else
					// If the running status file is gone, or every 30 polls,
					// touch the status file again.
					if (!runningStatus.isStatusSet() || seq % 30 == 0)
						runningStatus.touchStatus();
					// Trigger a GC every 15 polls
					if (seq % 15 == 0) System.gc();
					++seq;
				}
			} finally {
				// Both status files are removed however the loop ends, including after an
				// exception.
				runningStatus.removeStatus2();
				stopStatus.removeStatus2();
			}
		}
		catch(IOException e){ BackupJob5.getEventDispatcher(owner).fireLogErrorEvent(e.getMessage()); }
	}
}
