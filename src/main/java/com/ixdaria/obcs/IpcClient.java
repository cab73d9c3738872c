package com.ixdaria.obcs;

import java.io.File;
import java.io.IOException;

/**
 * The scheduler's side of a running job's ipc folder (see RunStatus): whether the job runs, and
 * the request that it stops. Once closed it reports no running job.
 */
public class IpcClient
{
	private RunStatus runStatus;
	private boolean closed = false;

	/**
	 * client is true on the scheduler's side; ipcName is the folder, relative to the folder the
	 * scheduler runs in.
	 */
	public IpcClient(String ipcName, boolean client, LogWriter logger)
	{
		this.runStatus = new RunStatus(new File(ipcName));
	}

	public boolean isActive()
	{ return !closed && runStatus.isRunning(); }

	public void setStop(String tag) throws IOException
	{ runStatus.setStop(tag); }

	public void close()
	{ closed = true; }
}
