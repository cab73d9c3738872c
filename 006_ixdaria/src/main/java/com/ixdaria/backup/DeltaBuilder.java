package com.ixdaria.backup;

import com.ixdaria.afc.util.DataUtil;
import com.ixdaria.afc.util.LogUtil;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 
 * Abstact class for delta calculation.
 * 
 */
public abstract class DeltaBuilder implements DeltaConstants, Runnable
{
	/**
	 * The listener registered with the notifier while the delta is calculated.
	 */
	private DeltaListener listener = new DeltaBuilderListener(this);

	/**
	 * A boolean indicating if integer checksums will be used.
	 */
	private boolean useIntChecksums = true;

	/**
	 * A boolean indicating if the delta generation process should be cancelled.
	 */
	private boolean cancelled = false;

	/**
	 * The first index in the full list of checksum pairs. This quick start index contains the first index of the checksum pair from the full checksum pair list that the same quick property as the
	 * checksum pair computed from the same file block.
	 */
	private int[] quickStart = new int[65536];

	/**
	 * The last index in the full list of checksum pairs. This quick end index contains the last index of the checksum pair from the full checksum pair list that has the same quick property as the
	 * checksum pair computed from the same file block.
	 */
	private int[] quickEnd = new int[65536];

	/**
	 * The file to process.
	 */
	private String fileName;

	/**
	 * The size of the source file to process.
	 */
	private long fileSize;

	/**
	 * The dispatcher for DeltaListener events.
	 */
	private DeltaEventDispatcher notifier;

	/**
	 * The full list of checksum pairs for the delta.
	 */
	private ChecksumList checksumList;

	/**
	 * The options for delta generation.
	 */
	private DeltaOptions options;

	/**
	 * The input stream with the new file.
	 */
	private InputStream input;

	/**
	 * A copying input stream for reading blocks and appends from.
	 */
	private CopyingInputStream reader;

	/**
	 * The total number of times that the delta generation had to look at the full list and failed.
	 */
	private int missCount = 0;

	/**
	 * The total number of times that the delta generation iterated in the loop for matching blocks.
	 */
	private int iterationCount = 0;

	/**
	 * The block for emitting the append operations.
	 */
	private byte[] emitBuffer;

	/**
	 * The length of the append operations which have not been emitted.
	 */
	private int emitLength = 0;

	/**
	 * The location in the new file which will start the next append operation.
	 */
	private long nextAppendStart = 0;

	/**
	 * The size of the delta generated.
	 */
	private long deltaSize = 0;

	/**
	 * The immediate block size.
	 */
	private int immediateBlockSize;

	/**
	 * The maximum size of the delta file.
	 */
	private long maxDeltaSize;

	/**
	 * Constructs a new DeltaBuilder for delta calculation.
	 * 
	 * @param options
	 *        the DeltaOptions to use
	 * @param fileName
	 *        the file to process
	 * @param fileSize
	 *        the size of the file to process
	 * @param notifier
	 *        the dispatcher for DeltaListener events
	 * @param input
	 *        the file to generate delta calculation for
	 * @param immediateBlockSize
	 *        the immediate block size for bypassing rolling checksum
	 * @param maxDeltaSize
	 *        the maximum size of the delta file
	 */
	public DeltaBuilder(DeltaOptions options, String fileName, long fileSize, DeltaEventDispatcher notifier, InputStream input, int immediateBlockSize, long maxDeltaSize)
	{
		this.options = options;
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.notifier = notifier;
		this.input = input;
		this.immediateBlockSize = immediateBlockSize;
		this.maxDeltaSize = maxDeltaSize;

		// -1 marks a quick index with no checksum pairs, so findMatch can return null at once.
		// Each table has 65536 slots, one for every value quickIndex can return (0 to 65535).
		for (int i = 0; i < quickStart.length; i++)
		{
			quickStart[i] = -1;
			quickEnd[i] = -1;
		}
	}

	/**
	 * Calculates the delta for the input to the output.
	 */
	public void run()
	{
		try
		{
			execute();
		}
		catch (Exception e)
		{
			notifier.fireError(e);
		}
	}

