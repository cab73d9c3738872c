/*
 * Runs every 10000 ms and drains its queue in one tick: each SpoolInstruction is waited on until
 * complete() is called, then uploadDataFor gets the same timestamp and destination. The owner's
 * disabled or stopped state is checked before each take and again after the wait, so an entry
 * completed after a stop is taken but not uploaded. Any exception ends the tick and is logged.
 */
package com.ixdaria.obcs;

class UploadController extends com.ixdaria.afc.util.PeriodicTask
{
	private WorkQueue queue;
	private final DBBSetScheduler owner;

	public UploadController(DBBSetScheduler owner)
	{
		super(10000L);
		queue = new SimpleWorkQueue();
		this.owner = owner;
	}

	public void doAction()
	{
		String loc = "UploadController.doAction";

		try
		{
			while (true)
			{
				if (queue.isEmpty()) //No more Spooling Entry
				{ return; }

				if (DBBSetScheduler.isDisabled(owner) || DBBSetScheduler.isStopped(owner))
				{ return; }

				SpoolInstruction ui = (SpoolInstruction) queue.take();
				// Blocks this tick, possibly across many SpoolController ticks, until the spool
				// step calls complete().
				ui.awaitCompletion();

				if (DBBSetScheduler.isDisabled(owner) || DBBSetScheduler.isStopped(owner))
				{ return; }

				DBBSetScheduler.uploadDataFor(owner, ui.getTimestamp(), ui.getDestination());
			}
		}
		catch (Exception ex)
		{ owner.logError("[DBBackupSetScheduler.UploadController] Error='" + ex.getMessage() + "'", loc); }
	}

	public void addUploadInstruction(SpoolInstruction s)
	{
		String loc = "UploadController.addUploadInstruction";

		try
		{ queue.put(s); }
		catch (InterruptedException ex)
		{ owner.logError("[DBBackupSetScheduler.UploadController.addUploadInstruction] Error='" + ex.getMessage() + "'", loc); }
	}
}
