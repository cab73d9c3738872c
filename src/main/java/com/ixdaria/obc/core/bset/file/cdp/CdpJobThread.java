package com.ixdaria.obc.core.bset.file.cdp;

import com.ixdaria.afc.util.DateFormatter;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * Moves a CDP job on to its next backup job when the set's interval (CDP_INTERVAL, minutes) has
 * passed: the changes of each interval go into a job of their own, named by the interval's start.
 * The dispatcher of the ended job is told that no more requests come, and the next upload starts
 * a new one for the new job.
 */
class CdpJobThread extends Thread
{
	private final CdpUploadJob job;

	CdpJobThread(CdpUploadJob job, String name)
	{
		super(name);
		this.job = job;
	}

	public void run()
	{
		while (!CdpUploadJob.isStopRequested(job))
		{
			CdpUploadJob.getSleeper(job).awaitSignal(1000);
			if (CdpUploadJob.isStopRequested(job))
			{
				break;
			}
			long time = CdpUploadJob.roundJobTime(job, job.getBackupSet().getCdpInterval(), Calendar.getInstance());
			if (time <= CdpUploadJob.getBackupJobTimeMillis(job))
			{
				continue;
			}
			String name = DateFormatter.format(new Date(time), "yyyy-MM-dd-HH-mm-ss");
			CdpUploadJob.setBackupJobTimeMillis(job, time);
			CdpUploadJob.setPreviousJobTime(job, DateFormatter.format(new Date(time - 1000), "yyyy-MM-dd-HH-mm-ss"));
			CdpUploadJob.setBackupJob(job, name);
			CdpUploadJob.setBackupJobPath(job, CdpUploadJob.getBackupSetPath(job) + File.separator + name);
			CdpUploadJob.getDispatcher(job).setJobId(name);
			CdpUploadJob.getEvent(job).fireNoMoreRequestEvent("");
			CdpUploadJob.setRestartDispatch(job, true);
			CdpUploadJob.requestJobStart(job);
		}
	}
}