	/**
	 * Calculates the delta for the input to the output.
	 */
	public void execute() throws DeltaException, IOException
	{
		// The listener is registered only for this call. The finally block removes it even when
		// building fails.
		notifier.addListener(listener);

		try
		{
			if (debugEnabled)
			{
				String debugMsg = LogUtil.getLogPrefix() + "[DeltaBuilder.execute] Getting checksum pairs ...";
				System.out.println(debugMsg);
			}

			checksumList = buildChecksumList(options);
			// The type of the first pair sets the checksum width for the whole run. quickIndex and
			// findMatch build int or long targets to match it.
			if (checksumList.first() instanceof LongChecksumPair) useIntChecksums = false;

			checksumList.init(new ArrayList(8192));
			// The quick tables must be filled before processDelta, because findMatch reads
			// quickStart and quickEnd on every lookup.
			initQuickTest();
			processDelta();

			checksumList.clear();
		}
		finally
		{
			notifier.removeListener(listener);
		}
	}

	/**
	 * Builds the checksum list for the given file.
	 * 
	 * @param options
	 *        the delta options to use
	 * @return the checksum list for the file
	 */
	public abstract ChecksumList buildChecksumList(DeltaOptions options) throws DeltaException;

	/**
	 * Writes the delta operation.
	 * 
	 * @param options
	 *        the delta options to use
	 * @param operation
	 *        the delta operation to write
	 */
	public abstract void writeOperation(DeltaOptions options, DeltaOperation operation) throws DeltaException;

	/**
	 * Initializes the quick table for the weak checksums of all the checksum pairs.
	 */
	private void initQuickTest()
	{
		if (debugEnabled)
		{
			String debugMsg = LogUtil.getLogPrefix() + "[DeltaBuilder.initQuickTest] Initializing QuickTest array ... size=" + checksumList.size();

			System.out.println(debugMsg);
		}

		// This relies on the list iterating with equal quick indexes next to each other, so each
		// index covers one contiguous run from quickStart to quickEnd. For indexes 5, 5, 7 this
		// gives quickStart[5]=0, quickEnd[5]=1, quickStart[7]=2 and quickEnd[7]=2. An empty list
		// leaves every slot at -1.
		int i = 0;
		int iPrevQuickIdx = -1;

		for (Iterator it = checksumList.iterator(); it.hasNext(); i++)
		{
			ChecksumPair cp = (ChecksumPair)it.next();
			int iQuickIdx = quickIndex(cp.getWeakChecksum());

			// A new quick index closes the range of the previous one
			if (quickStart[iQuickIdx] == -1)
			{
				quickStart[iQuickIdx] = i;
				if (iPrevQuickIdx != -1) quickEnd[iPrevQuickIdx] = (i - 1);
				iPrevQuickIdx = iQuickIdx;
			}
		}

		// The last run has no following index to close it, so it ends at the final position.
		if (iPrevQuickIdx != -1) quickEnd[iPrevQuickIdx] = (i - 1);

		if (debugEnabled)
		{
			for (int iIdx = 0; iIdx < quickStart.length; iIdx++)
			{
				if (quickStart[iIdx] != -1)
				{
					String debugMsg = LogUtil.getLogPrefix() + "[DeltaBuilder.initQuickTest][PrintTable] iIdx=" + iIdx + " iStartIdx=" + quickStart[iIdx] + " iEndIdx=" + quickEnd[iIdx];

					System.out.println(debugMsg);
				}
			}
		}
	}

