package com.ixdaria.backup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Polls every two seconds until a stop request, a finished job or a stop file ends the loop. Both
 * status files are removed on any exit.
 */
class InterruptWatcher6 extends Thread
{

	private final BackupJob2 owner;

	InterruptWatcher6(BackupJob2 _backupJob)
	{
		owner = _backupJob;
	}

	private final void readInterruptFile()
	{
		try
		{
			File file = BackupJob2.getStatusFiles(owner).getStopFile();
			BufferedReader br = new BufferedReader(new FileReader(file));
			try
			{
				// Only the first line is read. "SCHEDULER" marks a scheduler interrupt; anything
				// else, including null for an empty file, goes to the user event.
				String line = br.readLine();
				// interrupt raised by scheduler
				if ("SCHEDULER".equals(line))
				{
					BackupJob2.getEventNotifier(owner).fireInterruptedBySchedulerEvent(line);
				}
				else
				{// normal interrupt by operator.
					BackupJob2.getEventNotifier(owner).fireInterruptedByUserEvent(line);
				}
			}
			finally
			{
				br.close();
			}
		}
		catch (IOException _ioe)
		{
			// if all else fails, fire the user event without an operator name
			BackupJob2.getEventNotifier(owner).fireInterruptedByUserEvent("");
		}
	}

	public final void run()
	{
		try
		{
			FileStatusChannel runningFile = new FileStatusChannel(BackupJob2.getStatusFiles(owner).getRunningFile());
			FileStatusChannel stopFile = new FileStatusChannel(BackupJob2.getStatusFiles(owner).getStopFile());

			// ensure default status
			runningFile.setStatus("UPLOAD");

			try
			{
				int loop = 1;
				while (!BackupJob2.isStopRequested(owner))
				{
					BackupJob2.getSleeper(owner).pause(2000L);
					if (BackupJob2.isFinished(owner))
					{
						break; // break out if backup is finished
					}
					if (stopFile.isStatusSet())
					{
						// stop file received, raise interrupt events
						readInterruptFile();
						break;
					}
					// Rewritten when missing, and every 30 loops (about 60 seconds at 2-second
					// pauses).
					if ((!runningFile.isStatusSet()) || ((loop % 30) == 0))
					{
						// fail-safe to ensure the running status is set
						runningFile.setStatus("UPLOAD");
					}
					// Every 15 loops is about 30 seconds.
					if ((loop % 15) == 0)
					{
						// run GC every 15 iterations
						System.gc();
					}
					loop++;
				}
			}
			finally
			{
				runningFile.removeStatus2();
				stopFile.removeStatus2();
			}
		}
		catch (IOException _ioe)
		{
			BackupJob2.getEventNotifier(owner).fireLogErrorEvent(_ioe.getMessage());
		}
	}
}
