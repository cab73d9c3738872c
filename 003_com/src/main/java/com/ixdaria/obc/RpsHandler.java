package com.ixdaria.obc;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

/**
 * This core class reads and writes RPS options over streams and keeps the transfer statistics.
  */
public class RpsHandler implements RpsConfig
{
    /** A constant Empty RpsOption. */
    public final static RpsOption EMPTY_OPTION = new RpsOption((byte)0,new byte[0]);

    /**
     * Fifteen minutes, 900000 ms, is the least time between two automatic reconnects.
     */
    protected static long reconnectIntervalMs = 60 * 15 * 1000;

    protected long lastReconnectMs = 0;
    protected long lastReconnectTime = System.currentTimeMillis();

    /** Store the connection type. The default is 0. */
    protected int connectionType;

    /** Whether to reconnect after a server busy or connection error. */
    protected boolean autoReconnect;

    /** A label for the job. Default is null.  */
    protected String label;

    private long bytesReceived, bytesSent;
    private long startTime, lastReadTime, lastWriteTime;

    /** Used to indicate that processing should be interrupted. Default is false. */
    protected boolean interrupted;


    public RpsHandler()
    {
        bytesReceived = bytesSent = 0;

        startTime = System.currentTimeMillis();
        lastReadTime = startTime + 1;

        lastWriteTime = lastReadTime;
        connectionType = 0;
        autoReconnect = false;
        interrupted = false;
        label = null;
    }


    /**
     * Reads a 4-byte big-endian int, e.g. 00 00 01 00 gives 256. A missing byte raises
     * EOFException, and the 4 bytes are counted only on success.
     */
    private final int readInt(InputStream in)
	throws IOException
    {
		int ch1 = in.read();
		int ch2 = in.read();
		int ch3 = in.read();
		int ch4 = in.read();

		if (ch1 == -1 || ch2 == -1 || ch3 == -1 || ch4 == -1)
		    throw new EOFException("[RPSHandler.readInt][EOFException] EOS encountered");

		int iVal = (((((ch1 & 0xFF) << 8) | (ch2 & 0xFF)) << 8) | (ch3 & 0xFF)) << 8 | (ch4 & 0xFF);
		bytesReceived+=4;

	    return iVal;
	}

    /**
     * Reads and stored the option data from the stream.
     * @param ins The inputstrem to read.
     * @param opt The RPSOption to store to.
     * @return The length read for the option data.
     * @throws IOException
     */
	protected final int readOption(InputStream ins,RpsOption opt)
    {
		// Wire layout: one code byte, a 4-byte big-endian length, then that many data bytes,
		// stored from opt.offset. Checked exceptions leave through sneakyThrow, so callers are not
		// made to catch IOException.
		try
		{
		lastReadTime = System.currentTimeMillis();

			int iType = ins.read();
    		if (iType == -1)
    		    throw new EOFException("[RPSHandler.ReadOption] EOS encountered for opt.byCode!");
    		opt.type = (byte) iType;

    		int iLen = readInt(ins);
    		// A zero or negative length is stored as is, no data is read and 0 is returned.
    		if (iLen <= 0)
    		{
    		    opt.length = iLen;
    		    return(0);
    		}

    		// Keeps opt.offset + iLen within int range before iEnd is computed.
    		if (iLen > Integer.MAX_VALUE - opt.offset)
    		    throw new IOException("[RPSHandler.ReadOption] Invalid option length " + iLen);

    		int iEnd = opt.offset + iLen;

    		if (iLen > opt.data.length - opt.offset) {
    		    // Grow the buffer as the data arrives rather than trusting the declared length up front
    		    int iInitSize = (int) Math.min((long) iEnd, Math.max(8192L, (long) opt.offset));
    		    byte TempBuffer[] = new byte[iInitSize];
    			System.arraycopy(opt.data, 0, TempBuffer, 0, opt.offset);
    			opt.data = TempBuffer;
    		}

    		int cCount, cRetryCount;
    		cCount = iLen;
    		cRetryCount = 0;

    		int iOffset = opt.offset;

    		do
    		{
    		    // The flag is checked before each read, so a transfer can stop between chunks.
    		    if (this.interrupted)
    		        throw new ConfigException(
    		            Thread.currentThread().getName()+" [RPSHandler.ReadOption] Interrupted!");

    		    // When the buffer is full it doubles, capped at iEnd: 8192, 16384, 32768 and so
    		    // on. Memory follows the bytes actually received.
    		    if (iOffset >= opt.data.length) {
    		        int iNewSize = (int) Math.min((long) iEnd, Math.max(8192L, 2L * opt.data.length));
    		        byte TempBuffer[] = new byte[iNewSize];
    		        System.arraycopy(opt.data, 0, TempBuffer, 0, iOffset);
    		        opt.data = TempBuffer;
    		    }

    		    // Reads no more than the bytes still owed or the free space. End of stream before
    		    // all iLen bytes have arrived raises ConfigException.
    		    if ((cRetryCount = ins.read(opt.data, iOffset, Math.min(cCount, opt.data.length - iOffset))) == -1) {
                    throw new ConfigException(
                            Thread.currentThread().getName()+" [RPSHandler.ReadOption] EOS encountered!");
                }

    			iOffset += cRetryCount;
    			cCount -= cRetryCount;
    		}
    		while (cCount != 0);		        // Keep on looping until told to stop or satisfied

    		opt.length = iLen;

    		// The 1 is the code byte; the 4 length bytes were already counted in readInt.
    		bytesReceived += 1 + iLen;

    	    return(iLen);
		}
		catch (Throwable t)
		{
		    throw sneakyThrow(t);
		}
    }