	/**
	 * Calculates and chooses the matched checksum pair for a file.
	 */
	private void processDelta() throws DeltaException, IOException
	{
		if (debugEnabled)
		{
			String debugMsg = LogUtil.getLogPrefix() + "[DeltaBuilder.process] Start in-file delta generation ... ";

			System.out.println(debugMsg);
		}

		// The mask arithmetic below treats the block size as a power of two. Every entry in
		// validBlockSizes and the 4096 default is one.
		int inputBlockSize = options.getBlockSize();
		boolean immediateDelta = (immediateBlockSize > 0);
		// Immediate mode disables the smallest-block branch. Otherwise the shortest checksum block
		// gets its own match attempt only when it is longer than half the larger of the block size
		// and 4096, e.g. 2048 bytes for a 4096 block size.
		int iMinRollLength = (immediateDelta ? Integer.MAX_VALUE : Math.max(inputBlockSize, 4096) / 2);
		long blockMask = inputBlockSize - 1;
		// buffer is circular: the byte at new-file offset n lives at n & blockMask, so it always
		// holds the last iBufferLength bytes read.
		byte[] buffer = new byte[inputBlockSize];
		emitBuffer = new byte[inputBlockSize];
		RollingChecksum rc = new RollingChecksumImpl(inputBlockSize);

		if (debugEnabled)
		{
			String debugMsg = LogUtil.getLogPrefix() + "[DeltaBuilder.process] Opening " + fileName + " ...";

			System.out.println(debugMsg);
		}

		// With no stream given, the file is opened by name.
		if (input == null) input = DeltaFiles.open(fileName, true);

		DataOutputStream output = options.getOutput();
		reader = new CopyingInputStream(input, output, inputBlockSize);
		int iBufferLength = 0;

		int readLen = 0;
		int toRoll = 0;
		byte popByte;
		byte pushByte;
		int inOffset = 0;
		int inLength = 0;
		long newFileOffset = 0;
		int smallestLen = checksumList.smallestLength();
		// Progress is reported about every tenth of fileSize, e.g. after offsets 100000, 200000
		// and so on for a 1000000-byte file. A fileSize of -1 gives a threshold of 0 and skips the
		// check below, so only 0 and 100 are reported.
		long progressThreshold = fileSize / 10;
		long progress = progressThreshold;

		try
		{
			notifier.fireProgress(new Integer(0));
			DeltaOperation op = new StartDeltaOperation();
			writeOperation(options, op);
			deltaSize += op.size();
			byte[] readBuffer = new byte[32768];

			while (true)
			{
				// The limit is checked once per loop pass, so operations written during one pass
				// can push deltaSize past it before the exception is thrown.
				if (deltaSize > maxDeltaSize) throw new MaxDeltaSizeExceededException(maxDeltaSize);

				// If there's no input, read from the reader stream
				if (inLength <= 0)
				{
					if ((readLen = reader.read(readBuffer)) == -1)
					{
						notifier.fireProgress(new Integer(100));
						// Emit the bytes remaining after the last match
						if (newFileOffset > nextAppendStart)
						{
							// When the buffer is full, the oldest byte sits where the next byte
							// would go; otherwise it sits iBufferLength bytes back. For block size
							// 4096 and offset 10000, a full buffer starts at 1808, and with 100
							// bytes buffered it starts at 1708.
							int marginByte = (int)(iBufferLength == inputBlockSize ? newFileOffset & blockMask : (newFileOffset - iBufferLength) & blockMask);

							for (int i = 0; i < iBufferLength; i++)
							{
								// Store these bytes for later copy
								emitBuffer[emitLength++] = buffer[(int)((marginByte + i) & blockMask)];

								// Flush when the emit buffer is full
								if (emitLength == inputBlockSize) emitAppendBlock();
							}

							// This flushes the remainder; emitAppendBlock does nothing when no
							// bytes are pending.
							emitAppendBlock();
						}

						// The end marker is written even for empty input. Its size is not added to
						// deltaSize.
						op = new EndDeltaOperation();
						writeOperation(options, op);

						return;
					}

					inLength = readLen;
					inOffset = 0;
				}

				// Cancellation is checked once per loop pass.
				if (cancelled) throw new DeltaInterruptedException("interrrupt!!!");

				if (fileSize != -1 && progress < newFileOffset)
				{
					notifier.fireProgress(new Integer((int)(newFileOffset * 100 / fileSize)));
					progress += progressThreshold;
				}

				// Add the input bytes to the rolling sum
				if ((iBufferLength < smallestLen) && (smallestLen > iMinRollLength) && (smallestLen <= (iBufferLength + inLength)))
				{
					toRoll = (smallestLen - iBufferLength);

					if (debugEnabled)
					{
						String debugMsg = LogUtil.getLogPrefix() + "[DeltaBuilder.process] Length to smallest block='" + toRoll + "'";

						System.out.println(debugMsg);
					}

					rc.update(readBuffer, inOffset, toRoll);
					int iStart = (int)(newFileOffset & blockMask);
					// This is the room left before the end of the circular buffer; data that does
					// not fit wraps to index 0. With block size 4096, start 4000 and 200 bytes, 96
					// bytes go at the end and 104 at the front.
					int iRight = (buffer.length - iStart);

					if (iRight >= toRoll)
						System.arraycopy(readBuffer, inOffset, buffer, iStart, toRoll);
					else
					{
						int iLeft = (toRoll - iRight);
						System.arraycopy(readBuffer, inOffset, buffer, iStart, iRight);
						System.arraycopy(readBuffer, inOffset + iRight, buffer, 0, iLeft);
					}

					newFileOffset += toRoll;
					iBufferLength = smallestLen;
					inOffset += toRoll;
					inLength -= toRoll;
				}
				else if ((iBufferLength + inLength) < inputBlockSize)
				{
					// Not enough bytes for a full block yet: only fill the buffer
					rc.update(readBuffer, inOffset, inLength);
					int iStart = (int)(newFileOffset & blockMask);
					int iRight = (buffer.length - iStart);

					if (iRight >= inLength)
						System.arraycopy(readBuffer, inOffset, buffer, iStart, inLength);
					else
					{
						int iLeft = (inLength - iRight);
						System.arraycopy(readBuffer, inOffset, buffer, iStart, iRight);
						System.arraycopy(readBuffer, inOffset + iRight, buffer, 0, iLeft);
					}

					newFileOffset += inLength;
					iBufferLength += inLength;
					inLength = 0;
					// No match is tried until the window holds a full block, so the matching step
					// is skipped.
					continue;
				}
				else if ((iBufferLength < inputBlockSize) && (inputBlockSize <= (iBufferLength + inLength)))
				{
					// Only enough bytes to complete the block are taken, leaving the rest of the
					// chunk for the one-byte rolling branch.
					toRoll = (inputBlockSize - iBufferLength);
					rc.update(readBuffer, inOffset, toRoll);
					int iStart = (int)(newFileOffset & blockMask);
					int iRight = (buffer.length - iStart);

					if (iRight >= toRoll)
						System.arraycopy(readBuffer, inOffset, buffer, iStart, toRoll);
					else
					{
						int iLeft = (toRoll - iRight);
						System.arraycopy(readBuffer, inOffset, buffer, iStart, iRight);
						System.arraycopy(readBuffer, inOffset + iRight, buffer, 0, iLeft);
					}

					newFileOffset += toRoll;
					iBufferLength = inputBlockSize;
					inOffset += toRoll;
					inLength -= toRoll;
				}
				else
				{
					// The window is full, so it slides by one byte. The byte leaving the window
					// can no longer start a match, so it becomes literal data.
					pushByte = readBuffer[inOffset];
					rc.update(pushByte);
					long iMargin = newFileOffset++;
					int iMarginByte = (int)(iMargin & blockMask);
					popByte = buffer[iMarginByte];
					buffer[iMarginByte] = (byte)pushByte;
					// Build the list of bytes to copy literally later.
					if (debugEnabled)
					{
						String debugMsg = LogUtil.getLogPrefix() + "[DeltaBuilder.process] Adding to abEmitBlock." + " iEmitLength=" + emitLength + " byAppedByte=" + popByte;

						System.out.println(debugMsg);
					}
					emitBuffer[emitLength++] = (byte)popByte;

					// The emit buffer is flushed as soon as it holds a whole block, so it never
					// overflows.
					if (emitLength == inputBlockSize) emitAppendBlock();

					inOffset += 1;
					inLength -= 1;
				}

				// Tracks the number of times we looped:
				iterationCount++;

				// Try to match a given block, and generate an operation.
				int iBlockOffset;

				// This is the start of the current window in the circular buffer, found by the
				// same rule as the end-of-input flush.
				if (iBufferLength == inputBlockSize)
					iBlockOffset = (int)(newFileOffset & blockMask);
				else
					iBlockOffset = (int)((newFileOffset - iBufferLength) & blockMask);

				// In immediate mode, lookups happen only at offsets that are multiples of
				// immediateBlockSize. This mask test needs a power-of-two size.
				if (!immediateDelta || ((newFileOffset & (immediateBlockSize - 1)) == 0))
				{
					ChecksumPair chksum;

					if ((chksum = findMatch(rc.getChecksum(), iBufferLength, buffer, iBlockOffset, newFileOffset)) != null)
					{
						// Pending literals go out first so that appends and copies stay in
						// new-file order.
						if (emitLength > 0) emitAppendBlock();

						if (debugEnabled)
						{
							String debugMsg = LogUtil.getLogPrefix() + "[DeltaBuilder.process] Found same block." + " Offset=" + chksum.getOffset() + " Length=" + chksum.getLength();

							System.out.println(debugMsg);
						}

						op = new CopyDeltaOperation(chksum.getOffset(), chksum.getLength());
						writeOperation(options, op);
						deltaSize += op.size();
						// Everything up to this offset is now covered, so the next append starts
						// here.
						nextAppendStart = newFileOffset;
						// The matched bytes are consumed, so the window and the rolling sum
						// restart empty after the match.
						iBufferLength = 0;
						rc.reset();
					}
					else if (immediateDelta)
					{
						if (debugEnabled)
						{
							String debugMsg = LogUtil.getLogPrefix() + "[DeltaBuilder.process] Adding to emit buffer immediately because of NO_ROLLING_CHECK" + " Offset=" + newFileOffset + " Length="
									+ immediateBlockSize;

							System.out.println(debugMsg);
						}
						// Without a match, the window is emitted as literal bytes at once instead
						// of being rolled byte by byte.
						System.arraycopy(buffer, iBlockOffset, emitBuffer, emitLength, immediateBlockSize);
						emitLength += immediateBlockSize;
						iBufferLength -= immediateBlockSize;

						if (emitLength > 0) emitAppendBlock();
					}
				}
			}
		}
		finally
		{
			// Both streams are closed on every exit, including errors. The output comes from the
			// options, so callers cannot write to it afterwards.
			reader.close();
			output.close();
		}
	}

