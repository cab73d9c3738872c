/*
 * Background thread that watches a job's marker files while it runs. It writes UPLOAD to the
 * upload marker, then loops until the owner reports finished or a stop request, pausing on the
 * owner's wait lock between passes. When the interrupt file appears it reads it once, fires the
 * matching interrupt event through the owner's event firer and leaves the loop. An IOException
 * from the markers is reported as a log error event.
 */
package com.ixdaria.obc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class InterruptWatcher extends Thread
{
	private final InterruptMonitor2 owner;

	InterruptWatcher(InterruptMonitor2 owner)
	{
		this.owner = owner;
	}

	private final void checkInterruptFile()
	{
		try
		{
			File file = InterruptMonitor2.getJob(this.owner).getInterruptFile();

			BufferedReader reader = new BufferedReader(new FileReader(file));
			try
			{
				String line = reader.readLine();
				// Only an exact first line of SCHEDULER is a scheduler interrupt; anything else,
				// including an empty file where readLine gives null, is reported as a user
				// interrupt carrying that line.
				if("SCHEDULER".equals(line))
					InterruptMonitor2.getEventFirer(this.owner).fireInterruptedBySchedulerEvent(line);
				else
					InterruptMonitor2.getEventFirer(this.owner).fireInterruptedByUserEvent(line);
			}
			finally
			{
				reader.close();
			}
		}
		catch(IOException e)
		{
			// A file that cannot be opened or read still counts as a user interrupt, with an empty
			// reason.
			InterruptMonitor2.getEventFirer(this.owner).fireInterruptedByUserEvent("");
		}
	}

	public final void run()
	{
		try
		{
			MarkerFile uploadMarker = new MarkerFile(InterruptMonitor2.getJob(this.owner).getUploadMarkerFile());
			MarkerFile interruptMarker = new MarkerFile(InterruptMonitor2.getJob(this.owner).getInterruptFile());

			uploadMarker.write("UPLOAD");
			try
			{
				// Counts passes from 1: the marker rewrite fires at i = 30, 60 and so on and gc at
				// i = 15, 30, so with 2000 ms waits roughly every 60 s and 30 s.
				int i = 1;
				while(!InterruptMonitor2.isFinished(this.owner))
				{
					InterruptMonitor2.getWaitLock(this.owner).waitFor(2000L);
					if(InterruptMonitor2.isStopRequested(this.owner))
					{
						break;
					}
					if(interruptMarker.exists())
					{
						checkInterruptFile();
						break;
					}

					// refresh the upload marker if it is missing, and periodically
					if((!uploadMarker.exists()) || (i % 30 == 0))
					{
						uploadMarker.write("UPLOAD");
					}

					if(i % 15 == 0)
					{
						System.gc();
					}
					i++;
				}
			}
			finally
			{
				uploadMarker.release();
				interruptMarker.release();
			}
		}
		catch(IOException e)
		{
			InterruptMonitor2.getEventFirer(this.owner).fireLogErrorEvent(e.getMessage());
		}
	}
}
