/*
 * Runnable that calls the owning UntarWorker's untar on whichever thread runs it.
 */
package com.ixdaria.backup;

class BackgroundRunner
	implements Runnable
{
	private final UntarWorker owner;

	BackgroundRunner(UntarWorker owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
		owner.untar();
	}
}
