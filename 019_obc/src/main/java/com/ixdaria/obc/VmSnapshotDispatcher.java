/*
 * Runs the snapshot workers in list order on one thread. It creates each worker's folder if
 * missing, starts the worker's thread, and waits until done is set before starting the next.
 */
package com.ixdaria.obc;

import java.util.List;

/**
 * Class to control the VM Snapshot process
 */
class VmSnapshotDispatcher implements Runnable
{
	List workers;
	private final VMwareBackupTask2 parent;

	VmSnapshotDispatcher(VMwareBackupTask2 parent, List workerList)
	{
		this.parent = parent;
		workers = workerList;
	}

	public void run()
	{
		for (int i = 0; i < workers.size(); i++)
		{
			VmSnapshotWorker w = (VmSnapshotWorker) workers.get(i);
			if (!w.folder.exists())
			{
				w.folder.mkdirs();
			}

			w.thread.start();
			try
			{
				w.thread.join();
			}
			catch (InterruptedException ex1)
			{
			}

			// Join plus a 500 ms sleep repeats until done; interrupts are ignored.
			while (w.done == false)
			{
				try
				{
					w.thread.join();
					Thread.sleep(500);
				}
				catch (InterruptedException ex)
				{
				}
			}
		}
	}

}
