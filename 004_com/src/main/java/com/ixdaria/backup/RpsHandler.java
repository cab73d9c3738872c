/*
 * Reads and writes tagged options over streams using a fixed frame: one tag byte, a four-byte
 * big-endian length, then that many payload bytes. readOption fills a caller's ByteSlice, growing
 * its buffer as data arrives, and every write path ends in writeOptionInternal.
 * writeOptionInternal may reconnect the RpsConnection afterwards when auto-reconnect is on, the
 * caller type is 1 or 2, and reconnectThreshold has passed since the last reconnect. Byte counters
 * and the start time feed the sent and received statistics, and the activity and write timestamps
 * record the last read and write. Checked exceptions inside the stream helpers are rethrown
 * unchanged through sneakyThrow, so most methods declare none.
 */
package com.ixdaria.backup;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

public class RpsHandler implements DataSourceInterface
{
    protected boolean interrupted;          // status flag to indicate whether the connection has been interrupted
    protected long idleTime;                // time elapsed since the last reconnection
    protected long lastReconnectTime;       // a variable to hold the last reconnected time which is used to calculate the waiting time before the next reconnection
    protected int reconnectType;            // type reported when reconnecting
    protected boolean autoReconnect;        // a flag to indicate whether to do idle reconnection at send operation

    protected String label;
    private long startTime;
    /**
     * Both counters include framing: the tag byte and the four length bytes count along with the
     * payload.
     */
    private long bytesSent;
    private long bytesReceived;
    private long lastActivityTime;
    private long lastWriteTime;

    /**
     * Option with tag 0 and a zero-length array, so writing it sends only the tag and a zero
     * length.
     */
    public static final ByteSlice EMPTY_OPTION = new ByteSlice((byte)0, new byte[0]);

    /**
     * Static, so the threshold is shared by every handler; 15 minutes is 900000 ms.
     */
    protected static long reconnectThreshold = 15 * 60 * 1000L; // 15 min

    public RpsHandler()
    {
        interrupted = false;
        idleTime = 0;
        lastReconnectTime = System.currentTimeMillis();
        reconnectType = 0;
        autoReconnect = false;
        label = null;

        startTime = System.currentTimeMillis();
        bytesSent = bytesReceived = 0;
        lastActivityTime = startTime + 1;
        lastWriteTime = lastActivityTime;
    }

    /**
     * Read an integer (4 bytes) from the InputStream
     *
     * @param is           inputStream to read
     * @return             the integer read in
     * @throws IOException if an I/O error occurs or stream EOF is reached before reading in 4 bytes
     */
    private final int readInt(InputStream is) throws IOException
    {
        int b1 = is.read();
        int b2 = is.read();
        int b3 = is.read();
        int b4 = is.read();

        if ((b1 == -1) || (b2 == -1) || (b3 == -1) || (b4 == -1))
            throw new EOFException("[RPSHandler.readInt][EOFException] EOS encountered");

        // Bytes are combined most significant first; for example 0x00 0x00 0x01 0x02 gives 258.
        int iAux = ((((b1 & 0xFF) << 8 | b2 & 0xFF) << 8 | b3 & 0xFF) << 8) | (b4 & 0xFF);

        // Only the four length bytes are counted here; readOption adds the tag byte and the
        // payload.
        bytesReceived += 4;

        return iAux;
    }

