package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.TimeLeftInfo;
import com.ixdaria.afc.event.UploadedInfo;
import com.ixdaria.afc.util.PeriodicTask;
import com.ixdaria.backup.BackupFileLocal;
import com.ixdaria.backup.FileOperationType;

import java.util.Arrays;

/**
 * Periodic task that turns the operation counters into progress, rate and time-left events. Every
 * counter update is synchronized, like updateProgress, so one tick sees a consistent set of
 * counts.
 */
public class TransferRateTracker extends PeriodicTask
{
	// extensions of formats that are already compressed
	private final static String[] compressedExtensions = { "aac", "aif", "aifc", "aiff", "avi", "asf",
																												 "asx", "au", "cda", "emf", "divx", "gif", "ivf",
																												 "jfif", "jpeg", "jpg", "m4v", "mid", "midi", "mov",
																												 "mp3", "mpg", "m1v", "mp2", "mp2v", "mpa", "mpe",
																												 "mpeg", "mpv2", "qt", "rmi", "png", "ra", "ram",
																												 "rjs", "rm", "r.mm", "rsml", "rv", "smi", "smil",
																												 "snd", "ssm", "wav", "wax", "wm", "wma", "wmd",
																												 "wmf", "wmp", "wms", "wmv", "wmx", "wmz", "wvx",
																												 "iso", "vmdk", "gz", "zip", "bz2", "rar" };

	/**
	 * Sorted once at class load, so the array is always in natural String order.
	 */
	static
	{
		Arrays.sort(compressedExtensions);
	}

	// a bucket = 1/2 second of transfer rate
	protected int[] bucketBytes;

	/**
	 * Event sink for the progress events.
	 */
	protected BackupSetEvent event;
	// new regular files: pending count and size, completed count
	private int pendingNewFiles = 0;
	private long pendingNewBytes = 0;
	private int completedNewFiles = 0;
	// bytes transferred and done for new files
	private long newBytesTransferred = 0;
	private long newBytesDone = 0;

	// new directories, special files and links
	private int pendingDirs = 0;
	private int completedDirs = 0;
	private int pendingSpecial = 0;
	private int completedSpecial = 0;
	private int pendingLinks = 0;
	private int completedLinks = 0;
	// deleted regular files, directories, special files and links
	private int updatedFiles = 0;
	private long updatedBytes = 0;
	private int completedDeletedFiles = 0;
	private long completedDeletedBytes = 0;
	private int movedFiles = 0;
	private int completedMovedFiles = 0;
	private int deletedSpecial = 0;
	private int completedDeletedSpecial = 0;
	private int deletedLinks = 0;
	private int completedDeletedLinks = 0;
	// updated files: pending count and size
	private int skippedFiles = 0;
	private long updateBytes = 0;
	// updated files: completed count, bytes transferred and done
	private int completedUpdates = 0;
	private long updateTransferred = 0;
	private long updateDone = 0;

	// copy operations
	private int copyPending = 0;
	private long copyPendingBytes = 0;
	private int copyCompleted = 0;
	private long copyCompletedBytes = 0;
	// permission operations
	private int permPending = 0;
	private long permPendingBytes = 0;
	private int permCompleted = 0;
	private long permCompletedBytes = 0;
	// move operations
	private int movePending = 0;
	private long movePendingBytes = 0;
	private int moveCompleted = 0;
	private long moveCompletedBytes = 0;

	// delta totals used for the delta percentage
	private long deltaDoneBytes = 0;
	private long deltaTotalBytes = 0;
	
	protected int bucketIndex = 0;

	private long startTime = System.currentTimeMillis();

	public TransferRateTracker(BackupSetEvent eventSink)
	{
		// Each tick of updateProgress moves on by one bucket, so this period must stay in step
		// with the half-second bucket that getTransferRate assumes. With 16 buckets the rate
		// covers the last 8 seconds.
		super(500);
		bucketBytes = new int[16];
		event = eventSink;
		// -1 marks a bucket that is not used yet. getTransferRate skips such buckets, so the rate
		// in the first seconds is not pulled down by empty slots.
		for (int i=0; i<bucketBytes.length; i++)
			bucketBytes[i] = -1;
	}		

