package com.ixdaria.obc.core.bset.file;

import com.ixdaria.encryptedio.BackupFile;

/**
 * Delta File generation thread.
 *
 */
class DeltaGenerateThread extends Thread
{

	private final RequestGenerator owner;

	DeltaGenerateThread(final RequestGenerator owner, String name)
	{
		super(name);
		this.owner = owner;
	}

	/**
	 * run. Takes file(s) (BackupFile object(s)) from the delta queue and hands each one to the
	 * delta group, which generates the corresponding delta file.
	 */
	public void run()
	{
		// Polls until the owner stops. While the queue is empty it sleeps one second between
		// checks.
		while (!owner.stopped)
		{
			try
			{
				if (owner.deltaQueue.isEmpty())
				{
					owner.sleeper.awaitSignal(1000L);
					continue;
				}

				// mark delta generation as pending
				RequestGenerator.setDeltaPending(owner, true);

				try
				{
					BackupFile df = (BackupFile) owner.deltaQueue.dequeue().clone();
					DeltaGenerateTask dgt = new DeltaGenerateTask(this, df);
					RequestGenerator.getDeltaGroup(owner).submit(dgt, df.getFullPath());
				}
				finally
				{
					// The pending flag is cleared even when pop, clone or execute throws.
					RequestGenerator.setDeltaPending(owner, false);
				}
			}
			catch (Exception ex)
			{
				// Errors are only logged, and the loop goes on with the next item.
				String strErrorMsg = ("[RequestGenerator.DeltaGenerateThrd.run]" + "["
						+ Thread.currentThread().getName() + "]" + " Unknown error " + ex.getMessage());
				owner.backupEvent.fireLogErrorEvent(strErrorMsg);
			}
		} // end while

	} // end run

	/**
	 * Static accessor so that DeltaGenerateTask can reach the owner's state.
	 */
	static RequestGenerator getOwner(DeltaGenerateThread thread)
	{
		return thread.owner;
	}
} // DeltaGenerateThread
