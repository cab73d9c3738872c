/*
 * Runs a list of VMSnapshotTask objects one after another on a single thread. For each task it
 * creates the VM folder if absent, starts the task's own thread and waits until the task reports
 * done before moving to the next.
 */
package com.ixdaria.backup;

import java.util.List;

class VMSnapshotRunner implements Runnable
{
	List tasks;
	private final VMwareBackupSet backupSet;

	VMSnapshotRunner(VMwareBackupSet backupSet, List tasks)
	{
		this.backupSet = backupSet;
		this.tasks = tasks;
	}

	public void run()
	{
		for (int i = 0; i < tasks.size(); i++)
		{
			VMSnapshotTask task = (VMSnapshotTask)tasks.get(i);
			if (!task.vmDir.exists())
			{
				task.vmDir.mkdirs();
			}

			task.thread.start();

			try
			{
				task.thread.join();
			}
			catch (InterruptedException e)
			{			
			}

            // The join above may return early on interrupt, so done is polled, rejoining and
            // sleeping 500 ms, until the task sets it.
            while (!task.done)
            {
            	try
				{
            		task.thread.join();
					Thread.sleep(500L);
				}
                catch (InterruptedException e)
				{
				}
            }
		}
	}
}
