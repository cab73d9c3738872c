/*
 * Builds a rolling-checksum delta of a file against a list of block checksum pairs; a subclass
 * supplies the pairs and consumes the emitted units. execute fetches the pairs and indexes them by
 * the top 16 bits of the weak checksum. process then streams the input through a one-block
 * circular window, rolling a weak checksum one byte at a time and confirming candidates with a
 * strong hash. Matched windows become copy units, and bytes that slide out of the window unmatched
 * are batched into append units. The units go out as a header, then append and copy units in file
 * order, then an end unit.
 */
package com.ixdaria.obc;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;

abstract public class DeltaBuilder implements Runnable, DeltaConstants
{
    private ProgressListener          listener    = new DeltaInterruptListener(this);

    /**
     * setInterrupted is the static way to set this flag from outside; process checks it once per
     * loop step and aborts with DeltaInterruptedException.
     */
    private boolean                   interrupted = false;

    // quick lookup tables, indexed by the upper 16 bits of the weak checksum
    private int startIndexes[] = new int[0xFFFF + 1];
    /**
     * For each 16-bit quick index, startIndexes and endIndexes hold the first and last position in
     * pairs of the entries with that index, or -1 when there are none. Both constructors fill them
     * with -1 because the array default of 0 would look like a group starting at position 0.
     */
    private int endIndexes[] = new int[0xFFFF + 1];

    private String                    fileName;
    /**
     * A value of -1 disables the intermediate progress updates.
     */
    private long                      fileSize;

    private EventDispatcher           progress;

    private ChecksumPairList          pairs;

    /**
     * Supplies the block size and the output stream, and is passed to every getFullPairs and
     * emitUnit call.
     */
    private ChecksumWriter                 source;

    private InputStream               input;

    private BlockReader               reader;
    /**
     * weakMisses counts binary-search lookups that found the weak checksum but no pair matching
     * the strong hash; runs counts window lookups attempted.
     */
    private int                       weakMisses      = 0;
    private int                       runs            = 0;

    /**
     * Holds emitLength unmatched bytes that belong at file offset nextAppendStart onward. It is
     * one block long and is sent as an append unit when full, before each copy unit, and at the
     * end.
     */
    private byte[]                    emitBuffer;
    private int                       emitLength      = 0;
    private long                      nextAppendStart = 0;

    abstract public ChecksumPairList getFullPairs(ChecksumWriter source)
            throws CipherException;

    abstract public void emitUnit(ChecksumWriter source, DeltaUnit unit)
            throws CipherException;

    /**
     * This constructor uses the given stream; the other one leaves input null, so process opens
     * fileName itself.
     */
    public DeltaBuilder(ChecksumWriter source, String fileName, long fileSize, EventDispatcher progress, InputStream input)
    {
        this.source = source;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.progress = progress;
        this.input = input;

        for (int i = 0; i < startIndexes.length; i++)
        {
            startIndexes[i] = -1;
            endIndexes[i] = -1;
        }
    }

    public DeltaBuilder(ChecksumWriter source, String fileName, long fileSize, EventDispatcher progress)
    {
        this.source = source;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.progress = progress;

        for (int i = 0; i < startIndexes.length; i++)
        {
            startIndexes[i] = -1;
            endIndexes[i] = -1;
        }
    }

    /**
     * Returns the value it stored.
     */
    static final boolean setInterrupted(DeltaBuilder b, boolean interrupted)
    {
        b.interrupted = interrupted;

        return interrupted;
    }

    /**
     * As a Runnable, any Exception from execute is passed to progress.fireError instead of being
     * thrown.
     */
    public final void run()
    {
        try
        {
            execute();
        }
        catch (Exception e)
        {
            progress.fireError(e);
        }
    }

