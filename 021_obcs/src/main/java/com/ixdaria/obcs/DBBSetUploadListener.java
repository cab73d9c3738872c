/*
 * Relays process output to the owning DBBSetScheduler's info and error logs with the owner's
 * logger, adding no finish handling.
 */
package com.ixdaria.obcs;

class DBBSetUploadListener extends ProcessListener
{
	private final DBBSetScheduler owner;

	DBBSetUploadListener(DBBSetScheduler owner)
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
}
