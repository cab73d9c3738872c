/*
 * Compares a file's current bytes with checksums of the previous version's blocks and produces a
 * delta, handed unit by unit to the abstract emit: an open unit, then copy and append units, then
 * a close unit. execute loads the old checksums through the abstract loadChecksums, sorts them and
 * builds a 65536-slot quick index over their positions. processFile then slides a window of up to
 * blockSize bytes over the input. Each window is checked first by rolling checksum and then by
 * strong checksum in findMatchingBlock: a hit becomes a copy unit, and bytes that leave the window
 * unmatched are gathered into append units. The monitor receives progress and errors, and holds a
 * listener only while execute runs.
 */
package com.ixdaria.obc;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Performs in-file delta computation
 * 
 */
public abstract class DeltaBuilder implements Runnable, DeltaConfig
{

    /**
     * Creates a new instance of DeltaBuilder
     * 
     * @param setting
     *            Block size setting
     * @param filename
     *            String
     * @param fileSize
     *            long
     * @param monitor
     *            BackupIndex
     */
    public DeltaBuilder(BlockSizeSetting setting, String filename, long fileSize, BackupIndex monitor)
    {
        // Without an input stream, processFile later opens fileName itself through FileInput.
        this.setting = setting;
        this.fileName = filename;
        this.fileSize = fileSize;
        this.monitor = monitor;

        // Mark every quick checksum slot as empty
        for (int iIdx = 0; iIdx < this.quickStart.length; iIdx++)
        {
            // -1 is the empty marker that findMatchingBlock tests to reject a weak checksum
            // without searching, and initQuickTest only claims slots that still hold it.
            this.quickStart[iIdx] = -1;
            this.quickEnd[iIdx] = -1;
        }
    }

    /**
     * Takes the stream to read instead of the file name; processFile opens fileName only when
     * input is null.
     */
    public DeltaBuilder(BlockSizeSetting setting, String filename, long fileSize, BackupIndex monitor, InputStream input)
    {
        this.setting = setting;
        this.fileName = filename;
        this.fileSize = fileSize;
        this.monitor = monitor;
        this.input = input;

        // Mark every quick checksum slot as empty
        for (int iIdx = 0; iIdx < this.quickStart.length; iIdx++)
        {
            this.quickStart[iIdx] = -1;
            this.quickEnd[iIdx] = -1;
        }
    }

    /**
     * Registered with the monitor at the start of execute and removed in its finally block, so it
     * is attached only while a delta is being built.
     */
    private DeltaListener listener = new BackupStopAdapter(this);

    private String fileName;

    private long fileSize;

    private BackupIndex monitor;

    private BlockSizeSetting setting;

    private InputStream input;

    /**
     * Old block checksums, sorted in execute; the quick tables store positions in this list, so
     * its order must not change after initQuickTest.
     */
    private ChunkedRecordReader checksumList;

    /**
     * Cleared when the loaded list holds ChunkPointer entries; it selects the probe type in
     * findMatchingBlock and which 16 bits quickChecksum takes.
     */
    private boolean intChecksums = true;

    /**
     * Set through setInterrupted; processFile checks it once per loop pass and aborts with
     * ObcMessageException.
     */
    private boolean interrupted = false;

    private int iWeakMissCount = 0;

    private int iLoopCount = 0;

    /**
     * Indexed by quickChecksum: for each top-16-bit value, quickStart and quickEnd hold the first
     * and last list positions of old checksums with that value, or -1 when there are none.
     */
    private int[] quickStart = new int[0x10000];

    private int[] quickEnd = new int[0x10000];

    /**
     * Literal bytes pushed out of the window, waiting to be sent as one append unit; iEmitLength
     * counts the filled part and never passes blockSize, because emitAppendBlock runs as soon as
     * it reaches it.
     */
    private byte[] abEmitBlock;

    private int iEmitLength = 0;

    /**
     * File offset of the first byte not yet covered by an emitted unit: each append advances it by
     * its length, and each copy sets it to the current file offset.
     */
    private long lNextAppendStart = 0;

    private DeltaInputReader input2;