    /**
     * The steps must run in this order: the quick table is built from the pairs list, and process
     * needs both. The interrupt listener is removed in finally even when processing throws.
     */
    public final void execute() throws CipherException, IOException
    {
        progress.addListener(listener);

        try
        {
            if(DEBUG) {
                String temp = DateFormatter.getTimestamp()+"[DeltaBuilder.execute] Getting checksum pairs ...";
                System.out.println(temp);
            }
            //-----------------------------------------------
            // Get Checksum Pairs
            //-----------------------------------------------
            pairs = getFullPairs(source);

            initQuickTest();

            //-----------------------------------------------
            // Start Processing
            //-----------------------------------------------
            process();

        }
        finally
        {
            progress.removeListener(listener);
        }
    }

    /**
     * Walks pairs in list order and records where each quick index's run of entries starts and
     * ends. This is correct only when entries with the same quick index are contiguous, as when
     * pairs are sorted by weak checksum; an index met again after another group keeps its first
     * start. Example: indexes 5, 5, 9 give start[5]=0, end[5]=1, start[9]=2, end[9]=2.
     */
    private final void initQuickTest()
    {
        int preIdx = -1;
        int idx = 0;

        if (DEBUG) {
            String temp = DateFormatter.getTimestamp()+"[DeltaBuilder.initQuickTest] Initializing QuickTest array ... size="+pairs.size();
            System.out.println(temp);
        }

        for (Iterator i = pairs.iterator(); i.hasNext();)
        {
            ChecksumPair pair = (ChecksumPair)i.next();
            int iIdx = quickIndex(pair);
            if (DEBUG) {
                String temp = DateFormatter.getTimestamp()+"[DeltaBuilder.initQuickTest] Updating ... iIdx="+iIdx; 
                System.out.println(temp);
            }

            if (startIndexes[iIdx] == -1)
            {
                startIndexes[iIdx] = idx;
                // The previous group is closed here because it is taken to end right before this
                // new group's first entry.
                if(preIdx != -1)
                    endIndexes[preIdx] = (idx-1);
                preIdx = iIdx;
            }
            idx++;
        }

        // The last group has no successor to close it, so its end is set to the final position.
        if (preIdx != -1)
            endIndexes[preIdx] = idx-1;

        if (DEBUG) {
            for (int i = 0; i < startIndexes.length; i++)
            {
                if(startIndexes[i] != -1) {
                    String temp = DateFormatter.getTimestamp()+"[DeltaBuilder.initQuickTest][PrintTable]" +
                            " iIdx="+i+" iStartIdx="+startIndexes[i]+" iEndIdx="+endIndexes[i]; 
                    System.out.println(temp);
                }
            }
        }

    }

