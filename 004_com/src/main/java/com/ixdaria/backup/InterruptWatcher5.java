/*
 * Watcher thread for an upload command. It marks the command's running file, then every two
 * seconds, until the command completes, checks for a stop request and for an interrupt file. An
 * interrupt file ends the watch and fires a scheduler or user interrupt event. Both status files
 * are removed when the loop ends.
 */
package com.ixdaria.backup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class InterruptWatcher5 extends Thread
{
	private final GenericUploadCommand monitor;

	InterruptWatcher5(GenericUploadCommand paramGenericUploadCommand, String paramString)
	{
		super(paramString);

		this.monitor = paramGenericUploadCommand; }

	private final void handleInterruptFile() {
		try {
			File interruptStatusFile = GenericUploadCommand.getJobFiles(this.monitor).getInterruptFile();

			BufferedReader bufferedreader = new BufferedReader(new FileReader(interruptStatusFile));
			try
			{
				String tempLineString = bufferedreader.readLine();

				// Only a first line of exactly SCHEDULER gives the scheduler event; any other
				// line, or null for an empty file, gives the user event.
				if ("SCHEDULER".equals(tempLineString)) {
					GenericUploadCommand.getEventSupport(this.monitor).fireInterruptedBySchedulerEvent(tempLineString);
				} else {
					GenericUploadCommand.getEventSupport(this.monitor).fireInterruptedByUserEvent(tempLineString);
				}
			} finally {
				bufferedreader.close();
			}
		} catch (IOException e) {
			// A file that cannot be read still counts as an interrupt, reported as made by the
			// user with empty text.
			GenericUploadCommand.getEventSupport(this.monitor).fireInterruptedByUserEvent("");
		}
	}

	public final void run() {
		try {
			FileStatusChannel channel1 = new FileStatusChannel(GenericUploadCommand.getJobFiles(this.monitor).getRunningFile());
			FileStatusChannel channel2 = new FileStatusChannel(GenericUploadCommand.getJobFiles(this.monitor).getInterruptFile());
			if (GenericUploadCommand.isStartedByScheduler(this.monitor)) {
				channel1.setStatus("SCHEDULER");
			} else {
				channel1.touchStatus();
			}
			try {
				int count = 1;
				while (!GenericUploadCommand.isCompleted(this.monitor)) {
					GenericUploadCommand.getTimer(this.monitor).pause(2000L);

					if (GenericUploadCommand.isStopRequested(this.monitor)) {
						break;
					}

					if (channel2.isStatusSet())
					{
						handleInterruptFile();

						break;
					}

					// The running marker is written again when it has gone, or on every 30th pass,
					// roughly once a minute at two seconds per pass.
					if ((!channel1.isStatusSet()) || (count % 30 == 0)) {
						if (GenericUploadCommand.isStartedByScheduler(this.monitor))
							channel1.setStatus("SCHEDULER");
						else {
							channel1.touchStatus();
						}
					}
					// Every 15th pass, roughly every 30 seconds, asks the JVM for garbage
					// collection and finalization.
					if (count % 15 == 0)
					{
						System.gc();
						System.runFinalization();
					}

					count++;
				} } finally { channel1.removeStatus2();
				channel2.removeStatus2(); }
		}
		catch (IOException e)
		{
			GenericUploadCommand.getEventSupport(this.monitor).fireLogErrorEvent(e.getMessage());
		}
	}
}
