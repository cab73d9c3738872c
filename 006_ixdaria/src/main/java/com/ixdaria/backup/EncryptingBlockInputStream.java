/*
 * Encrypts the wrapped stream block by block through BlockInputStream and BlockEncryptor, then
 * emits a table that describes the blocks. postLoadBlock encrypts one block and appends its stored
 * length to postLengths in block order. writeBlockHeader turns that list into the table over one
 * or more calls, starting with Integer.MAX_VALUE and ending with a count and a fixed marker.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class EncryptingBlockInputStream extends BlockInputStream {
	private int listIndex = 0;
	private volatile long totalBytes;
	private volatile Crypto crypto;
	private int preLength;
	/**
	 * Stored length (the encryptBlock result minus 8) of each block, in block order; it is shared
	 * by the threads running postLoadBlock and guarded by its own monitor.
	 */
	private ArrayList postLengths;
	private int postLength;
	private boolean finished = false;
	
	/**
	 * Constructor
	 * @param in
	 * @param crypto
	 * @throws IOException
	 */
	public EncryptingBlockInputStream(InputStream in, Crypto crypto)
			throws IOException, InterruptedException {
		this(in, crypto, 65536);	
	}
	
	/**
	 * Constructor
	 * @param in
	 * @param crypto
	 * @param bufferSize
	 * @throws IOException
	 */
	public EncryptingBlockInputStream(InputStream in, Crypto crypto, int bufferSize)
			throws IOException, InterruptedException {
		super(in, sharedPool, bufferSize, false);
		this.crypto = crypto;
		this.preLength = bufferSize;
		this.totalBytes = 0;
		this.postLengths = new ArrayList();
		if (!isStarted())
			start();
	}
	
	public long getTotalBytes()
	{
		return this.totalBytes;
	}
	
	@Override
	protected boolean isBlockBased()
	{
		return true;
	}

	@Override
	protected int writeBlockHeader(byte[] bh, int off, int len, int blockIndex,	long position) throws IOException
	{
		if (finished)
		{
			return -1;
		}
		int ret = 0;
		byte[] ba;
		// Bytes wanted this call: 8 per pending entry plus the 16-byte tail, and 4 more on the
		// first call, capped at preLength; with three blocks, the first call writes 4 + 3 × 8 + 16
		// = 44 bytes.
		int lc = (postLengths.size() - listIndex) * 8 + 16;
		ByteArrayOutputStream bos = new ByteArrayOutputStream(preLength);
		try
		{
			if (listIndex == 0)
			{
				ba = ByteUtil.intToBytes(Integer.MAX_VALUE);
				bos.write(ba);
				lc += 4;
				ret += 4;
			}
			if (lc > preLength)
				lc = preLength;
			while (listIndex < postLengths.size() && ret < lc)
			{
				ba = ByteUtil.intToBytes(((Integer) postLengths.get(listIndex))
						.intValue());
				bos.write(ba);
				// Every block but the last is recorded as preLength plain bytes; the last uses
				// postLength, the plain length of the block appended most recently.
				if (listIndex < postLengths.size() - 1)
					ba = ByteUtil.intToBytes(preLength);
				else
					ba = ByteUtil.intToBytes(postLength);
				bos.write(ba);
				listIndex++;
				ret += 8;
			}
			// Once all entries are out, appends the table length in bytes and the marker, after
			// which every call returns -1.
			if (listIndex == postLengths.size())
			{
				ba = ByteUtil.longToBytes(postLengths.size() * 8);
				bos.write(ba);
				ba = ByteUtil.longToBytes(1234567890123456789l);
				bos.write(ba);
				finished = true;
			}
		}
		finally
		{
			bos.close();
		}
		
		ba = bos.toByteArray();
		System.arraycopy(ba, 0, bh, off, ba.length);
		return ba.length;
	}

	@Override
	protected int postLoadBlock(byte[] buf, int off, int len, byte[] enc, int off2,
			int len2, int blockIndex, long position)
	{
		try
		{
			if (len > len2)
			{
				throw new IOException("[EncryptedRafEncryptInputStream.postLoadBlock] len>iPreLength");
			}
			int l = BlockEncryptor.encryptBlock(buf, off, len, enc, off2, len2, crypto, position);
			synchronized (this.postLengths)
			{
				// Blocks may finish out of order, so each one waits until all earlier blocks have
				// appended, keeping entry i for block i; each wait is capped at 5 seconds and then
				// checked again.
				while (this.postLengths.size() != blockIndex)
				{
					try
					{
						this.postLengths.wait(5000);					
					}					
					catch (InterruptedException ie)
					{						
						IOException e = new IOException(
								"[EncryptedRafEncryptInputStream.postLoadBlock] Unexpected InterruptedException");
						e.initCause(ie);
						throw e;
					}
				}
				this.postLengths.add(Integer.valueOf(l - 8));
				// Plain bytes consumed so far: a block at position 131072 with len 1000 gives
				// 132072.
				this.totalBytes = position + len;
				this.postLength = len;
				this.postLengths.notifyAll();
			}
			return l;
		}
		catch (Throwable e1)
		{
			throw rethrow(e1);
		}
	}
	
	private static <T extends Throwable>RuntimeException rethrow(Throwable t) throws T
	{
		throw (T) t;
	}
}