	/**
	 * Writes an append operation with the appending bytes stored in this.emitBuffer.
	 */
	private void emitAppendBlock() throws DeltaException
	{
		if (debugEnabled)
		{
			String debugMsg = LogUtil.getLogPrefix() + "[DeltaBuilder.emitAppendBlock] Emitting append block ..." + " lNextAppendStart=" + nextAppendStart + ", iEmitLength=" + emitLength + " abEmitBlock(first 16 bytes only)='"
					+ DataUtil.toPrintable(new String(emitBuffer, 0, Math.min(16, emitLength))) + "'";

			System.out.println(debugMsg);
		}

		if (emitLength <= 0) return;

		// An append records nextAppendStart as its new-file position, which then advances by the
		// bytes written. For example, 8192 plus 4096 gives 12288, so consecutive appends are
		// contiguous.
		DeltaOperation op = new AppendDeltaOperation(nextAppendStart, emitLength, emitBuffer, 0, emitLength);
		writeOperation(options, op);
		deltaSize += op.size();
		nextAppendStart += emitLength;
		// Resetting the length makes the next literal bytes overwrite emitBuffer from index 0.
		emitLength = 0;
	}

	/**
	 * Searches for a checksum pair that matches the weak checksum and the strong checksum for the target checksum pair. If a match is found, the matched checksum pair is returned. Otherwise, null is
	 * returned.
	 * 
	 * @param rollingSum
	 *        the rolling sum of the target checksum pair
	 * @param iTargetLength
	 *        the length of the target checksum pair
	 * @param abBuffer
	 *        the byte buffer containing the bytes from which the target checksum pair was computed
	 * @param iBufferOffset
	 *        the offset of the byte buffer containing the bytes from which the target checksum pair was computed
	 * @param lFileOffset
	 *        the current offset in the new file
	 * @return the checksum pair that matches the target checksum pair
	 */
	private final ChecksumPair findMatch(long rollingSum, int iTargetLength, byte[] abBuffer, int iBufferOffset, long lFileOffset)
	{
		// set up the compare objects and the searching region
		int cpSearch;
		// Only the weak checksum counts in the first search. The strong checksum and length are
		// set once a weak hit is found, so the strong checksum is computed only for candidates.
		ChecksumPair target;
		if (useIntChecksums)
			target = new IntChecksumPair((int)rollingSum, ChecksumPair.EMPTY_CHECKSUM, 0L, Integer.MIN_VALUE);
		else
			target = new LongChecksumPair(rollingSum, ChecksumPair.EMPTY_CHECKSUM, 0L, Integer.MIN_VALUE);

		int iQuickIdx = quickIndex(rollingSum);

		if (debugEnabled)
		{
			System.out.println(LogUtil.getLogPrefix() + "[DeltaBuilder.process] Checking quick list ..." + " iQuickChksum=" + iQuickIdx + " lWeakChksum=" + rollingSum + " lFileOffset=" + lFileOffset + " iRunningBlockSize="
					+ iTargetLength);
		}

		// The quick index narrows the search to the run of pairs sharing the top 16 bits of the
		// weak checksum.
		int iBegin = quickStart[iQuickIdx];

		// Searching quick list
		if (iBegin == -1)
		{
			if (debugEnabled)
			{
				String debugMsg = LogUtil.getLogPrefix() + "[DeltaBuilder.getChecksumPair] Cannot find weak checksum from quick list.";

				System.out.println(debugMsg);
			}

			return null;
		}

		int iEnd = quickEnd[iQuickIdx];
		int it = checksumList.binarySearchWeak(target, iBegin, iEnd);

		if (it < 0)
		{
			// Convert coordinate
			it = -it - 1;
		}

		// An insertion point past the end of the list leaves no pair to compare against.
		if (it >= checksumList.size())
		{
			if (debugEnabled)
			{
				String debugMsg = LogUtil.getLogPrefix() + "[DeltaBuilder.getChecksumPair] Cannot find weak checksum from full list.";
				System.out.println(debugMsg);
			}

			return null;
		}
		else if (!((ChecksumPair)checksumList.get(it)).matchesWeak(target))
		{
			if (debugEnabled)
			{
				String debugMsg = LogUtil.getLogPrefix() + "[DeltaBuilder.getChecksumPair] No weak checksums matched.";
				System.out.println(debugMsg);
			}

			return null;
		}

		if (debugEnabled)
		{
			String debugMsg = LogUtil.getLogPrefix() + "[DeltaBuilder.getChecksumPair] Found weak checksum. Checking for strong checksum ...";
			System.out.println(debugMsg);
		}

		cpSearch = it;
		target.setStrongChecksum(strongChecksum(abBuffer, iBufferOffset, iTargetLength));
		target.setLength(iTargetLength);

		// Short ranges are iterated, longer ones binary searched
		if ((cpSearch + 64) > iEnd)
		{
			// The bound is inclusive because quickEnd holds the last index of the run.
			for (int iFullListIdx = it; iFullListIdx <= iEnd; iFullListIdx++)
			{
				ChecksumPair cpFound = (ChecksumPair)checksumList.get(iFullListIdx);

				// Pairs are ordered by COMPARATOR, so the scan stops at the first pair ordered
				// after the target.
				if (ChecksumPair.COMPARATOR.compare(cpFound, target) > 0)
					break;
				else if (cpFound.equals(target))
				{
					if (debugEnabled)
					{
						String debugMsg = LogUtil.getLogPrefix() + "[DeltaBuilder.getChecksumPair] Found strong checksum using iteration, " + " iFullListIdx=" + iFullListIdx + " FileOffset=" + cpFound.getOffset()
								+ " Length=" + cpFound.getLength();

						System.out.println(debugMsg);
					}
					return cpFound;
				}
			}
		}
		else
		{
			int iMatch = checksumList.binarySearchStrong(target, cpSearch, iEnd);

			if (iMatch > -1)
			{
				ChecksumPair cpFound = (ChecksumPair)checksumList.get(iMatch);

				if (debugEnabled)
				{
					String debugMsg = LogUtil.getLogPrefix() + "[DeltaBuilder.getChecksumPair] Found strong checksum using binary search, " + " iFullListIdx=" + iMatch + " FileOffset=" + cpFound.getOffset() + " Length="
							+ cpFound.getLength();
					System.out.println(debugMsg);
				}

				return cpFound;
			}
		}

		if (debugEnabled)
		{
			// missCount is only counted when debug output is on.
			missCount++;
			String debugMsg = LogUtil.getLogPrefix() + "[DeltaBuilder.getChecksumPair] No weak and strong checksums both matched.";
			System.out.println(debugMsg);
		}

		return null;
	}