	/**
	 * Adds the specified number of bytes to the pending size
	 * of new or updated files.
	 */
	public synchronized void addTypeBytes(FileOperationType type, long bytes)
	{
		if (type.isNew())
			pendingNewBytes += bytes;
		else
		if (type.isUpdate())
			updateBytes += bytes;
	}

	/** 
	 * Counts the BackupFileLocal as pending when the added value is true, otherwise
	 * removes it from the pending counts.
	 * 
	 * @param file The file to be added / removed
	 * @param added whether the file is added to or removed from the pending counts
	 */
	public synchronized void countFile(BackupFileLocal file, boolean added)
	{
		updateCounts(file, added, 0);
	}
	
	/**
	 * Counts the BackupFileLocal as pending when the added value is true, otherwise
	 * removes it from the pending counts.
	 *
	 * @param file The file to be added / removed
	 * @param added whether the file is added to or removed from the pending counts
	 * @param newSize the new size of a marked new file or of an updated file being removed
	 */
	public synchronized void updateCounts(BackupFileLocal file, boolean added, long newSize)
	{
		FileOperationType type = file.getOperationType();
		if (type.isNew())
		{
			if (file.isLink())
			{
				if (added)
					pendingLinks++;	 
				else
					pendingLinks--;
			}
			else
			if (file.isSpecial())
			{
				if (added)
					pendingSpecial++;	 
				else
					pendingSpecial--;
			}	   
			else 
			if (file.isDirectory())
			{
				if (added)
					pendingDirs++;	 
				else
					pendingDirs--;
			}		
			else
			// not link, special or directory .. so a regular new file!
			{
				if (added)
				{
					pendingNewFiles++;
					// A marked file counts with its marked size when added. On removal only its
					// size is replaced, by newSize.
					if (file.isMarked())
					{
						pendingNewBytes += file.getMarkedSize();
					}
					else
					{
						pendingNewBytes += file.getSize();
					}
				}
				else
				{			
					if (file.isMarked())
					{
						// The file stays pending and only its size changes. Example: marked size
						// 100 and newSize 300 add 200 to pendingNewBytes.
						pendingNewBytes += newSize - file.getMarkedSize();
					}
					else
					{
						pendingNewFiles--;
						pendingNewBytes -= file.getSize();
					}
				}
			}
		}	
		else
		// updated files
		if (type.isUpdate())
		{
			if (added)
			{
				skippedFiles++;
				updateBytes += file.getSize();
			}
			else
			{
				// the count is only decremented when no new size is given
				if (newSize == 0)
					skippedFiles--;
				// Replaces the old size with newSize. Example: size 500 and newSize 800 add 300.
				// With newSize 0, the whole 500 is removed along with the count.
				updateBytes += newSize - file.getSize();
			}
		}
		else
		// deleted files
		if (type.isDelete())
		{
			if (file.isLink())
			{
				if (added)
					deletedLinks++;
				else
					deletedLinks--;
			}
			else
			if (file.isSpecial())
			{
				if (added)
					deletedSpecial++;
				else
					deletedSpecial--;
			}
			else
			if (file.isDirectory())
			{
				// Deleted directories are kept in movedFiles, which getMovedCount returns and
				// getDeltaCount counts as 2048 bytes.
				if (added)
					movedFiles++;
				else
					movedFiles--;			   
			}
			else
			{
				if (added)
				{
					updatedFiles++;
					updatedBytes += file.getSize();
				}
				else
				{
					updatedFiles--;
					updatedBytes -= file.getSize();
				}
			}
		}	
		else
		// copy operations
		if (type.isCopy())
		{
			if (added)
			{
				copyPending++;
				copyPendingBytes += file.getSize();
			}
			else
			{
				copyPending--;
				copyPendingBytes -= file.getSize();			   
			}
		}
		else
		if (type.isMove())
		{
			if (added)
			{
				movePending++;
				movePendingBytes += file.getSize();
			}
			else
			{
				movePending--;
				movePendingBytes -= file.getSize();
			}
		}
		else
		if (type.isPermission())
		{
			if (added)
			{
				permPending++;
				permPendingBytes += file.getSize();
			}
			else
			{
				permPending--;
				permPendingBytes -= file.getSize();
			}
		}
	}

