package com.ixdaria.obc;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/** Thread which checks the schedule every minute and starts a backup when the next run time is reached */
class ScheduleThread extends Thread
{
	private final CdpSetHandler owner;
	
	ScheduleThread(CdpSetHandler owner, String name)
	{
		super(name);
		this.owner = owner;
	}
	
	public final void run()
	{
		while(! CdpSetHandler.isStopped(owner))
		{
			try
			{
				// Compute the time when the next backup should run for this BackupSet
				Calendar currentTime = Calendar.getInstance();
				// A backup runs only when the computed time is later than the last run, so each
				// scheduled time starts at most once.
				long nextRunTime = CdpSetHandler.computeNextRun(owner, owner.schedule.getSchedule(), currentTime);
				
				// Start a backup if the next run time is later than the last run time
				if ((nextRunTime > CdpSetHandler.getLastRunTime(owner)))
				{
					// Start this backup
					CdpSetHandler.setLastRunTime(owner, nextRunTime);
					// Has second precision and also names this run's directory under the backup
					// root.
					String runId = DateUtil.formatDate(new Date(nextRunTime), "yyyy-MM-dd-HH-mm-ss");
					CdpSetHandler.setRunId(owner, runId);
					
					// Compute the backup directory for this run
					CdpSetHandler.setBackupDirectory(owner, CdpSetHandler.getBackupRoot(owner) + File.separator + runId);
					
					// Notify the BackupSet of this backup
					CdpSetHandler.getBackupSet(owner).startBackup(runId);

					// Execute the task
					CdpSetHandler.runTask(owner);

					if (IdMapping.debugEnabled)
					{
						CdpSetHandler.getEventSource(owner).fireLogInfoEvent(new StringBuffer()
							.append("Update job ")
							.append(CdpSetHandler.getJobName(owner))
							.toString());
					}
				}
			} 
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// Checks once a minute, after a failure too; the stop flag is only seen again after this sleep.
			try
			{
				sleep(60000);
			}
			catch(InterruptedException e)
			{
			}
		}		
	}
}