    /**
     * Lets other classes in the package stop a running builder; the flag is read only between loop
     * passes, so the stop takes effect after the current step.
     */
    final static boolean setInterrupted(DeltaBuilder deltaBuilder, boolean flag)
    {
        return deltaBuilder.interrupted = flag;
    }

    /**
     * Performs fetching of the old checksum pairs
     * 
     * @param setting
     *            BlockSizeSetting
     * @return the checksum pairs
     * @throws DeltaException
     */
    public abstract ChunkedRecordReader loadChecksums(BlockSizeSetting setting) throws DeltaException;

    /**
     * Receives the units in file order: one open unit first, then copies and appends, and one
     * close unit once the input is exhausted.
     */
    public abstract void emit(BlockSizeSetting setting, DeltaUnit result) throws DeltaException;

    /**
     * Runs execute and hands any Exception to the monitor's reportError instead of propagating it,
     * including the one raised when the interrupted flag is set.
     */
    public final void run()
    {
        try
        {
            execute();
        }
        catch (Exception ee)
        {
            this.monitor.reportError(ee);
        }
    }

    /**
     * Performs the delta execution.
     * 
     * @throws DeltaException
     * @throws IOException
     */
    public final void execute() throws DeltaException, IOException
    {
        this.monitor.addListener(this.listener);

        // The steps must run in this order: checksums are loaded and sorted before the quick index
        // is built from their positions, and the index must exist before processFile looks
        // anything up.
        try
        {
            if (debugEnabled)
            {
                String sMsg = DateUtil.getTimestamp() + "[DeltaBuilder.execute] "
                    + "Getting checksum pairs ...";
                System.out.println(sMsg);
            }

            // Load all the checksum pairs
            checksumList = loadChecksums(this.setting);

            // Only the first entry is checked, so the whole list is treated as one checksum kind.
            if (checksumList.first() instanceof ChunkPointer)
            {
                // Used long checksums, so need to match
                intChecksums = false;
            }

            // Sort this list
            checksumList.sort(new ArrayList(8192));

            // Initialize quick test table
            initQuickTest();

            // Process this file
            processFile();

            // Release the checksum list
            checksumList.clear();
        }
        finally
        {
            // Detaches the listener even when loading or processing throws.
            this.monitor.removeListener(this.listener);
        }
    }

    /**
     * Init the quick test table for fast checksum test
     */
    private final void initQuickTest()
    {
        if (debugEnabled)
        {
            String sMsg = DateUtil.getTimestamp() + "[DeltaBuilder.initQuickTest] "
                + "Initializing QuickTest array ... " + "size=" + this.checksumList.size();
            System.out.println(sMsg);
        }

        int iQuickChksum;
        // Relies on the sorted list grouping equal quick checksums together: a slot is claimed
        // only the first time its value is seen, and its end is fixed when the next new value
        // appears.
        int iLastQuickChksum = -1;
        int iCurrentChksumIdx = 0;

        // Traverse through the whole checksum list
        for (BinaryKey checksumPair : (Iterable<BinaryKey>) checksumList)
        {
            iQuickChksum = quickChecksum(checksumPair.getSortValue());

            // If this is the first time this quick weak checksum is encountered
            if (this.quickStart[iQuickChksum] == -1)
            {
                this.quickStart[iQuickChksum] = iCurrentChksumIdx;

                // Also set the end for this quick checksum to be the previous
                // index
                if (iLastQuickChksum != -1)
                {
                    // Example: quick values 5, 5, 9 at indexes 0, 1, 2 give quickStart[5]=0; when
                    // 9 appears at index 2, quickEnd[5] becomes 1 and quickStart[9] becomes 2.
                    this.quickEnd[iLastQuickChksum] = iCurrentChksumIdx - 1;
                }

                iLastQuickChksum = iQuickChksum;
            }
            iCurrentChksumIdx++;
        }

        // Need to set the end of last quick checksum index
        if (iLastQuickChksum != -1)
        {
            // Closes the last group, which no later value ends; an empty list leaves every slot at
            // -1.
            this.quickEnd[iLastQuickChksum] = iCurrentChksumIdx - 1;
        }

        if (debugEnabled)
        {
            int iStartIdx, iEndIdx;
            String sMsg;
            for (int iIdx = 0; iIdx < this.quickStart.length; iIdx++)
            {
                if (this.quickStart[iIdx] != -1)
                {
                    iStartIdx = this.quickStart[iIdx];
                    iEndIdx = this.quickEnd[iIdx];

                    sMsg = DateUtil.getTimestamp()
                        + "[DeltaBuilder.initQuickTest][PrintTable] " + "iIdx=" + iIdx
                        + " iStartIdx=" + iStartIdx + " iEndIdx=" + iEndIdx;
                    System.out.println(sMsg);
                }
            }
        }
    }