	/**
	 * Adds transferred bytes of a new or updated file that has data.
	 * 
	 * @param routineNumber bytes transferred
	 * @param partDone bytes done, also added to the current rate bucket
	 */
	public synchronized void addTransferred(BackupFileLocal file, long routineNumber, long partDone)
	{
		FileOperationType type = file.getOperationType();
		if (type.isNew())
		{
			if (file.hasData() && !file.isSpecial())
			{
				newBytesTransferred += routineNumber;
				newBytesDone += partDone;
				// Only partDone feeds the rate bucket. routineNumber only reaches the transferred
				// total that getTotalBytes(false) reports.
				bucketBytes[bucketIndex] += (int)partDone;
			}
		}
		else
		if (type.isUpdate())
		{
			if (file.hasData() && !file.isSpecial())
			{
				updateTransferred += routineNumber;
				updateDone += partDone;
				bucketBytes[bucketIndex] += (int)partDone;
			}
		}
	}

	/**
	 * Reverses the totals of addTransferred, but the rate bucket keeps the bytes already added to
	 * it.
	 */
	public synchronized void removeTransferred(BackupFileLocal file, long routineBytes, long partDone)
	{
		FileOperationType type = file.getOperationType();
		if (type.isNew())
		{
			if (file.hasData() && !file.isSpecial())
			{
				newBytesTransferred -= routineBytes;
				newBytesDone -= partDone;
			}
		}
		else
		if (type.isUpdate())
		{
			if (file.hasData() && !file.isSpecial())
			{
				updateTransferred -= routineBytes;
				updateDone -= partDone;
			}
		}
	}	

	/**
	 * Marks the BackupFileLocal as completed.
	 */
	public synchronized void countCompleted(BackupFileLocal file)
	{		
		FileOperationType type = file.getOperationType();
		if (type.isNew())
		{
			if (file.isLink())
			{
				completedLinks++;
				// operations without data count as 2048 bytes in the rate bucket
				bucketBytes[bucketIndex] += 2048;
			}
			else
			if (file.isSpecial())
			{
				completedSpecial++;
				bucketBytes[bucketIndex] += 2048;
			}	   
			else 
			if (file.isDirectory())
			{
				completedDirs++;
				bucketBytes[bucketIndex] += 2048;
			}		

			else
			// not link, special or directory .. so a regular new file!
			// the bytes transferred are only updated in addTransferred
			{
				// A skipped file stays out of the completed count.
				if (!file.isSkipped())
					completedNewFiles++;
			}
		}	
		else
		// updated files
		if (type.isUpdate())
		{
			if (!file.isSkipped())
				completedUpdates++;
		}
		else
		// deleted files
		if (type.isDelete())
		{
			// Every completed delete adds 2048 bytes to the bucket, whatever kind of entry it is.
			bucketBytes[bucketIndex] += 2048;
			if (file.isLink())
			{			   
				completedDeletedLinks++;
			}
			else
			if (file.isSpecial())
			{
				completedDeletedSpecial++;
			}
			else
			if (file.isDirectory())
			{
				completedMovedFiles++;
			}
			else
			{
				completedDeletedFiles++;
				completedDeletedBytes += file.getSize();
			}
		}
		else
		// copy, move and permission operations
		if (type.isCopy())
		{
			bucketBytes[bucketIndex] += 2048; 
			copyCompleted++;
			copyCompletedBytes += file.getSize();
		}
		else
		if (type.isMove())
		{
			bucketBytes[bucketIndex] += 2048;
			moveCompleted++;
			moveCompletedBytes += file.getSize();
		}
		else
		if (type.isPermission())
		{
			bucketBytes[bucketIndex] += 2048;
			permCompleted++;
			permCompletedBytes += file.getSize();
		}		
	}	

