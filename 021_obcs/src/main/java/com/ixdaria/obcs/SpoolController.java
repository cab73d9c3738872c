/*
 * Runs every 1000 ms and handles at most one queued SpoolInstruction per tick, calling
 * DBBSetScheduler.spoolDataFor with its timestamp and destination. complete() runs in finally even
 * when spooling throws, so a thread blocked in awaitCompletion is released. Ticks do nothing while
 * the owner is disabled or stopped, leaving queued items in place.
 */
package com.ixdaria.obcs;

class SpoolController extends com.ixdaria.afc.util.PeriodicTask
{
	private WorkQueue queue;
	private final DBBSetScheduler owner;

	public SpoolController(DBBSetScheduler owner)
	{
		super(1000L);
		queue = new SimpleWorkQueue();
		this.owner = owner;
	}

	public void doAction()
	{
		String loc = "SpoolController.doAction";

		if (DBBSetScheduler.isDisabled(owner) || DBBSetScheduler.isStopped(owner))
		{ return; }

		try
		{
			if (queue.isEmpty())
			{ return; }

			SpoolInstruction si = (SpoolInstruction) queue.take();
			String destination = si.getDestination();
			String timestamp = si.getTimestamp();

			try
			{
				DBBSetScheduler.spoolDataFor(owner, timestamp, destination);
			}
			finally
			{ si.complete(); }
		}
		catch (Exception ex)
		{ owner.logError("[DBBackupSetScheduler.SpoolController] Error='" + ex.getMessage() + "'", loc); }
	}

	public void addSpoolInstruction(SpoolInstruction s)
	{
		String loc = "SpoolController.addSpoolInstruction";

		try
		{ queue.put(s); }
		catch (InterruptedException ex)
		{ owner.logError("[DBBackupSetScheduler.SpoolController.addSpoolInstruction] Error='" + ex.getMessage() + "'", loc); }
	}
}