    protected final int readOption(InputStream is, ByteSlice opt)
    {
        try
        {
            int iLen;

            // Stamped before the blocking read, so it marks when reading began, not when the
            // option finished arriving.
            lastActivityTime = System.currentTimeMillis();

            int iTag = is.read();

            if (iTag == -1)
                throw new EOFException("[RPSHandler.ReadOption] EOS encountered for opt.byCode!");
            opt.tag = (byte) iTag;

            iLen = readInt(is);

            // A zero or negative length is stored as given and 0 is returned without reading
            // payload; opt.data is left untouched.
            if (iLen <= 0)
            {
                opt.length = iLen;
                return 0;
            }

            // Keeps opt.offset + iLen from overflowing int; an offset of 10 with a length of
            // Integer.MAX_VALUE - 5 would otherwise wrap negative.
            if (iLen > Integer.MAX_VALUE - opt.offset)
                throw new IOException("[RPSHandler.ReadOption] Option length out of range: " + iLen);

            int iEnd      = opt.offset + iLen;
            int iLeft     = iLen;
            int iCurrRead = 0;
            int iCurrPos  = opt.offset;

            do {
                // The flag is checked once per chunk, so a read already blocked in the stream is
                // not cut short.
                if (interrupted)
                {
                    throw new ResourceBase(Thread.currentThread().getName() + " [RPSHandler.ReadOption] Interrupted!");
                }

                if (iCurrPos >= opt.data.length)
                {
                    // grow the buffer as data arrives rather than trusting the announced length up front
                    int iGrow = Math.max(opt.data.length, 8192);
                    // Growth is max(current size, 8192) but never past iEnd; with an empty buffer,
                    // offset 0 and length 20000, the buffer goes to 8192, then 16384, then 20000.
                    int iNewSize = ((iEnd - iCurrPos) > iGrow) ? (iCurrPos + iGrow) : iEnd;
                    byte tmp[] = new byte[iNewSize];
                    // The copy includes the bytes before opt.offset, so whatever precedes the
                    // payload survives the resize.
                    System.arraycopy(opt.data,0,tmp,0,iCurrPos);
                    opt.data = tmp;
                }

                // Each read is capped by both the bytes still owed and the free space, so it never
                // writes past the buffer or into the next frame.
                iCurrRead = is.read(opt.data,iCurrPos,Math.min(iLeft, opt.data.length - iCurrPos));

                if (iCurrRead == -1)
                {
                    // On a short stream the partial payload stays in opt.data but opt.length is
                    // not updated.
                    throw new ResourceBase(Thread.currentThread().getName() + " [RPSHandler.ReadOption] EOS encountered!");
                }
                else
                {
                    iCurrPos += iCurrRead;
                    iLeft -= iCurrRead;
                }
            } while (iLeft != 0);

            opt.length = iLen;

            // The +1 counts the tag byte; the length bytes were already counted in readInt.
            bytesReceived += iLen + 1;

            return iLen;
        }
        catch (Throwable t)
        {
            // Everything caught, including IOException and ResourceBase, is rethrown as the same
            // object without wrapping.
            throw sneakyThrow(t);
        }
    }

    /**
     * Write an integer to the OutputStream
     * 
     * @param os           OutputStream to write to
     * @param iValue       the integer written out
     * @param bFlush       whether to flush the stream
     * @throws IOException if an I/O error occurs
     */
    private final void writeInt(OutputStream os, int iValue, boolean bFlush) throws IOException
    {
        os.write((iValue >> 24) & 0xFF);
        os.write((iValue >> 16) & 0xFF);
        os.write((iValue >> 8)  & 0xFF);
        os.write(iValue & 0xFF);

        if (bFlush)
        {
            os.flush();
        }

        // Counted after the writes succeed, so a write that throws is not counted.
        bytesSent += 4;
    }

