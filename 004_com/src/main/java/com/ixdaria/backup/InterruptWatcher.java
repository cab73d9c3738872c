/*
 * Background thread that, until the owner asks it to stop or is cancelled, wakes every two
 * seconds. On each pass it checks for an interrupt file and keeps a status file present. When the
 * interrupt file appears, it reads the reason, notifies the owner's listener and stops. Both files
 * are removed whenever the loop ends.
 */
package com.ixdaria.backup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class InterruptWatcher extends Thread
{
	private final ExchangeSpoolCommand owner;

	InterruptWatcher(ExchangeSpoolCommand owner)
	{
		this.owner = owner;
	}

	/**
	 * Only the first line of the file is read. "SCHEDULER" raises a scheduler event; any other
	 * line, including null for an empty file, raises a user event. A read failure is also reported
	 * as a user interruption, with an empty message.
	 */
	private final void readInterruptReason()
	{
		try
		{
			File interruptFile = ExchangeSpoolCommand.getFiles(this.owner).getInterruptFile();

			BufferedReader reader = new BufferedReader (new FileReader(interruptFile));
			try
			{
				String message = reader.readLine();

				// determine source of interruption
				if ("SCHEDULER".equals(message)) 
					ExchangeSpoolCommand.getListener(this.owner).fireInterruptedBySchedulerEvent(message);
				else ExchangeSpoolCommand.getListener(this.owner).fireInterruptedByUserEvent(message);
			}
			finally
			{
				reader.close();
			}
		}
		catch (IOException exception)
		{
			ExchangeSpoolCommand.getListener(this.owner).fireInterruptedByUserEvent("");
		}
	}

	public final void run()
	{
		try
		{
			FileStatusChannel statusChannel = new FileStatusChannel(ExchangeSpoolCommand.getFiles(this.owner).getStatusFile());
			FileStatusChannel interruptChannel = new FileStatusChannel(ExchangeSpoolCommand.getFiles(this.owner).getInterruptFile());

			statusChannel.touchStatus();

			try
			{
				// The counter starts at 1 and rises once per two-second pass. Pass 30, about a
				// minute in, re-touches the status file even if it exists, and pass 15 triggers a
				// GC request.
				int count = 1;

				while (!ExchangeSpoolCommand.isStopRequested(this.owner))
				{
					ExchangeSpoolCommand.getSleeper(this.owner).sleep(2 * 1000);

					if (ExchangeSpoolCommand.isCancelled(this.owner)) break;

					// check for the presence of interrupt status file
					if (interruptChannel.isStatusSet())
					{
						// get interrupt reason
						readInterruptReason();

						// stop processing and break
						break;
					}

					if ((!statusChannel.isStatusSet() || (count % 30) == 0))
					{
						// recreate status file
						statusChannel.touchStatus();
					}

					// call GC
					if ((count % 15) == 0)
					{
						System.gc();
					}
					
					count++;
				}
			}
			finally
			{
				// Runs however the loop ends: stop, cancel, interrupt or exception.
				statusChannel.removeStatus2();
				interruptChannel.removeStatus2();
			}
		}
		catch (IOException exception)
		{
			// Only IOException is reported to the listener; other exceptions end the thread
			// without a report here.
			ExchangeSpoolCommand.getListener(this.owner).fireLogErrorEvent(exception.getMessage());
		}
	}
}