    /**
     * abDel is a circular window of one block. A byte's slot is lFileOffset & (blockSize - 1),
     * which equals the offset modulo the block size only when the block size is a power of two.
     * iStartIdx counts the bytes in the window, iWorkingLength is the read position in buffer, and
     * iWorkingByteLength is the number of unread bytes left there.
     */
    private final void process() throws CipherException, IOException
    {
        if(DEBUG) {
            String temp = DateFormatter.getTimestamp()+"[DeltaBuilder.process] Start in-file delta generation ... ";
            System.out.println(temp);
        }


        //-----------------------------------------------
        // Working Variables
        //-----------------------------------------------
        int iOffset = 0;
        int iStartLength = source.getBlockSize();
        int buf_min_len = 8192;
        // The threshold is half the larger of the block size and 8192: 4096 for a block size of
        // 4096, 32768 for 65536. The early check at the smallest pair length runs only when that
        // length is above this threshold.
        int iStartThreshold = ((iStartLength > buf_min_len) ? iStartLength : buf_min_len) / 2;

        //-----------------------------------------------
        // Emit buffer
        //-----------------------------------------------
        emitBuffer = new byte[iStartLength];

        //-----------------------------------------------
        // Local working buffer
        //-----------------------------------------------
        byte[] abDel = new byte[iStartLength];

        //-----------------------------------------------
        // Checksum
        //-----------------------------------------------
        RollingChecksum checksum = new BlockRollingChecksum(iStartLength);

        //-----------------------------------------------
        // Start process
        //-----------------------------------------------
        if(DEBUG) {
            String temp = DateFormatter.getTimestamp()+"[DeltaBuilder.process] Opening "+fileName+" ...";
            System.out.println(temp);
        }
        if(input==null) {
            // When no stream came from the constructor, the file is opened by name here.
            input = new LocalFileInputStream(fileName);	
        }
        DataOutputStream out = source.getOutputStream();

        reader = new BlockReader(input, out, iStartLength);

        int iLength, iWorkingLength = 0, iStartIdx = 0, iWindowStart = 0;
        // Lookups happen only when the window holds exactly this many bytes (and this exceeds the
        // threshold) or a full block, so only pairs of those two lengths can be matched.
        int iSmallestLength = pairs.getSmallestBlockSize();
        long lFileOffset = 0;
        int iWorkingByteLength = 0;

        try
        {
            //-----------------------------------------------
            // for Progress Monitor
            //-----------------------------------------------
            long lTenPercent = fileSize / 10;
            long lNextTenPercent = lTenPercent;
            progress.fireProgress(new Integer(0));

            //-----------------------------------------------
            // Emit the header unit
            //-----------------------------------------------
            DeltaHeader header = new DeltaHeader();
            emitUnit(source, header);

            byte[] buffer = new byte[0x8000];
            while(true)
            {
                // A new chunk is read only when the current one is used up; end of input ends the
                // loop and leaves any window bytes for the flush after it.
                if(iWorkingByteLength <= 0)
                {
                    if ((iLength = reader.read(buffer)) == -1)
                    {
                        break;
                    
                    }
                    iWorkingByteLength = iLength;
                    iWorkingLength = 0;
                }

                // The flag is checked once per step, so an interrupt takes effect within one byte
                // or one chunk.
                if(interrupted)
                {
                    throw new DeltaInterruptedException("interrrupt!!!");

                }

                //-----------------------------------------------
                // Update Progress
                //----------------------------------------------- 
                if (fileSize != -1 && lNextTenPercent < lFileOffset)
                {
                    int percent = (int)(lFileOffset * 100L / fileSize);
                    progress.fireProgress(new Integer(percent));
                    lNextTenPercent = lNextTenPercent + lTenPercent;
                }

                //-----------------------------------------------
                // Fill in abDel until it contains the smallest possible block
                //-----------------------------------------------
                if(iStartIdx < iSmallestLength && iSmallestLength > iStartThreshold && iSmallestLength <= iStartIdx + iWorkingByteLength)
                {
                    // First case: the window is below the smallest pair length, that length is
                    // above the threshold, and the chunk holds enough bytes to reach it. Just
                    // enough bytes are added, and a lookup follows. Example: with block size
                    // 16384, smallest length 10000 and an empty window, 10000 bytes are taken and
                    // a 10000-byte window is checked.
                    iLength = iSmallestLength - iStartIdx;

                    if (DEBUG) {
                        String temp = DateFormatter.getTimestamp()+"[DeltaBuilder.process] Length to smallest block='"+iLength+"'";
                        System.out.println(temp);
                    }

                    checksum.update(buffer, iWorkingLength, iLength);

                    // The first new byte's slot is the file offset modulo the block size, and the
                    // copy wraps to slot 0 when it runs past the end of abDel. Example: with a
                    // block of 8, lFileOffset 6 and 4 bytes, two go to slots 6–7 and two to slots
                    // 0–1.
                    iOffset = (int)(lFileOffset & iStartLength - 1);
                    
                    int slack = abDel.length - iOffset;
                    if (slack >= iLength)
                    {
                        System.arraycopy(buffer, iWorkingLength, abDel, iOffset, iLength);
                    
                    }
                    else
                    {
                        int left = iLength - slack;
                        System.arraycopy(buffer, iWorkingLength, abDel, iOffset, slack);
                        System.arraycopy(buffer, iWorkingLength + slack, abDel, 0, left);
                    
                    }

                    lFileOffset += (long)iLength;
                    iStartIdx = iSmallestLength;
                    iWorkingLength += iLength;
                    iWorkingByteLength -= iLength;
                
                }
                else if(iStartIdx + iWorkingByteLength < iStartLength)
                {
                    // Second case: the rest of the chunk fits without filling the window, so all
                    // of it is added and the loop reads more; no lookup is made for this partial
                    // window.
                    checksum.update(buffer, iWorkingLength, iWorkingByteLength);

                    iOffset = (int)(lFileOffset & iStartLength - 1);
                    int slack = abDel.length - iOffset;
                    if (slack >= iWorkingByteLength)
                    {
                        System.arraycopy(buffer, iWorkingLength, abDel, iOffset, iWorkingByteLength);
                    
                    }
                    else
                    {
                        int left = iWorkingByteLength - slack;
                        System.arraycopy(buffer, iWorkingLength, abDel, iOffset, slack);
                        System.arraycopy(buffer, iWorkingLength + slack, abDel, 0, left);
                    
                    }

                    lFileOffset += iWorkingByteLength;
                    iStartIdx = iStartIdx + iWorkingByteLength;
                    iWorkingByteLength = 0;
                    continue;
                
                }
                else if(iStartIdx < iStartLength && iStartLength <= iStartIdx + iWorkingByteLength)
                {
                    // Third case: the chunk can complete the window, so just enough bytes are
                    // added to make a full block before the lookup. Example: with a block of 8 and
                    // 5 bytes in the window, 3 are taken.
                    iLength = iStartLength - iStartIdx;
                    checksum.update(buffer, iWorkingLength, iLength);
                    iOffset = (int)(lFileOffset & iStartLength - 1);
                    int slack = abDel.length - iOffset;
                    if (slack >= iLength)
                    {
                        System.arraycopy(buffer, iWorkingLength, abDel, iOffset, iLength);
                    
                    }
                    else
                    {
                        int left = iLength - slack;
                        System.arraycopy(buffer, iWorkingLength, abDel, iOffset, slack);
                        System.arraycopy(buffer, iWorkingLength + slack, abDel, 0, left);
                    
                    }
                    lFileOffset += (long)iLength;
                    iStartIdx = iStartLength;
                    iWorkingLength += iLength;
                    iWorkingByteLength -= iLength;
                }
                else
                {
                    // get ONE byte from buffer to byAppendByte
                    byte byAppendByte = buffer[iWorkingLength];
                    // Fourth case, full window: one byte enters, the checksum rolls, and the
                    // oldest byte, held in the same slot, leaves.
                    checksum.roll(byAppendByte);
                    // With the post-increment, the slot uses the offset of the byte being added,
                    // and lFileOffset counts that byte afterwards.
                    iOffset = (int)(lFileOffset++ & iStartLength - 1); // update lFileOffset after
                    byte byOutByte = abDel[iOffset];
                    abDel[iOffset] = byAppendByte;

                    if (DEBUG) {
                        String temp = DateFormatter.getTimestamp()+"[DeltaBuilder.process] Adding to abEmitBlock." +
                                " iEmitLength="+emitLength+" byAppedByte="+byOutByte;
                        System.out.println(temp);
                    }

                    // queue the byte leaving the window, flushing when the emit buffer is full
                    emitBuffer[emitLength++] = byOutByte;
                    // The leaving byte, which came one block before the byte just added, joins the
                    // pending bytes, which are contiguous from nextAppendStart; a full block of
                    // them is emitted at once.
                    if (emitLength == iStartLength)
                    {
                        emitAppendBlock();
                    }

                    iWorkingLength++;
                    iWorkingByteLength--;
                }

                //-----------------------------------------------
                // Found checksum pair
                //-----------------------------------------------
                runs++;

                int iWeakChecksum = checksum.getValue();
                // For a full window, the start is the slot the next byte will use, which holds the
                // oldest byte; otherwise it is iStartIdx slots back. Example: with a block of 8
                // and lFileOffset 13, a full window starts at slot 5, and a 3-byte window starts
                // at slot 2.
                if (iStartIdx == iStartLength)
                    iWindowStart = (int)(lFileOffset & iStartLength - 1);
                else
                    iWindowStart = (int)(lFileOffset - iStartIdx & iStartLength - 1);

                // Lookups are reached only after the first, third or fourth case.
                ChecksumPair pair = getChecksumPair(iWeakChecksum, iStartIdx, abDel, iWindowStart, lFileOffset);
                if (pair == null)
                    continue;

                //-----------------------------------------------
                // flush pending append bytes
                //-----------------------------------------------
                if (emitLength > 0)
                {
                    // Pending bytes come before the matched window in the file, so they go out
                    // before the copy unit to keep units in file order.
                    emitAppendBlock();
                }

                //-----------------------------------------------
                // Emit the matching block
                //-----------------------------------------------
                if(DEBUG) {
                    String temp = DateFormatter.getTimestamp()+"[DeltaBuilder.process] Found same block." +
                            " Offset="+pair.getOffset()+" Length="+pair.getLength();
                    System.out.println(temp);
                }

                // The copy unit carries the matching pair's offset and length, not this window's
                // position in the file.
                CopyUnit to = new CopyUnit(pair.getOffset(), pair.getLength());
                emitUnit(source, to);

                //-----------------------------------------------
                // Update
                //-----------------------------------------------
                nextAppendStart = lFileOffset;
                // The matched window bytes are covered by the copy and never appended; new pending
                // data starts right after them, and the window and checksum restart empty.
                iStartIdx = 0;
                checksum.reset();
            }

            progress.fireProgress(new Integer(100));

            //-----------------------------------------------
            // flush the remaining window bytes
            //-----------------------------------------------
            if (lFileOffset > nextAppendStart)
            {
                // After the loop, the window's iStartIdx bytes have not been emitted, so they are
                // appended oldest first after whatever is still pending. This is skipped when the
                // last step was a match, because then nothing lies beyond nextAppendStart.
                iWindowStart = (int)(lFileOffset - iStartIdx & iStartLength - 1);
                for (int i = 0; i < iStartIdx; i++)
                {
                    emitBuffer[emitLength++] = abDel[(int)(i + iWindowStart & iStartLength - 1)];
                    if (emitLength == iStartLength)
                    {
                        emitAppendBlock();
                    }
                }

                // Sends the final batch; emitAppendBlock does nothing when nothing is pending.
                emitAppendBlock();
            }

            //-----------------------------------------------
            // Send end unit
            //-----------------------------------------------
            DeltaEnd eod = new DeltaEnd();
            emitUnit(source, eod);
        }
        finally
        {
            // reader and out are closed whether processing ends normally, by interrupt, or by an
            // emit failure.
            reader.close();

            out.close();

        }

    }

