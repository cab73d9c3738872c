package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.util.PeriodicWorker;
import com.ixdaria.encryptedio.ByteCounter;

/**
 * Reports, at a fixed interval, the bytes read and written for the
 * current file since the previous report, and counts the file
 * when finished.
 */
class TransferRateMonitor extends PeriodicWorker
{	
	private final BackupRequestTask owner;
	private long lastReadBytes = 0L;
	private long lastWriteBytes = 0L;
	private ByteCounter counter;
  
	public TransferRateMonitor(BackupRequestTask owner, ByteCounter theCounter)
	{
		super(500L); // update interval

		this.owner = owner;
		counter = theCounter;
	}
  
	protected void doAction2()
	{
		long readBytes = counter.getPosition();
		long writeBytes = counter.getBytesRead();

		// The counters are cumulative, so only the difference since the last tick is reported,
		// e.g. 3000 read now minus 1000 at the last tick adds 2000.
		long lastRead = (readBytes - lastReadBytes);
		long lastWrite = (writeBytes - lastWriteBytes);
		owner.statUpdater.addTransferred(owner.currentFile, lastRead, lastWrite);
    
		lastReadBytes = readBytes;
		lastWriteBytes = writeBytes;
	}
  
	protected void postStop2()
	{
		// The current file is counted once, when the monitor finishes.
		owner.statUpdater.countItem(owner.currentFile);
	}   
}