	/**
	 * Returns the index of the quick table for the given weak checksum.
	 * 
	 * @param lWeakChecksum
	 *        the weak checksum
	 * @return the index of the quick table for the weak checksum
	 */
	private final int quickIndex(long lWeakChecksum)
	{
		// This maps the top 16 bits of the weak checksum, taken as signed, to 0..65535. For an int
		// checksum 0x80000000 the shift gives -32768 and index 0, and 0x7FFF0000 gives 32767 and
		// index 65535. Long checksums use bits 48 to 63 the same way.
		int iQuickChecksum;

		if (useIntChecksums)
			iQuickChecksum = ((int)lWeakChecksum) >> 16;
		else
			iQuickChecksum = (int)(lWeakChecksum >> 48);

		return (32768 + iQuickChecksum);
	}

	/**
	 * Computes the strong checksum for the given bytes.
	 * 
	 * @param abBuffer
	 *        buffer containing the bytes
	 * @param iOffset
	 *        the offset where the bytes start
	 * @param iBlockSize
	 *        the number of bytes to compute the checksum for
	 * @return the computed strong checksum
	 */
	private final static byte[] strongChecksum(byte[] abBuffer, int iOffset, int iBlockSize)
	{
		return DataUtil.checksum(abBuffer, iOffset, iBlockSize);
	}
}
