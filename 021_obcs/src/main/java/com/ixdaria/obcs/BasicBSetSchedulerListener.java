/*
 * Forwards a launched backup process's output to the scheduler's info and error logs, and on
 * finish releases the timeout sleeper that runBackup stored in hmStopper under this listener's
 * toString.
 */
package com.ixdaria.obcs;

class BasicBSetSchedulerListener extends ProcessListener
{
	private final BasicBSetScheduler owner;

	BasicBSetSchedulerListener(BasicBSetScheduler owner)
	{
		super();
		this.owner = owner;
	}

	public void logInfo(ProcessOutput aMsg)
	{
		owner.logInfo(aMsg.toString(), owner.logger);
	}

	public void logError(ProcessOutput aMsg)
	{
		owner.logError(aMsg.toString(), owner.logger);
	}

	public void onFinished(ProcessOutput aMsg)
	{
		com.ixdaria.obc.Sleeper complete = (com.ixdaria.obc.Sleeper) owner.hmStopper.get(this.toString());

		if (complete != null)
		{ complete.release(); }

		owner.logInfo("Finished running backup", "BasicBSetScheduler.runBackup");
	}
}
