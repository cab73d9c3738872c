/*
 * Receives decrypt job events and writes the results into its EncryptionKeyRequest owner.
 * Warnings, errors and a user stop set the owner's stop result, and log text goes to owner.logger.
 * The file size event stores a pending byte count. doStopCleanup recomputes percent, remaining
 * bytes, estimated time, transfer counts and speed from the owner's counters and pushes them to
 * the logger. errorLogged is this class's only state of its own, kept so that a later warning
 * cannot downgrade an error result.
 */
package com.ixdaria.obc;

class DecryptJobListener extends RestoreEventAdapter2
{
	private final EncryptionKeyRequest  owner;
	private boolean errorLogged;
	
	private DecryptJobListener(EncryptionKeyRequest owner)
	{
		this.owner = owner;
	}
	
	public final void doLogWarn(LogEvent e)
	{
		// A warning sets the stop result only while no error has been received, so an error is
		// never replaced by a warning.
		if (!errorLogged)
		{
			EncryptionKeyRequest.assignStopResult(owner, "DECRYPT_STOP_SUCCESS_WITH_WARNING");
		}
		owner.logger.addLog(e.toString(), "", -1);
	}

	public final void doLogError(LogEvent e)
	{
		errorLogged = true;
		EncryptionKeyRequest.assignStopResult(owner, "DECRYPT_STOP_SUCCESS_WITH_ERROR");
		owner.logger.addLog(e.toString(), "", -1);
	}

	/**
	 * A user stop marks the owner as aborted and clears the status text of the temp holder when
	 * there is one.
	 */
	public final void onUserStop(LogEvent e)
	{
		EncryptionKeyRequest.assignStopResult(owner, "DECRYPT_STOP_BY_USER");
		owner.aborted = true;
		if (EncryptionKeyRequest.getTempHolder(owner) != null)
		{
			EncryptionKeyRequest.getTempHolder(owner).setStatus("");
		}
	}

	public final void doSetCurrentFileSize(LogEvent e)
	{
		EncryptionKeyRequest.assignPendingBytes(owner, (Long) e.getData());
	}

	public final void doStopCleanup(LogEvent e)
	{
		if (e == null)
		{
			return;
		}
		// A negative getLastTime value skips the whole update; that value is both the divisor for
		// percent and the base for the remaining bytes.
		if (EncryptionKeyRequest.getLastTime(owner) < 0L)
		{
			return;
		}
		// A data value of -1 keeps the current done count; any other value replaces it, and the
		// next line then clamps a negative count to 0.
		if (((Long) e.getData()).longValue() != -1L)
		{
			EncryptionKeyRequest.assignDoneBytes(owner, (Long) e.getData());
		}
		EncryptionKeyRequest.assignDoneBytes(owner, EncryptionKeyRequest.getDoneBytes(owner) > 0L ? EncryptionKeyRequest.getDoneBytes(owner):0L);
		long total = EncryptionKeyRequest.getSkippedBytes(owner) + EncryptionKeyRequest.getDoneBytes(owner);
		// Percent is done plus skipped bytes over the getLastTime value, e.g. 500 of 2000 gives
		// 25.0; with nothing counted yet, the previous percent is kept.
		owner.percent = total > 0L ? (float) total / (float) EncryptionKeyRequest.getLastTime(owner) * 100F : owner.percent;
		owner.logger.setProgress(new Float(owner.percent));
		long duration = (System.currentTimeMillis() - EncryptionKeyRequest.getStartTime(owner)) / 1000L;
		long speed1 = duration > 0L ? EncryptionKeyRequest.getDoneBytes(owner) / duration:0L;
		// speed1 is done bytes per elapsed second and speed2 is that times 8; both stay 0 during
		// the first second, when duration rounds down to 0.
		long speed2 = duration > 0L ? EncryptionKeyRequest.getDoneBytes(owner) * 8L / duration:0L;
		long remain = EncryptionKeyRequest.getLastTime(owner) - total;
		long eta = speed1 > 0L ? remain / speed1:0L;
		// Integer division gives 0 when less than one second's worth remains, e.g. 300 left at
		// 1000 per second, or when the speed is 0; an ETA of 1 is then shown while anything
		// remains.
		if (eta == 0L)
		{
			eta = remain > 0L ? 1L:0L;
		}
		LongRange range = new LongRange();
		range.start = eta;
		range.end = remain;
		owner.logger.setRemaining(range);
		BlockRange2 blockRange = new BlockRange2();
		blockRange.start = EncryptionKeyRequest.getDoneBytes(owner);
		blockRange.end = (new Integer(EncryptionKeyRequest.getRestoredCount(owner))).longValue();
		blockRange.count = (new Integer(EncryptionKeyRequest.getSkippedCount(owner))).longValue();
		owner.logger.setTransferStats(blockRange);
		owner.logger.setSpeed(new Long(speed2));
	}

	/**
	 * This package constructor ignores its second argument and delegates to the private one.
	 */
	DecryptJobListener(EncryptionKeyRequest owner, EmptyMarker emptyMarker)
	{
		this(owner);
	}
}
