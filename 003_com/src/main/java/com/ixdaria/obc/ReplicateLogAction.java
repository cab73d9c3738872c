/*
 * Sends log files one sequence number at a time, from the last replicated sequence up to, but not
 * including, the current log. onScanStart prepares the file system for replication, scanRoots
 * walks the sequence and sends each file, and onScanEnd only logs. The last sent sequence and the
 * last switch time are static, so every instance shares them and they carry over between runs.
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;

class ReplicateLogAction extends FileSelectionScanner
{
	/**
	 * -1 means the position is unknown, in which case the next sequence is fetched from the
	 * reporter. It is reset to -1 when a log file is missing.
	 */
	public static short lastReplicatedSeq = -1;
	private static long lastSwitchTime = System.currentTimeMillis();
	private boolean cancelled2;

	protected final void onScanStart() throws LocalizedException2
	{
		if (RpsConfig.DEBUG)
		{
			options.log(" Started replicating log files");
		}

		try
		{
			fileSystem.prepareReplication(true);
		}
		catch (BackupException be)
		{
			// A failure that happens after cancellation is dropped without an exception.
			if (cancelled2)
			{
				return;
			}

			be.printStackTrace();
			throw new LocalizedException2(be.getMessage());
		}
	}

	protected final void scanRoots() throws LocalizedException2
	{
		try
		{
			forceLogSwitchIfStale();

			short seq = getSeqToSend();
			LogFileUtil lfu = fileSystem.getLogFileUtil();
			short currentLogSeq = lfu.getCurrentLogSeq();

			if (RpsConfig.DEBUG)
			{
				String msg = " CurrentLogSeq=0x" + Integer.toHexString(currentLogSeq) + " LogSeq2Send=0x" + Integer.toHexString(seq);
				options.log(msg);
			}

			// Each pass sends one file, advances seq with LogFileUtil.nextSeq, saves seq in the
			// context and records it in the static field.
			while (!cancelled2)
			{
				// stop once caught up with the current log
				if (seq == currentLogSeq)
				{
					break;
				}

				File f = lfu.getLogFile(seq);

				if (!f.exists())
				{
					lastReplicatedSeq = -1;
					throw new LocalizedException2("Log file for SEQ=0x" + Integer.toHexString(seq) + " not found. Restart replication process.");
				}

				if (RpsConfig.DEBUG)
				{
					options.log(" replicating log files, " + f.getPath());
				}

				getReporter().sendLogFile(f.getPath(), seq);
				seq = LogFileUtil.nextSeq(seq);
				context.saveReplicatedSeq(seq);
				lastReplicatedSeq = seq;
				lastSwitchTime = System.currentTimeMillis();
			}
		}
		catch (IOException ioe)
		{
			throw new LocalizedException2("[ReplicateLog.doAction] " + ioe.getMessage());
		}
	}

	protected final void onScanEnd()
	{
		if (RpsConfig.DEBUG)
		{
			options.log(" Finished replicating log files");
		}
	}

	private final short getSeqToSend() throws IOException
	{
		if (lastReplicatedSeq != -1)
		{
			return lastReplicatedSeq;
		}

		return getReporter().getNextLogSeq();
	}

	private final void forceLogSwitchIfStale() throws IOException
	{
		// force a log switch if no log was sent for over two minutes
		long diff = System.currentTimeMillis() - lastSwitchTime;
		// 120000 ms is two minutes. The timer is also reset after each file sent, so a switch is
		// forced only when nothing was sent for that long.
		if (diff > 120000L) // 2 minute
		{
			fileSystem.switchLog();
			lastSwitchTime = System.currentTimeMillis();
			if (RpsConfig.DEBUG)
			{
				short currentLogSeq = fileSystem.getLogFileUtil().getCurrentLogSeq();
				options.log(" Log switch forced. CurrentLogSeq=0x" + Integer.toHexString(currentLogSeq));
			}
		}
	}

	protected final boolean isUnchanged(String fileName, long fileSize1, long lastModifiedTime1, long fileSize2)
	{
		// Always returns false, so no file is ever treated as unchanged.
		return false;
	}
}
