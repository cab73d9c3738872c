/*
 * Runs a background thread that sends a heartbeat through the progress handler's pipe every ten
 * seconds until shutdown. Each message is tagged SCHEDULER or UI according to
 * BackupSetTask.schedulerMode.
 */
package com.ixdaria.encryptedio;

import java.io.File;

public class PipeHeartbeatThread extends Thread
{

	public static String THREAD_NAME = "[Thread][RunByOtherThread]";

	private com.ixdaria.afc.util.ProgressHandler pipe = null;
	private String pipePath = "";
	private boolean stopped = false;
	private com.ixdaria.afc.util.SignalGate sleeper = new com.ixdaria.afc.util.SignalGate();

	public PipeHeartbeatThread(com.ixdaria.obc.core.BackupContext context)
	{
		super(THREAD_NAME);
		try
		{
			pipe = context.getProgressHandler();
			pipePath = pipe.getPipeSlotPath() + File.separator + context.getSettingFile().getCanonicalFile().getName();
		}
		catch (Exception e)
		{
			// If this setup fails, pipe may stay null, and run() then returns at once.
			if (com.ixdaria.obc.core.ObcLog.debug)
			{
				System.out.println("[SetRunByOther] Cannot create pipe");
			}
		}
	}

	public void run()
	{
		if (pipe == null)
			return;

		// keep telling the other side that this job is running
		while (!stopped)
		{
			if (BackupSetTask.schedulerMode)
			{
				// In scheduler mode an empty path ends the thread.
				if ("".equals(pipePath))
					return;
				pipe.sendPipe(pipePath, "SCHEDULER");
			}
			else
			{
				pipe.sendPipe(pipePath, "UI");
			}

			try
			{
				// Waits up to 10000 ms. shutdown() signals the gate to wake the loop early.
				sleeper.awaitSignal(10000L);
			}
			catch (Exception e)
			{
			}
		}
	}

	public void shutdown()
	{
		// The flag is set before signalling, so the woken loop sees it and exits.
		stopped = true;
		sleeper.signal();
	}
}
