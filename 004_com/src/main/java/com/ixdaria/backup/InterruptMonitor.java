/*
 * Background thread that watches a system state backup task through two status files from its
 * backup set, a running file and a stop file. While the task is neither stopped nor finished, it
 * waits 2 seconds per pass and keeps the running file touched. When the stop file appears, it
 * reads the file's first line and fires a scheduler interrupt event for "SCHEDULER", or a user
 * interrupt event otherwise, including when the read fails. Both status files are removed when the
 * loop ends, and an IOException is reported as a log error event.
 */
package com.ixdaria.backup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

class InterruptMonitor extends Thread
{

	InterruptMonitor(SystemStateBackupTask systemstatebackuptask)
	{
		fSystemStateBackupTask = systemstatebackuptask;
	}

	private final void readInterruptFile()
	{
		try
		{
			File file = SystemStateBackupTask.getBackupSet(fSystemStateBackupTask).getStopFile();
			BufferedReader bufferedreader = new BufferedReader(new FileReader(file));
			try
			{
				String s = bufferedreader.readLine();
				if("SCHEDULER".equals(s))
					SystemStateBackupTask.getEvent(fSystemStateBackupTask).fireInterruptedBySchedulerEvent(s);
				else
					SystemStateBackupTask.getEvent(fSystemStateBackupTask).fireInterruptedByUserEvent(s);
			}
			finally
			{
				bufferedreader.close();
			}
		}
		catch(IOException ioexception)
		{
			SystemStateBackupTask.getEvent(fSystemStateBackupTask).fireInterruptedByUserEvent("");
		}
	}

	public final void run()
	{
		try
		{
			FileStatusChannel filestatuschannel = new FileStatusChannel(SystemStateBackupTask.getBackupSet(fSystemStateBackupTask).getRunningFile());
			FileStatusChannel filestatuschannel1 = new FileStatusChannel(SystemStateBackupTask.getBackupSet(fSystemStateBackupTask).getStopFile());
			filestatuschannel.touchStatus();
			try
			{
				// i counts the 2-second waits. Every 30th wait (about 60 seconds) refreshes the
				// running file even when it is present, and every 15th (about 30 seconds) requests
				// a garbage collection.
				int i = 1;
				while(!SystemStateBackupTask.isStopped(fSystemStateBackupTask)) 
				{
					SystemStateBackupTask.getDelayTimer(fSystemStateBackupTask).waitFor(2000L);
					if(SystemStateBackupTask.isFinished(fSystemStateBackupTask))
						break;
					if(filestatuschannel1.isStatusSet()) 
					{
						readInterruptFile(); 
						break;
					}
					if(!filestatuschannel.isStatusSet() || i % 30 == 0)
						filestatuschannel.touchStatus();
					if(i % 15 == 0)
						System.gc();
					i++;
				}
			}
			finally
			{
				filestatuschannel.removeStatus2();
				filestatuschannel1.removeStatus2();
			}
		}
		catch(IOException ioexception)
		{
			SystemStateBackupTask.getEvent(fSystemStateBackupTask).fireLogErrorEvent(ioexception.getMessage());
		}
	}

	private final SystemStateBackupTask fSystemStateBackupTask;
}