	protected synchronized void doAction()
	{
		// periodically called to fire events, update rate buckets, etc.
		bucketIndex++;
		if (bucketIndex == bucketBytes.length)
			bucketIndex = 0;
		// Only a bucket holding bytes is reset. A bucket still at -1 stays out of the rate until
		// data is added to it.
		if (bucketBytes[bucketIndex] > 0)
			bucketBytes[bucketIndex] = 0; 
		long pendingBytes = getTotalSize();
		long doneBytes = getTotalBytes(false);
		getTotalBytes(true);
		long bytesLeft = pendingBytes - doneBytes;
		// doneBytes * 100 is computed in long. Example: 512 done of 2048 pending gives 25. With
		// nothing pending the result is 0, not a division by zero.
		int percentDone = (pendingBytes == 0) ? 0 : (int)((doneBytes * 100)/ pendingBytes);

		long rate 		  = getTransferRate();
		long timeLeftEst;
		// the rate is in bits per second
		if (rate == 0)
			timeLeftEst = 0;
		else
			timeLeftEst = (bytesLeft>>1)/(rate>>3);
		TimeLeftInfo timeLeftInfo = new TimeLeftInfo();
		timeLeftInfo.bytesLeft = bytesLeft;
		timeLeftInfo.timeLeft = timeLeftEst;
		fireTotalPercent(percentDone);	  
		event.fireSetTransferRateEvent(new Long(rate));
		event.fireSetEstimatedTimeLeftInfoEvent(timeLeftInfo);
		fireUploadedInfo(getTotalCount(), doneBytes);		
		// avoid division by zero
		if (deltaDoneBytes > 0 && deltaTotalBytes > 0)
		{
			float deltaDoneFlt = deltaDoneBytes * 100/ deltaTotalBytes;
			Float percentTotal = new Float(deltaDoneFlt);
			event.fireSetTotalDeltaPercentEvent(new Integer(percentTotal.intValue()));
		}
	}
	
	protected void fireUploadedInfo(long totalCount, long doneBytes)
	{
		UploadedInfo uploadInfo = new UploadedInfo();		
		uploadInfo.bytes = doneBytes;
		uploadInfo.count = totalCount;
		event.fireSetUploadedInfoEvent(uploadInfo);			
	}
	
	protected void fireTotalPercent(int percent)
	{
		event.fireSetTotalPercentEvent(new Integer(percent));
	}
	
	// fires the final progress events: no time left, 100% and the average rate
	protected void postStop()
	{
		TimeLeftInfo timeLeftInfo = new TimeLeftInfo();
		timeLeftInfo.bytesLeft = 0;
		timeLeftInfo.timeLeft = 0;
		event.fireSetEstimatedTimeLeftInfoEvent(timeLeftInfo);
		event.fireSetTotalPercentEvent(new Integer(100));
		// set transfer rate to the average rate
		long avgRate = getAverageRate();
		event.fireSetTransferRateEvent(new Long(avgRate));
	}
	
	/**
	 * Calculates the completed bytes; completed operations without
	 * data count as 2048 bytes each.
	 * 
	 * @param calculateActual uses the bytes done instead of the bytes
	 * 		 transferred of new and updated files
	 */
	public long getTotalBytes(boolean calculateActual)
	{
		// operations without data count as 2KB
		long transferBytes = getCompletedCount()<<11;
		if (calculateActual)
			return transferBytes + newBytesDone + updateDone;
		else
			return transferBytes + newBytesTransferred + updateTransferred;
	}

	/** 
	 * Gets the count of completed operations.
	 */
	public int getTotalCount()
	{
		int doneOps = completedNewFiles 
									+ completedDirs 
									+ completedSpecial 
									+ completedLinks 
									+ (completedDeletedFiles + completedMovedFiles + completedDeletedSpecial + completedDeletedLinks) 
									+ completedUpdates 
									+ copyCompleted 
									+ permCompleted 
									+ moveCompleted;
		return doneOps;
	}

