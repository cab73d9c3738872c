/*
 * A periodic task, built with a period of 500, that reports the byte progress of a
 * BackupRequestTask's set to its stats updater. Each doAction sends only the growth in read and
 * write counts since the previous run, and postStop removes the set from the stats.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.util.PeriodicTask;
import com.ixdaria.backup.BackupOutputStream;

class ProgressReporter extends PeriodicTask {
	private final BackupRequestTask owner;
	private long lastReadBytes = 0;
	private long lastWriteBytes = 0;
	private BackupOutputStream byteCounter;

	public ProgressReporter( BackupRequestTask owner, BackupOutputStream byteCounter )
	{
		super( 500 );

		this.owner = owner;
		this.byteCounter = byteCounter;
	}

	protected void doAction()
	{
		long readBytes = this.byteCounter.getReadByteCount();
		long writeBytes = this.byteCounter.getWriteByteCount();
		long deltaReadBytes = readBytes - this.lastReadBytes;
		long deltaWriteBytes = writeBytes - this.lastWriteBytes; 
		// Example: a previous read count of 1000 and a current one of 1500 add 500, and then the
		// baselines move up to the new counts.
		this.owner.statsUpdater.addBackupSetBytes( this.owner.backupSet, deltaReadBytes, deltaWriteBytes );
		this.lastReadBytes = readBytes;
		this.lastWriteBytes = writeBytes;
	}

	/**
	 * Removes the set from the stats, so doAction must not run after this.
	 */
	protected void postStop()
	{
		this.owner.statsUpdater.removeBackupSet( this.owner.backupSet );
	}
}