    /**
     * Main processing
     * 
     * @throws DeltaException
     * @throws IOException
     */
    private final void processFile() throws DeltaException, IOException
    {
        if (debugEnabled)
        {
            String sMsg = DateUtil.getTimestamp()
                + "[DeltaBuilder.process] Start in-file delta generation ... ";
            System.out.println(sMsg);
        }

        final int blockSize = this.setting.getBlockSize();
        // Half of the larger of blockSize and 4096: blockSize 8192 gives 4096, blockSize 1024
        // gives 2048. The minimum block length must exceed it before a shortened window is tested.
        final int iStartPatchSize = Math.max(blockSize, 4096) / 2;

        int iRunningBlockSize = 0;

        long lFileOffset = 0;
        // Number of bytes in the read buffer not yet consumed
        int iNumBytesRead = 0;
        int iBufferOffset = 0;
        long lTestChecksum;
        byte byAppedByte;

        // Serves as a modulo mask for the ring buffer, which wraps correctly only when blockSize
        // is a power of two; with 4096 the mask is 4095, and file offset 5000 lands in slot 904.
        final long lInvBlockSizeMask = blockSize - 1;
        // Holds the window as a ring: the byte at file offset f sits in slot f & mask, so nothing
        // is shifted when the window slides.
        byte[] abRunningBlock = new byte[blockSize];
        this.abEmitBlock = new byte[blockSize];
        // Input arrives in chunks of up to 32768 bytes; iBufferOffset and iNumBytesRead track the
        // unconsumed part, and a new read happens only once it is used up.
        byte[] abReadBuffer = new byte[32768];

        // Kept in step with the ring: every byte put into abRunningBlock is also fed here, and it
        // is reset whenever a match empties the window.
        final DeltaEncoder suspiciousEnc = new RollingChecksum(blockSize);

        if (debugEnabled)
        {
            String sMsg = DateUtil.getTimestamp() + "[DeltaBuilder.process] Opening " + this.fileName
                + " ...";
            System.out.println(sMsg);
        }

        if (input == null)
        {
            input = new FileInput(this.fileName);
        }

        BinaryKey checksumPair = null;
        DeltaOpenUnit openAction;
        DeltaCloseUnit closeAction;
        DeltaUnit copyAction;
        // Closed in the finally block at the end, together with input2.
        DataOutputStream outStream = this.setting.getOutputStream();

        input2 = new DeltaInputReader(input, outStream, blockSize);

        // Window length at which a window shorter than blockSize is tested once, taken from
        // getMinBlockSize of the checksum list.
        int iLastChksumMatchIdx = this.checksumList.getMinBlockSize();

        try
        {
            // Progress moves in steps of a tenth of fileSize: with 1000 the first update comes
            // once the offset passes 100, reporting 10 percent, and the limit moves to 200.
            // fileSize -1 turns updates off, and below 10 the step is 0, so every pass past offset
            // 0 reports.
            long iProgressPerc = this.fileSize / 10;
            long iProgressLimit = iProgressPerc;

            this.monitor.setProgress(new Integer(0));

            // Write start token to stream
            openAction = new DeltaOpenUnit();
            // The open unit goes out before any copy or append.
            emit(this.setting, openAction);

            while (true)
            {
                // Refills only once the branches below have consumed every buffered byte.
                if (iNumBytesRead <= 0)
                {
                    int iRead = input2.read(abReadBuffer);

                    // End of input: whatever the window still holds was never matched, so it is
                    // emitted as literal data after any bytes pending in abEmitBlock.
                    if (iRead == -1)
                    {
                        // End of data
                        this.monitor.setProgress(new Integer(100));

                        // Emit the bytes still held in the running block
                        if (lFileOffset > this.lNextAppendStart)
                        {
                            int iStartOffset;
                            // A full window's oldest byte sits at lFileOffset & mask, the next
                            // slot to be overwritten; otherwise it is iRunningBlockSize bytes
                            // back. With blockSize 8 and offset 13, a full window starts at slot 5
                            // and a 3-byte one at slot 2. Subtraction binds tighter than &, so the
                            // mask applies to the difference.
                            if (iRunningBlockSize == blockSize)
                            {
                                iStartOffset = (int) (lFileOffset & lInvBlockSizeMask);
                            }
                            else
                            {
                                iStartOffset = (int) (lFileOffset - iRunningBlockSize & lInvBlockSizeMask);
                            }

                            // Copies in window order, wrapping through the mask, and flushes each
                            // time abEmitBlock fills, so no append exceeds blockSize.
                            for (int iIdx = 0; iIdx < iRunningBlockSize; iIdx++)
                            {
                                this.abEmitBlock[this.iEmitLength++] =
                                    abRunningBlock[(int) (iStartOffset + iIdx & lInvBlockSizeMask)];

                                if (this.iEmitLength == blockSize)
                                {
                                    this.emitAppendBlock();
                                }
                            }

                            // Flushes the remainder; emitAppendBlock does nothing when no bytes
                            // are left.
                            this.emitAppendBlock();
                        }

                        // Write to end token
                        closeAction = new DeltaCloseUnit();
                        emit(this.setting, closeAction);
                        // Returning runs the finally block, which closes both streams.
                        return;
                    }

                    iBufferOffset = 0;
                    iNumBytesRead = iRead;
                }

                // Checked once per pass, so a stop request lands between steps; the exception
                // reaches run, which reports it to the monitor.
                if (this.interrupted)
                {
                    throw new ObcMessageException("interrrupt!!!");
                }

                // Set progress for client
                if (this.fileSize != -1 && iProgressLimit < lFileOffset)
                {
                    this.monitor.setProgress(new Integer(
                        (int) ((lFileOffset * 100) / this.fileSize)));
                    iProgressLimit += iProgressPerc;
                }

                // If not enough space in running block for the smallest
                //   chksum pair
                if (iRunningBlockSize < iLastChksumMatchIdx
                    && iLastChksumMatchIdx > iStartPatchSize
                    && iLastChksumMatchIdx <= iRunningBlockSize + iNumBytesRead)
                {
                    // Fills the window to exactly the minimum length and falls through to
                    // matching, so an old block shorter than blockSize can still be found. It
                    // fires at most once per window, because the size then equals that length.
                    // Example: window 0, minimum 6000, threshold 4096 and 8000 buffered bytes take
                    // 6000.
                    int iActualNumBytesToRead = iLastChksumMatchIdx
                        - iRunningBlockSize;

                    if (debugEnabled)
                    {
                        String sMsg = DateUtil.getTimestamp()
                            + "[DeltaBuilder.process] "
                            + "Length to smallest block='"
                            + iActualNumBytesToRead + "'";
                        System.out.println(sMsg);
                    }

                    // The checksum is fed the same bytes that are copied into the ring below.
                    suspiciousEnc.update(abReadBuffer, iBufferOffset,
                        iActualNumBytesToRead);

                    int iOffset;
                    // Calculates the offset for new insertion of byte
                    iOffset = (int) (lFileOffset & lInvBlockSizeMask);

                    // Bytes that do not fit between iOffset and the end of the ring are split:
                    // with blockSize 8, iOffset 6 and 4 bytes, two go to slots 6 and 7 and two
                    // wrap to slots 0 and 1.
                    if (abRunningBlock.length - iOffset >= iActualNumBytesToRead)
                    {
                        // All data can be copied directly to running block
                        System.arraycopy(abReadBuffer, iBufferOffset,
                            abRunningBlock, iOffset, iActualNumBytesToRead);
                    }
                    else
                    {
                        int iRemain = iActualNumBytesToRead
                            - (abRunningBlock.length - iOffset);
                        // copy back the bytes
                        System.arraycopy(abReadBuffer, iBufferOffset,
                            abRunningBlock, iOffset,
                            abRunningBlock.length - iOffset);

                        // Wraps round to the front again
                        System.arraycopy(abReadBuffer, iBufferOffset
                            + (abRunningBlock.length - iOffset), abRunningBlock,
                            0, iRemain);
                    }

                    // All four counters advance together, which keeps the read buffer, the ring
                    // and the file offset aligned.
                    lFileOffset += iActualNumBytesToRead;
                    iRunningBlockSize = iLastChksumMatchIdx;
                    iBufferOffset += iActualNumBytesToRead;
                    iNumBytesRead -= iActualNumBytesToRead;
                }
                else if (iRunningBlockSize + iNumBytesRead < blockSize)
                {
                    // Too few bytes to complete the window: take every buffered byte, skip
                    // matching and read more, so a full-length window is never tested before it is
                    // complete.
                    int iTmpBytesRead = iNumBytesRead;
                    suspiciousEnc.update(abReadBuffer, iBufferOffset, iTmpBytesRead);

                    int iOffset;
                    // Calculates the offset for new insertion of byte
                    iOffset = (int) (lFileOffset & lInvBlockSizeMask);

                    if (abRunningBlock.length - iOffset >= iTmpBytesRead)
                    {
                        // All data can be copied directly to running block
                        System.arraycopy(abReadBuffer, iBufferOffset,
                            abRunningBlock, iOffset, iTmpBytesRead);
                    }
                    else
                    {
                        int iRemain = iTmpBytesRead
                            - (abRunningBlock.length - iOffset);
                        // copy back the bytes
                        System.arraycopy(abReadBuffer, iBufferOffset,
                            abRunningBlock, iOffset,
                            abRunningBlock.length - iOffset);

                        // Wraps round to the front again
                        System.arraycopy(abReadBuffer, iBufferOffset
                            + (abRunningBlock.length - iOffset), abRunningBlock,
                            0, iRemain);
                    }

                    lFileOffset += iTmpBytesRead;
                    iRunningBlockSize += iTmpBytesRead;
                    iBufferOffset += iTmpBytesRead;
                    iNumBytesRead -= iTmpBytesRead;

                    // Running block still incomplete, read more before matching
                    continue;
                }
                else if (iRunningBlockSize < blockSize &&
                    blockSize <= iRunningBlockSize + iNumBytesRead)
                {
                    // Determine length of byte to fill up the running block
                    int iActualNumBytesToRead = blockSize - iRunningBlockSize;

                    // Takes only what completes the window; 1000 bytes held with blockSize 4096
                    // takes 3096 and leaves the rest buffered for the sliding step.
                    suspiciousEnc.update(abReadBuffer, iBufferOffset, iActualNumBytesToRead);

                    int iOffset;
                    // Calculates the offset for new insertion of byte
                    iOffset = (int) (lFileOffset & lInvBlockSizeMask);

                    if (abRunningBlock.length - iOffset >= iActualNumBytesToRead)
                    {
                        // All data can be copied directly to running block
                        System.arraycopy(abReadBuffer, iBufferOffset,
                            abRunningBlock, iOffset, iActualNumBytesToRead);
                    }
                    else
                    {
                        int iRemain = iActualNumBytesToRead
                            - (abRunningBlock.length - iOffset);
                        // copy back the bytes
                        System.arraycopy(abReadBuffer, iBufferOffset,
                            abRunningBlock, iOffset,
                            abRunningBlock.length - iOffset);

                        // Wraps round to the front again
                        System.arraycopy(abReadBuffer, iBufferOffset
                            + (abRunningBlock.length - iOffset), abRunningBlock,
                            0, iRemain);
                    }

                    lFileOffset += iActualNumBytesToRead;
                    // With the window full, later passes go to the one-byte sliding branch until a
                    // match empties it.
                    iRunningBlockSize = blockSize;
                    iBufferOffset += iActualNumBytesToRead;
                    iNumBytesRead -= iActualNumBytesToRead;

                }
                else
                {
                    // If must reach here, means iRunningBlockSize==blockSize

                    // Read a byte and add it to rolling checksum
                    byAppedByte = abReadBuffer[iBufferOffset];
                    // Sliding step: the rolling checksum takes the incoming byte, and the ring
                    // slot at lFileOffset & mask, which holds the oldest byte, is overwritten with
                    // it.
                    suspiciousEnc.update(byAppedByte);

                    // Calculates the offset for new insertion of byte
                    int iOffset = (int) (lFileOffset & lInvBlockSizeMask);

                    // Add one byte from input stream to running block
                    // and at the same time, get the oldest byte to be emitted
                    byAppedByte = abRunningBlock[iOffset];
                    abRunningBlock[iOffset] = abReadBuffer[iBufferOffset];

                    lFileOffset++;

                    // Add this byte to emit array for emit later
                    if (debugEnabled)
                    {
                        String sMsg = DateUtil.getTimestamp()
                            + "[DeltaBuilder.process] "
                            + "Adding to abEmitBlock."
                            + " iEmitLength=" + this.iEmitLength
                            + " byAppedByte=" + byAppedByte;
                        System.out.println(sMsg);
                    }

                    // The displaced byte left the window without being matched, so it becomes
                    // literal data.
                    this.abEmitBlock[this.iEmitLength++] = byAppedByte;

                    // If emit range exceeds block size
                    if (this.iEmitLength == blockSize)
                    {
                        // Flushing at blockSize keeps within abEmitBlock, which was allocated with
                        // exactly blockSize bytes.
                        this.emitAppendBlock();
                    }

                    iBufferOffset++;
                    iNumBytesRead--;
                }

                iLoopCount++;

                // Get a chksum pair, even if not exists
                lTestChecksum = suspiciousEnc.checksum();

                int iStartOffset;
                // Start of the window in the ring, found as at end of data; the strong checksum is
                // taken from here over iRunningBlockSize bytes.
                if (iRunningBlockSize == blockSize)
                {
                    iStartOffset = (int) (lFileOffset & lInvBlockSizeMask);
                }
                else
                {
                    iStartOffset = (int) (lFileOffset - iRunningBlockSize & lInvBlockSizeMask);
                }

                // Tests the current window, full or shortened; null means no old entry matched
                // both the weak and the strong checksum.
                checksumPair = findMatchingBlock(lTestChecksum, iRunningBlockSize,
                    abRunningBlock, iStartOffset, lFileOffset);

                if (checksumPair != null)
                {
                    // If there are bytes left in the emit array, need to
                    // emit the append block first
                    if (this.iEmitLength > 0)
                    {
                        // Pending literals come before the matched window in the file, so they
                        // must be emitted ahead of the copy to keep units in file order.
                        this.emitAppendBlock();
                    }

                    if (debugEnabled)
                    {
                        String sMsg = DateUtil.getTimestamp()
                            + "[DeltaBuilder.process] "
                            + "Found same block."
                            + " Offset="
                            + (checksumPair)
                            .getNumber()
                            + " Length="
                            + checksumPair
                            .getIndex();
                        System.out.println(sMsg);
                    }

                    // The copy unit is built from the matched entry's getNumber and getIndex
                    // values.
                    copyAction = new CopyOp((checksumPair).getNumber(),
                        (checksumPair).getIndex());
                    emit(this.setting, copyAction);
                    // After a copy the next literal starts at the current offset, and the window
                    // and checksum restart empty, so matched bytes are never also emitted as
                    // literals; the ring's old contents are ignored because the size is 0.
                    this.lNextAppendStart = lFileOffset;

                    // Reset rolling check sum to the pos after copy block
                    suspiciousEnc.reset();

                    iRunningBlockSize = 0;
                }
            }
        }
        finally
        {
            // Both the reader and the output stream are closed on every exit, including an
            // interrupt or a failing emit.
            input2.close();
            outStream.close();
        }
    }