    /**
     * nextAppendStart advances by the bytes sent, so it always names the file offset of the next
     * pending byte; when nothing is pending, the method returns without emitting.
     */
    private final void emitAppendBlock() // Emits the pending bytes as an append unit.
            throws CipherException
    {
        if (DEBUG) {
            String temp = DateFormatter.getTimestamp()+"[DeltaBuilder.emitAppendBlock] Emitting append block ..." +
                    " lNextAppendStart="+nextAppendStart+", iEmitLength="+emitLength;
            System.out.println(temp);
        }

        if (emitLength <= 0)
            return;

        AppendUnit append = new AppendUnit(nextAppendStart, emitLength, emitBuffer, 0, emitLength);
        emitUnit(source, append);

        //-----------------------------------------------
        // Update
        //-----------------------------------------------
        nextAppendStart = nextAppendStart + (long)emitLength;
        emitLength = 0;
    }

    /**
     * Adding 0x80000000 shifts the signed weak checksum into 0..0xFFFFFFFF, so the top 16 bits
     * rise with signed order: -2147483648 maps to 0, 0 to 32768, and 2147483647 to 65535. This
     * must stay identical to quickIndex, which builds the table read with this value.
     */
    private static final int quickChecksumIndex(int iWeakChecksum)
    {
        return (int)((0x80000000L + iWeakChecksum & 0xFFFFFFFFFFFF0000L) >>> 16);
    }