    /**
     * Writes a int onto the stream.
     * @param out The outputstream to send.
     * @param iVal The int to write.
     * @param bFlush Whether to flush the stream or not.
     * @throws IOException
     */
	private final void writeInt(OutputStream out,int iVal,boolean bFlush)
	throws IOException
    {
		// Writes big-endian, the order readInt expects.
		int i = iVal;

		out.write((i>>24) & 0xFF);
		out.write((i>>16) & 0xFF);
		out.write((i>>8) & 0xFF);
		out.write((i>>0) & 0xFF);

		if (bFlush){
			out.flush ();
		}

		bytesSent += 4;
	}


    /**
     * Writes a byte onto the stream.
     * @param out The outputsteam to send.
     * @param byVal The byte to send.
     * @param bFlush Whether to flush the stream or not.
     * @throws IOException
     */
	private final void writeByte(OutputStream out,byte byVal,boolean bFlush)
    {
		try
		{
		out.write (byVal);

		if (bFlush){
			out.flush ();
		}

		bytesSent++;
		}
		catch (Throwable t)
		{
		    throw sneakyThrow(t);
		}
	}


	/**
     * Writes a stored array to the stream.
     * @param outs The outputsteam to send.
     * @param abData The byte array to send.
     * @param iOffset The offset into the array.
     * @param iLen The length of the array to send.
     * @param bFlush Whether to flush the stream or not.
     * @throws IOException
     */
	private final void writeBytes(OutputStream outs,byte[] abData, int iOffset, int iLen, boolean bFlush)
    {
		try
		{
		if (abData == null)
			abData = new byte[0];

		// An offset past the end is accepted only when nothing is to be written.
		if (iLen != 0 && iOffset >= abData.length)
            throw new IOException("[RPSHandler.writeBytes][IOException] (iOffset >= abData.length)");

		// The length is clipped to what follows the offset before the header is written, so header
		// and payload agree. E.g. 10 bytes, offset 6, iLen 8 sends a length of 4.
		int l = abData.length - iOffset;
		if (iLen > l)
			iLen = l;

		writeInt(outs, iLen, false);

		outs.write(abData,iOffset,iLen);

		if (bFlush)
			outs.flush();

		bytesSent += iLen;
		}
		catch (Throwable t)
		{
		    throw sneakyThrow(t);
		}
	}


	/**
     * Writes an option onto a stream, flushing immediately.
     * @param sendHdr The SendHandler to send into.
     * @param opt The option to send.
     * @throws ConfigException
     */
	protected final void writeOption(RemoteSendHandler sendHdr, RpsOption opt)
	throws ConfigException
    {
		writeOption(sendHdr, opt, true);
	}


	/**
     * Writes an option onto a stream.
     * @param out The outputstream to writeto.
     * @param opt Option to write into.
     */
    protected final void writeOptionToStream(OutputStream out, RpsOption opt)
    {
        writeOptionToStream(out, opt, true);
    }


    /**
     * Writes an option onto a stream.
     * @param out The outputstream to writeto.
     * @param opt Option to write into.
     * @param bFlush Whether to flush or not.
     */
    protected final void writeOptionToStream(OutputStream out, RpsOption opt, boolean bFlush)
    {
        // With a null handler and code -1, this path never reconnects.
        writeOptionInternal(null, out, opt, bFlush, (byte) -1);
    }


	/**
     * Writes an option onto a sendHandler.
     * @param sendHdr The SendHandler to send into.
     * @param opt The option to send.
     * @param bFlush Whether to flush or not.
     * @throws ConfigException
     */
	protected final void writeOption(RemoteSendHandler sendHdr, RpsOption opt, boolean bFlush)
	throws ConfigException
    {
		if (sendHdr == null)
			throw new ConfigException("[RPSHandler.writeOption][RPSException] sendHdr is null");

	    writeOptionInternal(sendHdr, sendHdr.getOutputStream(), opt, bFlush, (byte) -1);
	}


	/** Write an option over to the server/client while allowing for reconnection upon server side error. **/
	protected final synchronized void writeOptionWithCode(RemoteSendHandler sendHdr, RpsOption opt, boolean bFlush, byte byCode)
    throws ConfigException
    {
		if (sendHdr == null)
			throw new ConfigException("[RPSHandler.writeOption][RPSException] sendHdr is null");

		writeOptionInternal(sendHdr, sendHdr.getOutputStream(), opt, bFlush, byCode);
	}