	/**
	 * Gets the total pending size used for progress calculations;
	 * pending operations without data count as 2048 bytes each.
	 */
	public long getTotalSize()
	{
		// Pending operations without data count as 2048 bytes each. Example: 2 of them plus 1000
		// new bytes give 5096.
		return (getDeltaCount()<<11) + pendingNewBytes + updateBytes;
	}
	
	/**
	 * Returns the pending count of new files, updated files and
	 * all other operations.
	 */
	public int getPendingCount()
	{
		// New and updated files are counted by file. All other pending operations come from
		// getDeltaCount.
		return pendingNewFiles + skippedFiles + getDeltaCount();
	}
	
	// pending operations counted as 2048 bytes each
	protected int getDeltaCount()
	{
		return pendingSpecial 
					 + pendingLinks 
					 + deletedSpecial 
					 + deletedLinks 
					 + updatedFiles
					 + copyPending 
					 + permPending 
					 + movePending
					 + pendingDirs
					 + movedFiles;		
	}
	
	// completed operations counted as 2048 bytes each
	protected int getCompletedCount()
	{
		return completedDirs 
					 + completedSpecial 
					 + completedDeletedSpecial 
					 + completedDeletedLinks 
					 + completedDeletedFiles 
					 + copyCompleted 
					 + permCompleted 
					 + moveCompleted
					 + completedLinks
					 + completedMovedFiles;
	}	
	
	protected long getTransferRate()
	{
		int divisor = 0;
		int avgBytes = 0;
		for (int i=0; i<bucketBytes.length; i++)
		{
			// skip buckets not used yet
			if (bucketBytes[i] >= 0)
			{
				divisor++;
				avgBytes += bucketBytes[i];
			}
		}
		// Example: buckets of 1000 and 3000 with the rest at -1 average 2000 bytes per half
		// second. That is 4000 bytes/s, returned as 32000 bits/s.
		avgBytes = (divisor == 0) ? 0 : avgBytes / divisor;
		// a bucket is half a second: multiply by two
		avgBytes = avgBytes<<1;
		// multiply by eight: to get bits/second
		return avgBytes << 3;
	}

	/** 
	 * Gets the average transfer rate calculated from total 
	 * elapsed clock time and total bytes done.
	 */
	protected long getAverageRate()
	{
		long totalBytes = getTotalBytes(true);
		long currentTime = System.currentTimeMillis();
		long difference = currentTime - startTime;
		// Bytes per second from elapsed milliseconds. Example: 10000 bytes in 2000 ms give 5000
		// bytes/s, returned as 40000 bits/s. Zero elapsed time gives 0.
		long avgRate = (difference == 0) ? 0 : (1000 * totalBytes/ difference);
		// note requires conversion to bits
		return avgRate << 3;
	}

	/**
	 * Number of pending new regular files.
	 */
	public int getNewFileCount()
	{
		return pendingNewFiles;
	}

	/** 
	 * Number of pending new directories.
	 */
	public int getDeletedFileCount()
	{
		return pendingDirs;
	}

	/**
	 * Number of pending deleted regular files.
	 */
	public int getUpdatedFileCount()
	{
		return updatedFiles;
	}

	/** 
	 * Number of pending deleted directories.
	 */
	public int getMovedCount()
	{
		return movedFiles;
	}

	/**
	 * Number of pending updated files.
	 */
	public int getSkippedCount()
	{
		return skippedFiles;
	}
	
	/**
	 * Number of pending permission operations.
	 */
	public int getDeletedDirCount()
	{
		return permPending;
	}
	
	/**
	 * Number of pending move operations.
	 */
	public int getMovedDirCount()
	{
		return movePending;
	}
	
	/**
	 * Adds the specified number of bytes to the delta total.
	 */
	public synchronized void addTotalBytes(long total)
	{
		deltaTotalBytes += total;
	}
	
	public synchronized void addDoneBytes(long done)
	{
		// Until this total is above zero, updateProgress fires no delta percent event.
		deltaDoneBytes += done;
	}

}