    /**
     * Uses the same mapping as quickChecksumIndex, applied to a stored pair while the table is
     * built.
     */
    private static final int quickIndex(ChecksumPair pair)
    {
        return (int)((0x80000000L + pair.getWeakChecksum() & 0xFFFFFFFFFFFF0000L) >>> 16);
    }

    /**
     * Here iStartIdx means the window's start slot in abDel, and iRunningBlockSize is the number
     * of bytes in the window, which is the value process keeps in its own iStartIdx.
     */
    private final ChecksumPair getChecksumPair(int iWeakChecksum
            , int iRunningBlockSize // blockSize
            , byte[] abDel // buffer
            , int iStartIdx // window start position
            , long lFileOffset
    )
    {
        // The quick-index group is scanned linearly when it has at most 2048 entries, and
        // binary-searched otherwise.
        int sk_dup_bin_search_th = 2048; // above this many candidates, use binary search

        int iQuickChksum = quickChecksumIndex(iWeakChecksum);
        if (DEBUG) {
            System.out.println(DateFormatter.getTimestamp()+"[DeltaBuilder.process] Checking quick list ..."
                    +" iQuickChksum="+iQuickChksum+" iWeakChksum="+iWeakChecksum
                    +" lFileOffset="+lFileOffset+" iRunningBlockSize="+iRunningBlockSize);
        }    

        int iStartIdx2 = startIndexes[iQuickChksum];
        // An empty group means no pair can share this weak checksum.
        if (iStartIdx2 == -1) // if not found any checksum pair in the sorted table
        {
            return null;

        }
        int iEndIdx2 = endIndexes[iQuickChksum];

        // Processing...
        ChecksumPair searchPair = null;
        byte[] abStrongChksum = null;

        if(iStartIdx2 + sk_dup_bin_search_th > iEndIdx2) { // linear search
            if (DEBUG) {
                System.out.println(DateFormatter.getTimestamp()+"[DeltaBuilder.getChecksumPair][LinearSearch]" +
                        " Finding weak checksum ..." 
                        +" iStartIdx="+iStartIdx2+" iEndIdx="+iEndIdx2+" length="+(iEndIdx2-iStartIdx2+1));
            }

            for (int j = iStartIdx2; j <= iEndIdx2; j++)
            {
                searchPair = (ChecksumPair)pairs.get(j);
                // Pairs are taken to be sorted by weak checksum, so the first larger one ends the
                // scan.
                if (searchPair.getWeakChecksum() > iWeakChecksum) // next weak checksum
                {
                    break;
                }
                else if (searchPair.getWeakChecksum() == iWeakChecksum && iRunningBlockSize == searchPair.getLength()) // search equal checksum list
                {
                    if (DEBUG) {
                        System.out.println(DateFormatter.getTimestamp()+"[DeltaBuilder.getChecksumPair][LinearSearch]" +
                                " Found weak checksum. Checking for strong checksum ...");
                    }

                    //-----------------------------------------------
                    // Compute Strong Checksum for current 
                    //-----------------------------------------------
                    if (abStrongChksum == null)
                        abStrongChksum = computeStrongChecksum(abDel, iStartIdx, iRunningBlockSize);

                    // The window's strong hash is computed at most once per lookup and reused for
                    // every pair with an equal weak checksum and length; the first pair that also
                    // matches it is returned.
                    if (Arrays.equals(abStrongChksum, searchPair.getStrongChecksum()))
                    {
                        if (DEBUG) {
                            System.out.println(DateFormatter.getTimestamp()+"[DeltaBuilder.getChecksumPair][LinearSearch]" +
                                    " Found strong checksum," 
                                    +" original FileOffset="+searchPair.getOffset()+" Length="+searchPair.getLength());
                        }
                        return searchPair;
                    }
                }
            }

            if (DEBUG) {
                String temp = DateFormatter.getTimestamp()+"[DeltaBuilder.getChecksumPair][LinearSearch] No weak and strong checksums both matched.";
                System.out.println(temp);
            }

            return null;    // if none of weak and strong checksums both matched

        } else { // binary search to find the equal checksum list

            if (DEBUG) {
                String temp = DateFormatter.getTimestamp()+"[DeltaBuilder.getChecksumPair][BinarySearch] Searching for weak checksum ..." 
                        +" iStartIdx="+iStartIdx2+" iEndIdx="+iEndIdx2+" length="+(iEndIdx2-iStartIdx2+1);
                System.out.println(temp);
            }

            ChecksumPair tstPair = new ChecksumPair(iWeakChecksum, ChecksumPair.EMPTY_CHECKSUM, 0l, 0);
            ChecksumPair tstPair2 = new ChecksumPair(iWeakChecksum+1, ChecksumPair.EMPTY_CHECKSUM, 0l, 0);
            // findRange, bounded by weak and weak+1 inside the group, locates the entries with
            // exactly this weak checksum; null means there are none.
            IndexRange tmpRet = pairs.findRange(tstPair, tstPair2, iStartIdx2, iEndIdx2);
            if(tmpRet==null)
            {
                return null;
            }

            //-----------------------------------------------
            // Compute Strong Checksum for current
            //-----------------------------------------------
            if (DEBUG) {
                String temp = DateFormatter.getTimestamp()+"[DeltaBuilder.getChecksumPair][BinarySearch] Found weak checksum. Checking strong checksum (iLow="+tmpRet.low+", iHigh="+tmpRet.high+") ..." ;
                System.out.println(temp);
            }

            abStrongChksum = computeStrongChecksum(abDel, iStartIdx, iRunningBlockSize);
            tstPair = new ChecksumPair(iWeakChecksum, abStrongChksum, 0l, iRunningBlockSize);
            // On this path the strong hash is always computed. The pair built from the weak value,
            // the strong hash and the running length is then looked up inside that sub-range, and
            // a negative index means no match.
            int iSeekI = pairs.findIndex(tstPair, tmpRet.low, tmpRet.high);

            if (iSeekI < 0)
            {	
                weakMisses++;
                if (DEBUG) {
                    String temp = DateFormatter.getTimestamp()+"[DeltaBuilder.getChecksumPair][BinarySearch] No weak and strong checksums both matched.";
                    System.out.println(temp);
                }

                return null;    // if can't find strong checksum in equal checksum list
            }
            else
            {
                ChecksumPair seekPair = (ChecksumPair)pairs.get(iSeekI);
                if(DEBUG) {
                    System.out.println(DateFormatter.getTimestamp()+"[DeltaBuilder.getChecksumPair][BinarySearch]" +
                            " Found strong checksum, "
                            +" iIdx="+iSeekI+", original FileOffset="+seekPair.getOffset()+" Length="+seekPair.getLength());
                }
                return seekPair;
            }

        }

    }

    /**
     * Hashes iSize bytes of abBlock starting at iOffset with StringEscaper.hash; a match requires
     * this to equal a pair's stored strong checksum byte for byte.
     */
    private static final byte[] computeStrongChecksum(byte[] abBlock, int iOffset, int iSize)
    {
        return StringEscaper.hash(abBlock, iOffset, iSize);
    }

}