    private final void writeByte(OutputStream os, byte bValue, boolean bFlush)
    {
        try
        {
            os.write(bValue);

            if (bFlush)
            {
                os.flush();
            }

            bytesSent++;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    private final void writeBytes(OutputStream os, byte[] value, int offset, int len, boolean flush)
    {
        byte[] abData = value;
        // Null data is sent as an empty payload.
        if (abData == null)
            abData = new byte[0];

        int iOffset = offset;
        try
        {
            // An offset at or past the end fails only when len is nonzero; len 0 always writes a
            // zero length with no payload.
            if ((len != 0) && (iOffset >= abData.length))
            {
                throw new IOException("[RPSHandler.writeBytes][IOException] (iOffset >= abData.length)");
            }
            else
            {
                int iAvailability = abData.length - iOffset;
                // The length is clamped to the bytes available from the offset; for an array of
                // 10, offset 4 and len 8, the prefix says 6 and 6 bytes follow.
                int iPutLen = (iAvailability < len) ? iAvailability : len;

                // The prefix is not flushed on its own; any flush happens once, after the payload.
                writeInt(os, iPutLen, false);
                os.write(abData, iOffset, iPutLen);

                if (flush)
                {
                    os.flush();
                }

                bytesSent += iPutLen;
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    protected final void sendOption(RpsConnection sendHdr, ByteSlice opt) throws ResourceBase
    {
        sendOptionTo(sendHdr, opt, true);
    }

    protected final void writeOptionFlush(OutputStream os, ByteSlice opt)
    {
        writeOptionDirect(os, opt, true);
    }

    protected final void writeOptionDirect(OutputStream os, ByteSlice opt, boolean flush)
    {
        // Writing with no connection skips the reconnect check entirely, and -1 is never a
        // reconnecting caller type.
        writeOptionInternal(null, os, opt, flush, (byte) -1);
    }

    protected final void sendOptionTo(RpsConnection sendHdr, ByteSlice opt, boolean flush) throws ResourceBase
    {
        // A missing connection fails with ResourceBase before anything is written.
        if (sendHdr == null)
        {
            throw new ResourceBase("[RPSHandler.writeOption][RPSException] sendHdr is null");
        }

        writeOptionInternal(sendHdr, sendHdr.getOutputStream(), opt, flush, (byte) -1);
    }

    /**
     * Synchronized on this handler, so callers using this method cannot interleave their tag,
     * length and payload with each other; the other write methods take no lock.
     */
    protected final synchronized void sendOptionSynced(RpsConnection sendHdr, ByteSlice opt, boolean flush, byte calledType) throws ResourceBase
    {
        if (sendHdr == null)
        {
            throw new ResourceBase("[RPSHandler.writeOption][RPSException] sendHdr is null");
        }

        writeOptionInternal(sendHdr, sendHdr.getOutputStream(), opt, flush, calledType);
    }

    protected final void writeOptionInternal(RpsConnection sendHdr, OutputStream os, ByteSlice opt, boolean flush, byte calledType)
    {
        // Stamped before writing, so it is updated even when the write then throws.
        lastWriteTime = System.currentTimeMillis();
        // The tag is never flushed alone, so the tag, length and payload reach the stream together
        // when flushing.
        writeByte(os, opt.tag, false);
        writeBytes(os, opt.data, opt.offset, opt.length, flush);

        // Any reconnect happens only after the whole option has been written to the old stream.
        if ((sendHdr != null) && (autoReconnect))
        {
            // only caller types 1 and 2 trigger idle reconnection
            if (!((calledType == 1) || (calledType == 2)))
            {
                return;
            }

            // Idle time runs from the last reconnect, or from construction, not from the last read
            // or write; a write 16 minutes after the last reconnect gives 960000 ms, which meets
            // the threshold.
            idleTime = System.currentTimeMillis() - lastReconnectTime;
            if (idleTime < reconnectThreshold)
            {
                return;
            }

            EventDispatcher2 eventDispatcher = sendHdr.getEventDispatcher();

            if (debugEnabled && eventDispatcher != null)
                eventDispatcher.fireInfo("[RPSHandler.writeOption]Reconnecting type=" + reconnectType);
            sendHdr.reconnect();
            // The timer is reset only after reconnect returns, so the next reconnect waits at
            // least another full threshold.
            lastReconnectTime = System.currentTimeMillis();
            if (debugEnabled && eventDispatcher != null)
                eventDispatcher.fireInfo("[RPSHandler.writeOption]Finish reconnecting");
        }
    }

    protected final long getLastActivityTime()
    {
        return lastActivityTime;
    }

    public final String getReceivedStats()
    {
        String receivedStats = "Received {0} byte in {1} sec ({2} byte/sec)";
        // Whole seconds, truncated; under one second gives 0, and the rate is then reported as 0
        // instead of dividing by zero.
        long timeDiff = (System.currentTimeMillis() - startTime)/1000;
        // For example, 10000 bytes over 4 seconds gives 2500 byte/sec.
        long bps = ((timeDiff == 0) ? 0 : (bytesReceived/timeDiff));
        String bpsString = SizeFormatter.formatNumber(bps);
        String bString = SizeFormatter.formatNumber(bytesReceived);
        return MessageFormat.format(receivedStats, new Object[] {bString, new Long(timeDiff), bpsString});
    }

    public final String getSentStats()
    {
        String sentStats = "Sent {0} byte in {1} sec ({2} byte/sec)";
        long timeDiff = (System.currentTimeMillis() - startTime)/1000;

        long bps = ((timeDiff == 0) ? 0 : (bytesSent/timeDiff));
        String bpsString = SizeFormatter.formatNumber(bps);
        String bString = SizeFormatter.formatNumber(bytesSent);
        return MessageFormat.format(sentStats, new Object[] {bString, new Long(timeDiff), bpsString});
    }

    protected final void fillTransferLimits(TransferSettings pdsVS, TransferLimit transferLimitNormal, TransferLimit transferLimitFull)
    {
        TimeWindowList twlBwLim = pdsVS.getBandwidthWindows();

        // Window type 1 fills the normal limit and type 0 the full limit; a -1 result becomes 0,
        // and any other value is multiplied by 8, so 1000 becomes 8000.
        long currentLimit = twlBwLim.getCurrentLimit((byte) 1);
        if (currentLimit == -1)
            transferLimitNormal.setLimit(0);
        else
            transferLimitNormal.setLimit(currentLimit << 3); // byte -> bit

        currentLimit = twlBwLim.getCurrentLimit((byte) 0);
        if (currentLimit == -1)
            transferLimitFull.setLimit(0);
        else
            transferLimitFull.setLimit(currentLimit << 3); // byte -> bit
    }

    protected final void touchActivity()
    {
        // Marks activity without a read, using the same timestamp readOption sets.
        lastActivityTime = System.currentTimeMillis();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        // The cast to T is unchecked and erased, so a checked exception passes through unwrapped;
        // callers write "throw sneakyThrow(t)" so the compiler sees the method end.
        throw (T) t;
    }
}
