/*
 * Builds a delta that expresses an input stream in terms of blocks of an earlier file. A subclass
 * supplies the earlier file's checksum list and writes each command. computeChecksums indexes that
 * list by the top 16 bits of each weak checksum, then processInput slides a checksum window over
 * the input and looks each window up with findMatch. Matching windows become block-match commands,
 * and bytes no block covers are gathered into append commands, framed by a start and an end
 * command. execute runs both steps in order, skipping the first if it already ran, and an
 * interrupt event or an oversized delta ends the run with an exception.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.StringUtil;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class DeltaBuilder implements DeltaConstants, Runnable
{
	/**
	 * Generate a list of hashes for the one file and then generate a delta file between another
	 * file and this list of hashes.
	 */

	private DeltaListener interruptListener = new InterruptListener(this);
	/**
	 * True for int-keyed pairs; computeChecksums clears it when the list's first pair is a
	 * LongChecksumPair, which changes how quickChecksumIndex and findMatch build keys.
	 */
	private boolean shortChecksums = true;
	/**
	 * Set by InterruptListener; processInput checks it once per loop pass and throws
	 * DeltaInterruptedException.
	 */
	boolean interrupted = false;
	/**
	 * For each quick index from 0 to 65535, the first position in checksumList of pairs with that
	 * index, or -1 when there are none; quickTestEnd holds the matching last position.
	 */
	private int[] quickTestStart = new int[65536];
	private int[] quickTestEnd = new int[65536];
	private String fileName;
	private long fileSize;
	private DeltaEventSource eventSource;
	private ChecksumList checksumList;
	private DeltaOptions options;
	private InputStream input;
	private ChecksummingInputStream reader;
	private int missCount = 0;
	private int loopCount = 0;
	private byte[] emitBuffer;
	private int emitLength = 0;
	/**
	 * Offset in the input where the next append command's data begins; advanced by each append and
	 * set past each matched block.
	 */
	private long nextAppendStart = 0L;
	/**
	 * Running total of command lengths written, compared with maxDeltaSize at the top of each loop
	 * pass.
	 */
	private long deltaSize = 0L;
	/**
	 * Block size given at construction; a positive value switches processInput to fixed, aligned
	 * blocks, while the window itself is sized from options.
	 */
	private final int blockSize;
	/**
	 * Used only in fixed-block mode to test for a block boundary, which needs a power-of-two
	 * blockSize; e.g. 4096 gives 0xFFF.
	 */
	private final long blockMask;
	private long maxDeltaSize;
	/**
	 * Index 0 holds the percent done and index 1 the file name; the same array goes to every
	 * progress event.
	 */
	private Object[] progressArgs = new Object[2];
	/**
	 * Time after which a progress event is due even without crossing a 10% checkpoint; pushed five
	 * minutes ahead whenever progress fires.
	 */
	private long nextProgressTime = System.currentTimeMillis() + 300000L;
	/**
	 * Receives the Throwable that ends run(), or an out-of-memory failure.
	 */
	private Throwable error = null;
	/**
	 * Set once computeChecksums completes, so execute does not rebuild the list.
	 */
	private boolean built = false;

	public DeltaBuilder(DeltaOptions options, String fileName, long fileSize, DeltaEventSource eventSource, InputStream input, int blockSize, long maxDeltaSize)
	{
		super();

		this.options = options;
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.eventSource = eventSource;
		this.input = input;
		this.blockSize = blockSize;
		blockMask = blockSize - 1;
		this.maxDeltaSize = maxDeltaSize;

		// -1 marks an empty quick-index bucket; findMatch returns null at once for such an index.
		for (int index = 0; index < (quickTestStart.length); index++)
		{
			quickTestStart[index] = -1;
			quickTestEnd[index] = -1;
		}
	}

	public String getFileName()
	{
		return fileName;
	}

	/**
	 * Runnable entry point: any Throwable from execute is kept in error instead of being thrown.
	 */
	public void run()
	{
		try
		{
			execute();
		}
		catch (Throwable e)
		{
			error = e;
		}
	}

	/**
	 * Supplies the earlier file's checksum pairs; computeChecksums reads its first pair to choose
	 * between int and long keys.
	 */
	public abstract ChecksumList buildChecksumList(DeltaOptions options) throws DeltaSourceException;

	/**
	 * Writes one command to the delta output; processInput calls it for the start, each match,
	 * each append and the end command.
	 */
	public abstract void writeCommand(DeltaOptions options, DeltaCommand command) throws DeltaException;

	/**
	 * Compute the list of checksums before the block match for in-file delta generation can start.
	 * 
	 */
	public void computeChecksums() throws DeltaException
	{
		progressArgs[1] = getFileName();

		// Scratch list handed to checksumList.prepare; cleared when memory runs out.
		ArrayList checksums = new ArrayList(8192);
		eventSource.addListener(interruptListener);

		try
		{
			if (debugEnabled)
			{
				String message = DateFormatter.getTimestamp() + "[DeltaBuilder.execute] Getting checksum pairs ...";
				System.out.println(message);
			}

			checksumList = buildChecksumList(options);

			// The first pair's type decides the key width for the whole list.
			if (checksumList.first() instanceof LongChecksumPair)
			{
				shortChecksums = false;
			}

			// initQuickTest records one contiguous range per quick index, so the list must be in
			// key order by the time it runs.
			checksumList.prepare(checksums);

			initQuickTest();
			built = true;
		}
		catch (OutOfMemoryError e)
		{
			// Frees the list so its memory can be reclaimed before the failure is reported as a
			// DeltaException.
			if (checksumList != null)
			{
				checksumList.clear();
			}

			checksums.clear();
			eventSource.fireError(e);
			error = e;

			throw new DeltaException(e.getMessage());
		}
		finally
		{
			// Removed even on failure, so later interrupt events no longer reach this builder.
			eventSource.removeListener(interruptListener);
		}
	}

	/**
	 * Generate the delta file from the given input.
	 * 
	 * @param input
	 * @throws DeltaException
	 * @throws IOException
	 */
	public void generateDelta(InputStream input) throws DeltaException, IOException
	{
		// Replaces the stream given at construction; processInput opens fileName itself only when
		// the stream is null.
		this.input = input;
		execute();
	}

	public void execute() throws DeltaException, IOException
	{
		progressArgs[1] = getFileName();
		eventSource.addListener(interruptListener);

		try
		{
			// A prior computeChecksums call lets the list be reused; otherwise it is built here.
			if (!built)
			{
				computeChecksums();
			}

			processInput();
		}
		catch (OutOfMemoryError e)
		{
			if (checksumList != null)
			{
				checksumList.clear();
			}

			eventSource.fireError(e);
			error = e;

			throw new DeltaException(e.getMessage());
		}
		finally
		{
			eventSource.removeListener(interruptListener);

			// The list is released after every run, whatever its outcome.
			if (checksumList != null)
				checksumList.clear();
		}
	}

	/**
	 * Example: with quick indices 5, 5, 9, 9, 9 at positions 0 to 4, start[5]=0, end[5]=1,
	 * start[9]=2, end[9]=4. An index seen again after another one keeps only its first start, so
	 * entries must be grouped by index.
	 */
	private void initQuickTest()
	{
		if (debugEnabled)
		{
			String message = DateFormatter.getTimestamp() + "[DeltaBuilder.initQuickTest] Initializing QuickTest array ... size=" + checksumList.size();
			System.out.println(message);
		}

		int iLastChksum = -1;
		int iIdx = 0;

		for (Iterator iter = checksumList.iterator(); iter.hasNext(); iIdx++)
		{
			ChecksumPair pair = (ChecksumPair) iter.next();
			int iQuickChksum = quickChecksumIndex(pair.getKey(), shortChecksums);

			// Only the first occurrence of an index opens a range; it also closes the previous
			// index's range one position earlier.
			if (quickTestStart[iQuickChksum] == -1)
			{
				quickTestStart[iQuickChksum] = iIdx;
				if (iLastChksum != -1)
				{
					quickTestEnd[iLastChksum] = iIdx - 1;
				}
				iLastChksum = iQuickChksum;
			}
		}

		// The last range is closed after the loop at the final position; an empty list leaves
		// every bucket at -1.
		if (iLastChksum != -1)
		{
			quickTestEnd[iLastChksum] = iIdx - 1;
		}

		if (debugEnabled)
		{
			for (int iIdx2 = 0; iIdx2 < (quickTestStart.length); iIdx2++)
			{
				if (quickTestStart[iIdx2] != -1)
				{
					String message = DateFormatter.getTimestamp() + "[DeltaBuilder.initQuickTest][PrintTable] iIdx=" + iIdx2 + " iStartIdx=" + quickTestStart[iIdx2] + " iEndIdx=" + quickTestEnd[iIdx2];
					System.out.println(message);
				}
			}
		}
	}

	/**
	 * Keeps a window of up to blockSize bytes whose weak checksum the calculator maintains and
	 * whose bytes the ring buffer mirrors by file offset. Each pass either grows the window from
	 * the read buffer or, once it is full, rolls it one byte forward, pushing the byte that leaves
	 * into the emit buffer as unmatched data. After growth to full or minimum size, or after a
	 * roll, the window is looked up; a hit flushes pending append data, writes a block match and
	 * empties the window.
	 */
	private void processInput() throws DeltaException, IOException
	{
		// read blocks of fixed length from this file and read next blocks to try to find
		// if the rolling running checksum (moving one byte at a time) matches this two-level indexing

		if (debugEnabled)
		{
			String message = DateFormatter.getTimestamp() + "[DeltaBuilder.process] Start in-file delta generation ... ";
			System.out.println(message);
		}

		// The window size comes from options, while this.blockSize only selects fixed-block mode
		// below.
		int blockSize = options.getBlockSize();
		// Fixed-block mode matches only at offsets that are multiples of the constructor's block
		// size.
		boolean NO_ROLLING_CHECKSUM = (this.blockSize > 0);
		// In fixed mode the minimum-block step is disabled; otherwise it applies only when the
		// list's smallest block exceeds half of max(blockSize, 4096), e.g. 2048 for a 4096 window.
		int SMALLEST_BLOCK_SIZE = (NO_ROLLING_CHECKSUM ? 0x7FFFFFFF : Math.max(blockSize, 4096) / 2);

		int blockAppendSize = this.blockSize;

		// mask for positions in the ring buffer
		long ringMask = blockSize - 1;

		// Holds the last blockSize input bytes, each in slot offset & ringMask; offset 5000 with
		// 4096 lands in slot 904, so the window and the byte leaving it can be read back without
		// rereading input.
		byte[] abRingBuffer = new byte[blockSize];

		// Collects unmatched bytes until blockSize of them gather or a match or the end forces an
		// append command.
		emitBuffer = new byte[blockSize];
		ChecksumCalculator calculator = new BlockChecksumCalculator(blockSize);

		if (debugEnabled)
		{
			String message = DateFormatter.getTimestamp() + "[DeltaBuilder.process] Opening " + this.fileName + " ...";
			System.out.println(message);
		}

		if (input == null)
		{
			input = DeltaFileUtil.openInputStream(fileName, true);
		}

		DataOutputStream output = options.getOutput();

		reader = new ChecksummingInputStream(input, output, blockSize);

		// Bytes currently in the window; lFileOffset counts all bytes consumed from the input.
		int iRunningBlockSize = 0;
		int iMinBlockSize = checksumList.getMinBlockSize();

		long lFileOffset = 0L;
		int iRingStartIdx = -1;

		// The unconsumed part of abBuffer starts at iBlockMatchOffset and is iBlockMatchLength
		// long; zero or less triggers the next read.
		int iBlockMatchOffset = 0;
		int iBlockMatchLength = 0;

		int iMatchCount = 0;

		try
		{
			// Example: fileSize 1000 gives checkpoints every 100 bytes, and at offset 250 the
			// event reports 250*100/1000 = 25 percent.
			long lCheckPointLen = fileSize / 10L; // next file length to track progress
			long lCheckPointOffset = lCheckPointLen; // next file offset to track progress
			progressArgs[0] = new Integer(0);
			eventSource.fireProgress(progressArgs);

			DeltaCommand command = new StartCommand();
			writeCommand(options, command);
			// The start command's length counts toward deltaSize like every command after it
			// except the end.
			deltaSize += command.getLength();

			byte[] abBuffer = new byte[32 * 1024];

			for (;;)
			{
				// Checked before each pass, so the command that crosses the limit is already
				// written when this throws.
				if ((deltaSize > maxDeltaSize))
				{
					throw new MaxDeltaSizeExceededException(maxDeltaSize);
				}

				if (iBlockMatchLength <= 0)
				{
					iBlockMatchOffset = 0;
					iBlockMatchLength = reader.read(abBuffer);

					// End of input: report 100 percent and leave the loop to flush the window.
					if (iBlockMatchLength == -1)
					{
						progressArgs[0] = new Integer(100);
						eventSource.fireProgress(progressArgs);
						break;
					}
				}

				if (interrupted)
				{
					throw new DeltaInterruptedException("interrupt!!!");
				}

				// Progress fires when the offset passes the next 10% checkpoint, or below when
				// five minutes pass without one; a size of -1 disables both.
				if ((fileSize != -1L) && (lCheckPointOffset < lFileOffset))
				{
					progressArgs[0] = new Integer((int) (lFileOffset * 100 / fileSize));
					eventSource.fireProgress(progressArgs);
					nextProgressTime = System.currentTimeMillis() + 300000L;
					lCheckPointOffset += lCheckPointLen;
				}

				if ((fileSize != -1L) && (nextProgressTime < System.currentTimeMillis()))
				{
					progressArgs[0] = new Integer((int) (lFileOffset * 100 / fileSize));
					eventSource.fireProgress(progressArgs);
					nextProgressTime = System.currentTimeMillis() + 300000L;
				}

				// fill the running block up to the smallest block in the checksum list

				if ((iRunningBlockSize < iMinBlockSize) && (iMinBlockSize > SMALLEST_BLOCK_SIZE) && ((iRunningBlockSize + iBlockMatchLength) >= iMinBlockSize))
				{
					// Rolling mode with a large smallest block: take just enough bytes to reach
					// that size, e.g. window 1000 and minimum 3000 takes 2000, so a short block
					// can be tried before the window fills.
					int iBlockBytesNeeded = iMinBlockSize - iRunningBlockSize;

					if (debugEnabled)
					{
						String message = DateFormatter.getTimestamp() + "[DeltaBuilder.process] Length to smallest block='" + iBlockBytesNeeded + "'";
						System.out.println(message);
					}

					calculator.update(abBuffer, iBlockMatchOffset, iBlockBytesNeeded);

					// Copy into the ring at the current offset's slot, split in two when the bytes
					// run past the ring's end.
					int iRingBufferIdx = (int) (lFileOffset & ringMask);
					int iRingRemaining = abRingBuffer.length - iRingBufferIdx;

					if (iRingRemaining >= iBlockBytesNeeded)
					{
						System.arraycopy(abBuffer, iBlockMatchOffset, abRingBuffer, iRingBufferIdx, iBlockBytesNeeded);
					}
					else
					{
						int iRingWrapRemaining = iBlockBytesNeeded - iRingRemaining;
						System.arraycopy(abBuffer, iBlockMatchOffset, abRingBuffer, iRingBufferIdx, iRingRemaining);
						System.arraycopy(abBuffer, iBlockMatchOffset + iRingRemaining, abRingBuffer, 0, iRingWrapRemaining);
					}
					lFileOffset += iBlockBytesNeeded;
					iRunningBlockSize = iMinBlockSize;
					iBlockMatchOffset += iBlockBytesNeeded;
					iBlockMatchLength -= iBlockBytesNeeded;
				}
				else if (iRunningBlockSize + iBlockMatchLength < blockSize)
				{
					// store the block in the ring buffer to account
					// for digest at the end of the file.
					calculator.update(abBuffer, iBlockMatchOffset, iBlockMatchLength);

					int iRingBufferIdx = (int) (lFileOffset & ringMask);
					int iRingRemaining = abRingBuffer.length - iRingBufferIdx;

					if (iRingRemaining >= iBlockMatchLength)
					{
						System.arraycopy(abBuffer, iBlockMatchOffset, abRingBuffer, iRingBufferIdx, iBlockMatchLength);
					}
					else
					{
						int iRingWrapRemaining = iBlockMatchLength - iRingRemaining;
						System.arraycopy(abBuffer, iBlockMatchOffset, abRingBuffer, iRingBufferIdx, iRingRemaining);
						System.arraycopy(abBuffer, iBlockMatchOffset + iRingRemaining, abRingBuffer, 0, iRingWrapRemaining);
					}

					lFileOffset += iBlockMatchLength;

					iRunningBlockSize += iBlockMatchLength;

					// The whole chunk fit without filling the window; continue skips the lookup
					// because the window is neither full nor at the minimum size.
					iBlockMatchLength = 0;
					continue;
				}
				else if ((iRunningBlockSize < blockSize) && (blockSize <= iRunningBlockSize + iBlockMatchLength))
				{
					// Take only the bytes that complete the window, e.g. 4000 held and 4096 wanted
					// takes 96, leaving the rest of the chunk for rolling.
					int iBlockBytesNeeded = blockSize - iRunningBlockSize;

					calculator.update(abBuffer, iBlockMatchOffset, iBlockBytesNeeded);

					int iRingBufferIdx = (int) (lFileOffset & ringMask);
					int iRingRemaining = abRingBuffer.length - iRingBufferIdx;

					if (iRingRemaining >= iBlockBytesNeeded)
					{
						System.arraycopy(abBuffer, iBlockMatchOffset, abRingBuffer, iRingBufferIdx, iBlockBytesNeeded);
					}
					else
					{
						int iRingWrapRemaining = iBlockBytesNeeded - iRingRemaining;
						System.arraycopy(abBuffer, iBlockMatchOffset, abRingBuffer, iRingBufferIdx, iRingRemaining);
						System.arraycopy(abBuffer, iBlockMatchOffset + iRingRemaining, abRingBuffer, 0, iRingWrapRemaining);
					}

					lFileOffset += iBlockBytesNeeded;

					iRunningBlockSize = blockSize;
					iBlockMatchOffset += iBlockBytesNeeded;
					iBlockMatchLength -= iBlockBytesNeeded;
				}
				else
				{

					// load up next byte into the checksum calculation ...
					byte byNextByte = abBuffer[iBlockMatchOffset];
					// Reached only with a full window; the checksum advances by this one byte.
					calculator.roll(byNextByte);

					// store the block in the ring buffer to account for digest at the end of the file
					int iRingBufferIdx = (int) (lFileOffset & ringMask);
					lFileOffset++;
					// This slot still holds the byte blockSize positions back, which leaves the
					// window; it is saved before being overwritten and becomes unmatched data.
					byte byAppedByte = abRingBuffer[iRingBufferIdx];
					abRingBuffer[iRingBufferIdx] = byNextByte;

					if (debugEnabled)
					{
						String message = DateFormatter.getTimestamp() + "[DeltaBuilder.process] Adding to abEmitBlock." + " iEmitLength=" + emitLength + " byAppedByte=" + byAppedByte;
						System.out.println(message);
					}

					// Outgoing bytes collect in input order; a full emit buffer is written as one
					// append command.
					emitBuffer[emitLength++] = byAppedByte;
					if (emitLength == blockSize)
					{
						emitAppendBlock();
					}
					iBlockMatchOffset++;
					iBlockMatchLength--;
				}

				loopCount++;

				// A full window begins at the slot the next byte will overwrite, which holds its
				// oldest byte; a partial one begins iRunningBlockSize bytes back from the current
				// offset.
				if (iRunningBlockSize == blockSize)
				{
					iRingStartIdx = (int) (lFileOffset & ringMask);
				}
				else
				{
					iRingStartIdx = (int) ((lFileOffset - iRunningBlockSize) & ringMask);
				}

				// only match against the beginning of each block -- with NO_ROLLING_CHECK

				if ((!NO_ROLLING_CHECKSUM || ((lFileOffset & blockMask) == 0)))
				{
					// Looked up after every non-skipped pass in rolling mode, but only on block
					// boundaries in fixed mode.
					ChecksumPair objRefPair = findMatch(
							calculator.getValue(), iRunningBlockSize, abRingBuffer, iRingStartIdx, lFileOffset);

					if (objRefPair == null)
					{
						if (NO_ROLLING_CHECKSUM)
						{
							// add to emit buffer immediately
							if (debugEnabled)
							{
								String message = DateFormatter.getTimestamp() + "[DeltaBuilder.process] Adding to emit buffer immediately because of NO_ROLLING_CHECK" + " Offset=" + lFileOffset + " Length=" + blockAppendSize;
								System.out.println(message);
							}

							// Fixed-mode miss: the whole aligned block goes out as append data at
							// once and the window shrinks by that size.
							System.arraycopy(abRingBuffer, iRingStartIdx, emitBuffer, emitLength, blockAppendSize);
							emitLength += blockAppendSize;
							iRunningBlockSize -= blockAppendSize;

							if (emitLength > 0)
								emitAppendBlock();
						}
					}
					else
					{
						// emit the pending append data before the block match command

						if (emitLength > 0)
						{
							// Pending unmatched bytes come before the match in the input, so they
							// are written first to keep commands in input order.
							emitAppendBlock();
						}

						if (debugEnabled)
						{
							String message = DateFormatter.getTimestamp() + "[DeltaBuilder.process] Found same block." + " Offset=" + objRefPair.getOffset() + " Length=" + objRefPair.getSize();
							System.out.println(message);
						}

						command = new BlockMatchCommand(objRefPair.getOffset(), objRefPair.getSize());
						writeCommand(options, command);
						deltaSize += command.getLength();
						// The next append data starts right after the matched block, and the
						// window restarts empty from here.
						nextAppendStart = lFileOffset;
						iRunningBlockSize = 0;
						calculator.reset();
					}
				}

			} // end forever loop

			// emit the bytes still held in the running block as append data
			if (lFileOffset > nextAppendStart)
			{
				// Consumed bytes not yet covered by a match or an append remain: the window's
				// bytes follow any already in the emit buffer, copied from the ring with
				// wrap-around.
				int iPendingBlockOffset;
				if (iRunningBlockSize == blockSize)
				{
					iPendingBlockOffset = (int) (lFileOffset & ringMask);
				}
				else
				{
					iPendingBlockOffset = (int) ((lFileOffset - iRunningBlockSize) & ringMask);
				}

				for (int iTailIdx = 0; iTailIdx < iRunningBlockSize; iTailIdx++)
				{
					// copy the pending bytes out of the ring buffer into the emit buffer

					emitBuffer[emitLength++] = abRingBuffer[(int) ((iPendingBlockOffset + iTailIdx) & ringMask)];
					if (emitLength == blockSize)
					{
						emitAppendBlock();
					}
				}

				// Flushes the remainder; does nothing when the emit buffer is empty.
				emitAppendBlock();
			}
		}
		finally
		{
			try
			{
				// Written even when processing fails, and not added to deltaSize; both streams are
				// closed afterwards.
				DeltaCommand command = new EndCommand();
				writeCommand(options, command);
			}
			finally
			{
				reader.close();
				output.close();
			}
		}
	}

	/**
	 * Writes the emit buffer as one append command for the input range starting at
	 * nextAppendStart, then advances it; e.g. 4096 bytes pending at 8192 cover offsets 8192 to
	 * 12287 and leave nextAppendStart at 12288.
	 */
	private void emitAppendBlock() throws DeltaException
	{
		if (debugEnabled)
		{
			String message = DateFormatter.getTimestamp() + "[DeltaBuilder.emitAppendBlock] Emitting append block ..." + " lNextAppendStart=" + nextAppendStart + ", iEmitLength=" + emitLength + " abEmitBlock(first 16 bytes only)='" + StringUtil.escape(new String(emitBuffer, 0, Math.min(16, emitLength))) + "'";
			System.out.println(message);
		}

		// With nothing pending no command is written.
		if (emitLength <= 0)
		{
			return;
		}

		DeltaCommand command = new AppendCommand(nextAppendStart, emitLength, emitBuffer, 0, emitLength);
		writeCommand(options, command);
		deltaSize += command.getLength();

		nextAppendStart += emitLength;

		emitLength = 0;
	}

	// Returns the ChecksumPair in checksumList whose weak and strong checksums both match,
	// returns null if one of these checksums does not match

	private final ChecksumPair findMatch(long lWeakChksum, int iRunningBlockSize, byte[] abRingBuffer, int iRingStartIdx, long lFileOffset)
	{
		ChecksumPair objRefPair;

		// The probe starts with only the weak key, MIN_HASH and size 0x80000000
		// (Integer.MIN_VALUE); hash and size are filled in only after a weak match.
		if (shortChecksums)
		{
			objRefPair = new IntChecksumPair((int) lWeakChksum, ChecksumPair.MIN_HASH, 0L, 0x80000000);
		}
		else
		{
			objRefPair = new LongChecksumPair(lWeakChksum, ChecksumPair.MIN_HASH, 0L, 0x80000000);
		}

		int iQuickChksum = quickChecksumIndex(lWeakChksum, shortChecksums);

		if (debugEnabled)
			System.out.println(DateFormatter.getTimestamp() + "[DeltaBuilder.process] Checking quick list ..." + " iQuickChksum=" + iQuickChksum + " lWeakChksum=" + lWeakChksum + " lFileOffset=" + lFileOffset + " iRunningBlockSize=" + iRunningBlockSize);

		// An empty bucket means no pair shares these top 16 bits, so the search ends without
		// touching the list.
		int iStartIdx = quickTestStart[iQuickChksum];

		if (iStartIdx == -1)
		{
			if (debugEnabled)
			{
				String message = DateFormatter.getTimestamp() + "[DeltaBuilder.getChecksumPair] Cannot find weak checksum from quick list.";
				System.out.println(message);
			}

			return null;
		}

		int iEndIdx = quickTestEnd[iQuickChksum];
		// Searches only the bucket's range; a negative result encodes the insertion point as
		// -(point) - 1, e.g. -4 becomes 3.
		int iInsertIdx = checksumList.binarySearchKey(objRefPair, iStartIdx, iEndIdx);

		if (iInsertIdx < 0)
			iInsertIdx = -iInsertIdx - 1;

		if (iInsertIdx >= checksumList.size())
		{
			if (debugEnabled)
			{
				String message = DateFormatter.getTimestamp() + "[DeltaBuilder.getChecksumPair] Cannot find weak checksum from full list.";
				System.out.println(message);
			}

			return null;
		}

		ChecksumPair objRefPairTmp = (ChecksumPair) checksumList.get(iInsertIdx);

		// The entry at that point must carry the same weak key; otherwise no pair has this weak
		// checksum.
		if (!objRefPairTmp.keyEquals(objRefPair))
		{
			if (debugEnabled)
			{
				String message = DateFormatter.getTimestamp() + "[DeltaBuilder.getChecksumPair] No weak checksums matched.";
				System.out.println(message);
			}

			return null;
		}

		if (debugEnabled)
		{
			String message = DateFormatter.getTimestamp() + "[DeltaBuilder.getChecksumPair] Found weak checksum. " + " iStartIdx=" + iStartIdx + " iInsertIdx=" + iInsertIdx + " iEndIdx=" + iEndIdx + " Checking for strong checksum ...";
			System.out.println(message);
		}

		int iFullListIdx = iInsertIdx;

		// The strong hash covers exactly the window's bytes, starting at its ring slot.
		objRefPair.setHash(StringUtil.hash(abRingBuffer, iRingStartIdx, iRunningBlockSize));
		objRefPair.setSize(iRunningBlockSize);
		ChecksumPair objRefPair2;

		// With fewer than eight candidates to the bucket's end a linear scan is used, stopping at
		// the first entry that orders after the probe.
		if (iFullListIdx + 8 > iEndIdx)
		{
			for (int iIdx = iFullListIdx; iIdx <= iEndIdx; iIdx++)
			{
				objRefPair2 = (ChecksumPair) checksumList.get(iIdx);
				int compare = ChecksumPair.COMPARATOR.compare(objRefPair2, objRefPair);

				if (compare > 0)
				{
					break;
				}

				if (compare == 0)
				{
					if (debugEnabled)
					{
						String message = DateFormatter.getTimestamp() + "[DeltaBuilder.getChecksumPair] Found strong checksum using iteration, " + " iFullListIdx=" + iIdx + " FileOffset=" + objRefPair2.getOffset() + " Length=" + objRefPair2.getSize();
						System.out.println(message);
					}

					return objRefPair2;
				}
			}
		}
		else
		{
			// Otherwise a binary search runs from the weak match to the bucket's end; a
			// non-negative index is an exact match.
			iFullListIdx = checksumList.binarySearch(objRefPair, iFullListIdx, iEndIdx);

			if (iFullListIdx > -1)
			{
				objRefPair2 = (ChecksumPair) checksumList.get(iFullListIdx);

				if (debugEnabled)
				{
					String message = DateFormatter.getTimestamp() + "[DeltaBuilder.getChecksumPair] Found strong checksum using binary search, " + " iFullListIdx=" + iFullListIdx + " FileOffset=" + objRefPair2.getOffset() + " Length=" + objRefPair2.getSize();
					System.out.println(message);
				}

				return objRefPair2;
			}
		}

		if (debugEnabled)
		{
			// Misses are counted only in debug mode.
			missCount++;
			String message = DateFormatter.getTimestamp() + "[DeltaBuilder.getChecksumPair] No weak and strong checksums both matched.";
			System.out.println(message);
		}

		return null;
	}

	// maps the high 16 bits of the weak checksum to an index of the quick test arrays
	private final static int quickChecksumIndex(long lWeakChksum, boolean ShortChecksums)
	{
		int iQuickChksum = 0;
		// For int keys the cast comes before the shift, so the signed top 16 bits (-32768 to
		// 32767) map to 0 to 65535; e.g. 0x12345678 gives 4660 + 32768 = 37428. Long keys use the
		// top 16 of 64 bits the same way.
		if (ShortChecksums)
		{
			iQuickChksum = 32768 + ((int) lWeakChksum >> 16);
		}
		else
			iQuickChksum = 32768 + (int) (lWeakChksum >> 48);

		return iQuickChksum;
	}
}
