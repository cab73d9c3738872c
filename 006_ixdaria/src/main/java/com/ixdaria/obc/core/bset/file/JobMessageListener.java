package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.MessageEvent;
import com.ixdaria.afc.event.ProcessInfo;
import com.ixdaria.afc.event.ProgressAdapter;
import com.ixdaria.afc.event.UtilEventObject;

/**
 * <p>Logs progress messages of the job's source and marks the job as
 * stopped when a transfer is skipped, fails or completes.</p>
 */
class JobMessageListener extends ProgressAdapter	
{
	private final FileBackupJob job;

	JobMessageListener(FileBackupJob job)
	{
		super();
		this.job = job;
	}

	public synchronized void onDone(UtilEventObject e)
	{
	}

	/**
	 * Formats the progress message of the received {@link ProcessInfo}
	 * and logs it to the backup set event.
	 */
	public synchronized void onMessage(UtilEventObject e)
	{
		ProcessInfo info = (ProcessInfo)e.getData();
		String action = info.getAction();
		String file = info.getName();
		int percent = info.getPercent();			  
		String fromFile = info.getFrom();
		String toFile = info.getTo();
		String subFile = fromFile;			
		// The arrow and target are added only when toFile is not empty.
		if (!"".equals(toFile))
		{
			String arrowSymbol = " -> ";
			subFile += arrowSymbol + toFile;
		}
		String outMsg = null;
		// A percent of -1 means no percentage, so the message without a percent is used.
		if (percent != -1){
			outMsg = job.messages.getMessage("BS_GENERAL_PROCESS_SMSG",
																			   file,
																			   new Integer(percent),
																			   subFile);
		}else{
			String message = job.messages.getMessage("BS_GENERAL_MSG", file, subFile);
			outMsg = message;
		}
		outMsg = job.localizeMessage(outMsg);
		job.backupSetEvent.fireLogInfoEvent(new MessageEvent(action, outMsg));
	}

	public void onSkipped(UtilEventObject event)
	{
		// The job is marked stopped before the source is interrupted. The null check covers a job
		// whose source is not set.
		job.stopped = true;
		if (FileBackupJob.getSource(job) != null)
		  FileBackupJob.getSource(job).interrupt();
	}

	public void onFailed(UtilEventObject event)
	{
		job.stopped = true;
		if (FileBackupJob.getSource(job) != null)
		  FileBackupJob.getSource(job).interrupt();
	}

	public void onCompleted(UtilEventObject event)
	{
		job.stopped = true;
		if (FileBackupJob.getSource(job) != null)
		  FileBackupJob.getSource(job).interrupt();
	}

}
