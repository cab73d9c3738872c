/*
 * Runs a TarExtractor's untar on a thread and stores any exception in its result's messages
 * instead of propagating it.
 */
package com.ixdaria.obc;

class TaskRunner implements Runnable
{
	private final TarExtractor task;

	TaskRunner(TarExtractor task)
	{
		this.task = task;
	}

	public final void run()
	{
		try
		{
			this.task.untar();
		}
		catch (Exception e)
		{
			TarExtractor.getResultOf(this.task).messages = e;
		}
	}
}