	/** Write an option over to the server/client while allowing for reconnection upon server side error. **/
	protected final void writeOptionInternal(RemoteSendHandler sendHdr, OutputStream out,
											RpsOption opt, boolean bFlush, byte byCode)
    {

    		// Code byte first, then length and data, the layout readOption reads back.
    		lastWriteTime = System.currentTimeMillis();
			writeByte(out, opt.type, false);
			writeBytes(out, opt.data, opt.offset, opt.length, bFlush);

			// The option is already written before any reconnect check. A reconnect needs a
			// handler, autoReconnect, code 1 or 2, and the interval passed since the last one.
			if (sendHdr==null || !autoReconnect)
			    return ;

			// only codes 1 and 2 lead to a reconnection
			if (byCode != 1 && byCode != 2) {
			    return ;
			}

			// lastReconnectTime starts at construction, so no reconnect happens in the first 15
			// minutes.
			lastReconnectMs  = System.currentTimeMillis() - lastReconnectTime;
			if (lastReconnectMs < reconnectIntervalMs) {
				return;
			}

			LogEventDispatcher logHdr = sendHdr.getListener();
			if (DEBUG && logHdr!=null)
                logHdr.fireInfo("[RPSHandler.writeOption]Reconnecting type="+this.connectionType);

            sendHdr.reconnect();
            // Taken after reconnect returns, so the interval counts from the end of the reconnect.
            lastReconnectTime = System.currentTimeMillis();

            if (DEBUG && logHdr!=null)
                logHdr.fireInfo("[RPSHandler.writeOption]Finish reconnecting");
	}


	/** Read time of last received data from server/client. */
	protected final long getLastReadTime()
	{
	    return(lastReadTime);
	}


    /** Get the received data summary, including length received, average bytes/sec, etc. */
	public final String getReceivedStats()
    {
		String szMsg = "Received {0} byte in {1} sec ({2} byte/sec)";
		// in seconds
		long timeUsed = (System.currentTimeMillis() - startTime) / 1000;
		// Avoids dividing by zero in the first second. Integer division: 5000 bytes over 2 s gives
		// 2500.
		long speed = (timeUsed == 0) ? 0 : bytesReceived / timeUsed;

		String rxStr = SizeFormatter2.formatBinarySizeAuto(speed);
        String bytesStr = SizeFormatter2.formatBinarySizeAuto(bytesReceived);

		return MessageFormat.format(szMsg,new Object[]{bytesStr,new Long(timeUsed),rxStr});
	}


	/** Get the sent data summary, including length sent, average bytes/sec, etc. */
	public final String getSentStats()
    {
		String szMsg = "Sent {0} byte in {1} sec ({2} byte/sec)";
		// in seconds
		long timeUsed = (System.currentTimeMillis() - startTime) / 1000;
		long speed = (timeUsed == 0) ? 0 : bytesSent / timeUsed;

		String rxStr = SizeFormatter2.formatBinarySizeAuto(speed);
        String bytesStr = SizeFormatter2.formatBinarySizeAuto(bytesSent);

		return MessageFormat.format(szMsg,new Object[]{bytesStr,new Long(timeUsed),rxStr});
	}


    /**
     * Synchronize the given server settings to the receiving and sending Throttle.
     * @param serverSettings The server settings to use.
     * @param receivingThrottle The Throttle to limit bandwidth for receiving.
     * @param sendingThrottle The Throttle to limit bandwidth for sending.
     */
	protected final void applyRateLimits(ServerSettings serverSettings, ProgressTracker receivingThrottle,
	                    ProgressTracker sendingThrottle) {

		// getNextRunTime returns -1 for no limit, which becomes delay(0). Other values are shifted
		// left by 3 because RateLimit.delay shifts right by 3, e.g. 1000 becomes 8000 and then
		// 1000 again.
		TimeWindowSchedule timeSchedule = serverSettings.getProxy();

		// receiving limit
		long rate = timeSchedule.getNextRunTime((byte)1);
		if (rate == -1) {
			receivingThrottle.delay(0);
		} else {
			receivingThrottle.delay((rate << 3));
		}

		// sending limit
		rate = timeSchedule.getNextRunTime((byte)0);
		if(rate == -1) {
			sendingThrottle.delay(0);
		} else {
			sendingThrottle.delay((rate << 3));
		}
	}


    /** Set the latest update of received data time, i.e. now. */
	protected final void touchReadTime() {
	    this.lastReadTime= System.currentTimeMillis();
	}


	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	    // The cast to T is erased, so the original Throwable is thrown unchanged. The return type
	    // lets callers write "throw sneakyThrow(t)" so the compiler sees the method end.
	    throw (T) thrown;
	}


}