    /**
     * 
     * @throws DeltaException
     */
    private final void emitAppendBlock() throws DeltaException
    {
        if (debugEnabled)
        {
            String sMsg = DateUtil.getTimestamp()
                + "[DeltaBuilder.emitAppendBlock] "
                + "Emitting append block ..."
                + " lNextAppendStart="
                + this.lNextAppendStart
                + ", iEmitLength="
                + this.iEmitLength
                + " abEmitBlock(first 16 bytes only)='"
                + FileNames.toPrintable(new String(abEmitBlock, 0, Math.min(16, this.iEmitLength)))
                + "'";
            System.out.println(sMsg);
        }

        // Example: lNextAppendStart 100 with 50 pending bytes gives an append for offsets 100 to
        // 149 and moves lNextAppendStart to 150; abEmitBlock is then refilled from index 0, so the
        // same array backs the next append.
        if (this.iEmitLength > 0)
        {
            DeltaUnit appendAction =
                new DeltaAppendUnit(this.lNextAppendStart, this.iEmitLength,
                    this.abEmitBlock, 0, this.iEmitLength);

            emit(this.setting, appendAction);
            this.lNextAppendStart += this.iEmitLength;
            this.iEmitLength = 0;
        }
    }

    /**
     * Returns null if not exists, otherwise return the ChksumPair object
     * 
     * @param lTestChecksum
     * @param iBlockSize
     * @param abBlock
     * @param iStartOffset
     * @param lFileOffset
     * @return
     */
    private final BinaryKey findMatchingBlock(long lTestChecksum, int iBlockSize,
        byte[] abBlock, int iStartOffset, long lFileOffset)
    {
        // When fewer than 64 entries remain in the quick range a linear scan is used; otherwise
        // findExact searches the range.
        int iSkipStep = 64;

        int startIdx = 0;

        int endIdx;

        BinaryKey strongTestCRC;
        BinaryKey checksumPair;
        int iChksumIdx = 0;

        this.checksumList.size();

        // Build template checksum pair which compare() method is effective
        if (this.intChecksums)
        {
            // The probe at first holds only the weak checksum, with MIN_KEY bytes and minimum
            // values in its other fields, so its search position comes from the weak value; the
            // strong checksum and length are added only after a weak match.
            strongTestCRC =
                new IdentifiedBlock((int) lTestChecksum, BinaryKey.MIN_KEY, 0,
                    Integer.MIN_VALUE);
        }
        else
        {
            strongTestCRC = new ChunkPointer(lTestChecksum, BinaryKey.MIN_KEY, 0, Integer.MIN_VALUE);
        }

        // Get the quick checksum shifting for quick checksum and related array
        // access
        int iQuickChksum = quickChecksum(lTestChecksum);

        if (debugEnabled)
        {
            String sMsg = DateUtil.getTimestamp()
                + "[DeltaBuilder.process] "
                + "Checking quick list ..."
                + " iQuickChksum="
                + iQuickChksum
                + " lWeakChksum="
                + lTestChecksum
                + " lFileOffset="
                + lFileOffset
                + " iRunningBlockSize="
                + iBlockSize;
            System.out.println(sMsg);
        }

        // Find through quick list
        startIdx = this.quickStart[iQuickChksum];

        // A -1 slot means no old checksum shares these top 16 bits, which rejects the window
        // without any search.
        if (startIdx == -1)
        {
            // Cannot find weak checksum
            if (debugEnabled)
            {
                String sMsg = DateUtil.getTimestamp()
                    + "[DeltaBuilder.getChecksumPair] "
                    + "Cannot find weak checksum from quick list.";
                System.out.println(sMsg);
            }

            return null;
        }

        // find end index
        endIdx = this.quickEnd[iQuickChksum];

        // The search covers only this slot's range; a negative result is turned into its insertion
        // point, so -5 becomes 4.
        iChksumIdx = this.checksumList.binarySearch(strongTestCRC, startIdx, endIdx);
        iChksumIdx = (iChksumIdx < 0) ? (-iChksumIdx) - 1 : iChksumIdx;

        // An insertion point past the end of the list means no entry can match.
        if (iChksumIdx >= this.checksumList.size())
        {
            if (debugEnabled)
            {
                String sMsg = DateUtil.getTimestamp()
                    + "[DeltaBuilder.getChecksumPair] "
                    + "Cannot find weak checksum from full list.";
                System.out.println(sMsg);
            }

            return null;
        }

        // Compare the weak checksum only
        if (((BinaryKey) this.checksumList.get(iChksumIdx)).sameValue(strongTestCRC) == false)
        {
            if (debugEnabled)
            {
                String sMsg = DateUtil.getTimestamp()
                    + "[DeltaBuilder.getChecksumPair] "
                    + "No weak checksums matched.";
                System.out.println(sMsg);
            }

            return null;
        }

        // Reached only when the entry at the found position has the same weak value as the probe.
        if (debugEnabled)
        {
            String sMsg = DateUtil.getTimestamp()
                + "[DeltaBuilder.getChecksumPair] "
                + "Found weak checksum. Checking for strong checksum ...";
            System.out.println(sMsg);
        }

        // Now need to check strong checksum
        int matchIdx = iChksumIdx;
        // The strong checksum is computed only after a weak match, over iBlockSize ring bytes from
        // iStartOffset, and the probe's index is set to the window length before comparing.
        strongTestCRC.setBytes(strongChecksum(abBlock, iStartOffset, iBlockSize));

        strongTestCRC.setIndex(iBlockSize);

        // Traverse elements one by one if not many duplicate chksums available
        if (iChksumIdx + iSkipStep > endIdx)
        {
            // The scan stops at the first entry that orders after the probe, because the range is
            // sorted.
            for (int iFullListIdx = iChksumIdx; iFullListIdx <= endIdx; iFullListIdx++)
            {
                checksumPair = (BinaryKey) checksumList.get(iFullListIdx);

                // Too large, break loop
                if (BinaryKey.COMPARATOR.compare(checksumPair, strongTestCRC) > 0)
                {
                    break;
                }

                if (checksumPair.equals(strongTestCRC))
                {
                    if (debugEnabled)
                    {
                        String sMsg = DateUtil.getTimestamp()
                            + "[DeltaBuilder.getChecksumPair] "
                            + "Found strong checksum using iteration, "
                            + " iFullListIdx=" + iFullListIdx + " FileOffset="
                            + (checksumPair).getNumber() + " Length="
                            + checksumPair.getIndex();
                        System.out.println(sMsg);
                    }

                    return checksumPair;
                }
            }
        }
        else
        {
            // Use binary search
            int iFullListIdx =
                this.checksumList.findExact(strongTestCRC, matchIdx, endIdx);

            // A negative result from findExact counts as no match.
            if (iFullListIdx > -1)
            {
                checksumPair = (BinaryKey) this.checksumList.get(iFullListIdx);

                if (debugEnabled)
                {
                    String sMsg = DateUtil.getTimestamp()
                        + "[DeltaBuilder.getChecksumPair] "
                        + "Found strong checksum using binary search, "
                        + " iFullListIdx=" + iFullListIdx + " FileOffset="
                        + (checksumPair).getNumber() + " Length="
                        + checksumPair.getIndex();
                    System.out.println(sMsg);
                }

                return checksumPair;
            }
        }

        if (debugEnabled)
        {
            iWeakMissCount++;

            String sMsg = DateUtil.getTimestamp()
                + "[DeltaBuilder.getChecksumPair] "
                + "No weak and strong checksums both matched.";

            System.out.println(sMsg);
        }

        return null;
    }

    /**
     * The arithmetic shift keeps the top 16 bits signed (-32768 to 32767), and adding 0x8000 maps
     * them to 0 to 65535, a valid table index. Int 0x12345678 gives 0x1234 + 0x8000 = 37428, and
     * 0xFFFF0000 gives -1 + 0x8000 = 32767; long checksums use bits 48 to 63 the same way.
     */
    private final int quickChecksum(long nWeakChksum)
    {
        if (this.intChecksums)
        {
            return 0x8000 + (((int) nWeakChksum) >> 16);
        }
        else
        {
            return 0x8000 + (((int) (nWeakChksum >> 48)));
        }
    }

    /**
     * findMatchingBlock passes the ring start and the window length as the range.
     */
    private static final byte[] strongChecksum(byte[] data, int iOffset, int iLength)
    {
        return FileNames.checksum(data, iOffset, iLength);
    }

}
