package com.ixdaria.backup;

/**
 * <p>
 * Title: TransferRateMeter
 * </p>
 * 
 * <p>
 * Description: The class computes the average data transmission rate over the last N (1024) blocks
 * transmitted.
 * </p>
 */
public class TransferRateMeter
{
	private static final Object LOCK = new Object();

	private static TransferRateMeter instance;

	// thread-safe mechanism.
	private final Object samplesLock = new Object();

	/**
	 * Parallel arrays: index i of each describes one sample. They hold at most 1024 samples, kept
	 * sorted by start time.
	 */
	private long sizes[] = new long[1024];

	private long startTimes[] = new long[1024];

	private long endTimes[] = new long[1024];

	private int sampleCount = 0;

	// This variable is set to true when we don't
	// bother to rate the transmission whatsoever.
	private static boolean disabled = false;

	/**
	 * Created lazily under LOCK, so all callers share one instance.
	 */
	public static TransferRateMeter getInstance()
	{
		synchronized(LOCK)
		{
			if(instance == null)
			{
				instance = new TransferRateMeter();
			}

			return instance;
		}
	}

	private TransferRateMeter()
	{
	}

	// All time units are in milliseconds.
	public void addSample(long size, long startTime, long endTime)
	{
		try
		{
			// A start and end of different sign mean the clock jumped across zero; the sample is
			// dropped and the history cleared.
			if(startTime < 0)
			{
				if(endTime >= 0)
				{
					sampleCount = 0;
					return;
				}

				// The system time has been reset backward.
				if(endTime <= startTime)
				{
					// The end is forced 1 ms after the start so every sample has a positive
					// duration.
					endTime = startTime + 1;
				}// end if

				synchronized(samplesLock)
				{
					insertSample(size, startTime, endTime);
				}
			}
			else
			{
				// The system clock has been reset to forward.
				if(endTime < 0)
				{
					sampleCount = 0;
					return;
				}

				// The system time has been reset backward.
				if(endTime <= startTime)
				{
					endTime = startTime + 1;
				}// end if

				synchronized(samplesLock)
				{
					insertSample(size, startTime, endTime);
				}
			}
		}
		catch(Exception e)
		{
			// Swallow it.
		}
	}

	// Samples are kept sorted by start time.
	private void insertSample(long size, long startTime, long endTime)
	{
		// If the sample is too old, reset the sample array.
		if(sampleCount > 10)
		{
			// Smaller holding time = faster rate adjustment.
			int quarter = (sampleCount >> 2);

			// If the element at the first quarter started more than
			// 2.1 secs before this sample ended, discard all samples
			// up to and including it.
			boolean older = endTime - startTimes[quarter] > 2100;
			// Example: with 20 samples, quarter is 5; if that sample is older than 2.1 s, indices
			// 0 to 5 are dropped and 14 remain.
			if(older)
			{
				quarter++;
				sampleCount -= quarter;

				System.arraycopy(sizes, quarter, sizes, 0, sampleCount);
				System.arraycopy(startTimes, quarter, startTimes, 0, sampleCount);
				System.arraycopy(endTimes, quarter, endTimes, 0, sampleCount);
			}// end if

			// Discard the eldest one.
			if(sampleCount == 1024)
			{
				// When full, the eldest sample is dropped so the insert below stays within 1024
				// slots.
				sampleCount--;
				System.arraycopy(sizes, 1, sizes, 0, sampleCount);
				System.arraycopy(startTimes, 1, startTimes, 0, sampleCount);
				System.arraycopy(endTimes, 1, endTimes, 0, sampleCount);
			}// end if
		}// end if

		int index = sampleCount - 1;
		if(index < 0)
		{
			index = 0;
		}// end if

		// If it's new, insert it at the end.
		if(sampleCount == 0)
		{
			sizes[0] = size;
			startTimes[0] = startTime;
			endTimes[0] = endTime;
		}
		else if(startTimes[index] <= startTime)
		{
			// A sample that starts no earlier than the last one is appended.
			sizes[sampleCount] = size;
			startTimes[sampleCount] = startTime;
			endTimes[sampleCount] = endTime;
		}
		else
		{
			// Walk back to the first slot whose start is earlier than the new one, stopping at 0,
			// then shift the tail right by one to make room.
			index--;
			while(index >= 0 && startTimes[index] >= startTime)
			{
				index--;
			}// end while

			// Hold increment the index.
			index++;

			// Make room for the new sample.
			System.arraycopy(sizes, index, sizes, index + 1, sampleCount - index);
			System.arraycopy(startTimes, index, startTimes, index + 1, sampleCount - index);
			System.arraycopy(endTimes, index, endTimes, index + 1, sampleCount - index);

			sizes[index] = size;
			startTimes[index] = startTime;
			endTimes[index] = endTime;
		}// end if

		sampleCount++;
	}

	public long getRate()
	{
		long totalSize = 0;
		long rateW = 0;
		int i;

		long nowTime = System.currentTimeMillis();

		synchronized(samplesLock)
		{
			i = 0;

			if(sampleCount == 0)
			{
				// Avoid exception.
				return 0;
			}// end if

			// With 10 or more samples, the window starts near the end and is widened backward
			// until it covers about 1110 ms of samples.
			if(sampleCount >= 10)
			{
				// Select a slightly shorter holding time for low-to-medium
				// bandwidth.
				i = sampleCount - 3;
				for(;;)
				{
					// We start with the wrong assumption that the slot
					// starts
					// farthest way back. Keep on correcting it.
					long firstStartTime = startTimes[i];
					if(disabled)
					{
						break;
					}// end if

					long totalTime1 = nowTime - firstStartTime;

					// If this sample started more than 1.11 secs ago,
					// stop moving the starting position back.
					if(totalTime1 > 1110)
					{
						break;
					}// end if

					long interArrivalTime = totalTime1 / (sampleCount - i);
					if(interArrivalTime <= 0)
					{
						i = 0;
						break;
					}// end if

					// Example: an inter-arrival time of 100 ms gives 1110 / 100 = 11 samples in
					// the window.
					int elementCount = (int)(1110 / interArrivalTime);
					if(i > sampleCount - elementCount)
					{
						i = sampleCount - elementCount;
					}
					else
					{
						i--;
					}// end if

					if(i < 0)
					{
						i = 0;
						break;
					}// end if
				}// end for
			}// end if

			// Search for the appropriate slot.
			for(; i < sampleCount; i++)
			{
				if(disabled)
				{
					break;
				}// end if

				// Moves forward to the first sample that started less than 1110 ms ago.
				if(nowTime - startTimes[i] < 1110)
				{
					break;
				}// end if
			}// end for

			if(i >= sampleCount)
			{
				// No sample started within the window.
				return 0;
			}// end if

			long startTime = startTimes[i];

			for(int j = i; j < sampleCount; j++)
			{
				if(disabled)
				{
					break;
				}// end if

				long size = sizes[j];
				totalSize += size;
			}// end for

			// The time is at least 1 ms. The rate is 1000 * bytes / ms, so 50,000 bytes over 500
			// ms gives 100,000 bytes/s.
			long totalTime = nowTime - startTime;
			if(totalTime <= 0)
			{
				totalTime = 1;
			}// end if

			// Units are in bytes/sec
			rateW = 1000 * totalSize / totalTime;
		}// end synchronized

		return rateW;
	}// end <code>getRate</code>

	// Static disable flag.
	public static void disable()
	{
		// Static, so it affects every caller; once set, the loops in getRate stop early.
		disabled = true;
	}// end <code>disable</code>
}
