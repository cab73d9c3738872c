/*
 * Decrypts a stream of length-prefixed encrypted blocks using the block machinery of
 * BlockInputStream, started in the constructor. Each readBlock call parses one record: a stored
 * length, a decrypted length, then the stored bytes. It records each block's decrypted size and
 * start offset in 256-slot rings. postLoadBlock later looks these up by block index to build a
 * decryptor seeded with the offset and to read exactly the decrypted size into the output buffer.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.ByteUtil;
import com.ixdaria.afc.util.GzipException;
import com.ixdaria.afc.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DecryptedBlockInputStream extends BlockInputStream {

	private volatile long bytesRead = 0;
	/**
	 * Slots are indexed by blockIndex & 0xff, so block 300 reuses slot 44; an entry stays valid
	 * only until block index + 256 is read.
	 */
	private volatile int[] blockSizes = new int[256];
	private volatile long[] blockOffsets = new long[256];
	private long nextOffset = 0;
	private boolean endReached = false;
	private Crypto crypto;

	/**
	 * Constructor
	 * @param in
	 * @param crypto
	 * @throws IOException
	 */
	public DecryptedBlockInputStream(InputStream in, Crypto crypto) throws IOException, InterruptedException {
		this(in, crypto, 65536);
	}
	
	/**
	 * Constructor
	 * @param in
	 * @param crypto
	 * @param bufferSize
	 * @throws IOException
	 */
	public DecryptedBlockInputStream(InputStream in, Crypto crypto, int bufferSize) throws IOException, InterruptedException {
		super(in, sharedPool, bufferSize, true);
		this.crypto = crypto;
		if (!isStarted())
			start();
	}

	@Override
	protected boolean isBlockBased()
	{
		return true;
	}

	@Override
	protected int readBlock(byte[] buf, int offset, int len, int blockIndex) throws IOException
	{
		// A stored error is thrown before anything more is read.
		if (error != null) throw error;
		if (endReached)
		{
			return -1;
		}
		else
		{
			byte[] bytes = new byte[4];
			if (!readFully(in, bytes, 0, bytes.length))
			{
				endReached = true;
				return -1;
			}
			bytesRead += bytes.length;
			int preLength = ByteUtil.bytesToInt(bytes, 0,  true);
			// Integer.MAX_VALUE, the first value that EncryptingBlockInputStream.writeBlockHeader
			// writes, ends the block data; the remaining bytes are read, counted in bytesRead and
			// discarded.
			if (preLength == Integer.MAX_VALUE)
			{
				byte[] bb = new byte[8192];
				int r;
				while ((r =in.read(bb)) > -1)
					bytesRead += r;
				endReached = true;
				return -1;
			}
			if (!readFully(in, bytes, 0, bytes.length))
			{
				endReached = true;
				return -1;
			}
			bytesRead += bytes.length;
			int postLength = ByteUtil.bytesToInt(bytes, 0, true);
			int ii = blockIndex & 0xff;
			blockSizes[ii] = postLength;
			// Writing the volatile reference after the element store publishes the new slot value
			// to other threads that read the field.
			blockSizes = blockSizes;
			blockOffsets[ii] = nextOffset;
			blockOffsets = blockOffsets;
			// Offsets are running totals of decrypted sizes: sizes 65536, 65536 and 1000 give
			// offsets 0, 65536 and 131072.
			nextOffset += postLength;
			// A short read of the header or the payload is treated as end of stream, not as an
			// error.
			if (!readFully(in, buf, offset, preLength))
			{
				endReached = true;
				return -1;
			}
			bytesRead += preLength;
			return preLength;
		}
	}

	/**
	 * Decrypt buffer
	 * @param enc
	 * @param off
	 * @param len
	 * @param buf
	 * @param off2
	 * @param len2
	 * @param blockIndex
	 * @param position
	 * @return number of decrypted bytes
	 */
	@Override
	protected int postLoadBlock(byte[] enc, int off, int len,
		byte[] buf, int off2, int len2, int blockIndex, long position)
	{
		try
		{
			int sz = this.blockSizes[blockIndex & 0xff];
			ByteArrayInputStream bis = new ByteArrayInputStream(enc, off, len);
			try
			{
				CipherEngine ciphy = crypto.createDecryptor(crypto.getPassword(), this.blockOffsets[blockIndex & 0xff]);
				InputStream target = ciphy != null
					? new CipherFilterInputStream(bis, ciphy) : bis;
				try
				{
					// Without a cipher (empty algorithm) the stored bytes are read as they are,
					// and the decoding stream is added only when checksum is off.
					InputStream target2 = crypto.isChecksum() ? target : StreamUtil.createDecodingStream(target);
					try
					{
						// Exactly sz bytes must come out and fit after off2; both failures become
						// IOExceptions, which the catch below wraps with the original as its
						// cause.
						if (len2 >= sz)
						{
							if (!readFully(target2, buf, off2, sz))
								throw new IOException("Failed to read all "+sz
									+ "bytes");
						}
						else
						{
							throw new IOException( 
								"Buffer size is too small. iPreLength<iDecryptedSize");
						}
						return sz;
					}
					finally
					{
						target2.close();
					}
				}
				finally
				{
					target.close();
				}
			}
			catch (GzipException e)
			{
				throw new IOException("NotInGZipFormat");
			}
			catch (Throwable e)
			{
				IOException ioe = new IOException("[EncryptedRafDecryptInputStream.postLoadBlock] Unexpected Exception");
				ioe.initCause(e);
				throw ioe;
			}
			finally
			{
				bis.close();
			}
		}
		catch (Throwable e1)
		{
			// Rethrows the IOException unchanged from a method that declares no checked
			// exceptions.
			throw rethrow(e1);
		}
	}

	/**
	 * The unchecked cast makes T count as unchecked at the call site, so any Throwable is thrown
	 * as it is; the RuntimeException return type lets callers write throw rethrow(e).
	 */
	private static <T extends Throwable>RuntimeException rethrow(Throwable t) throws T
	{
		throw (T) t;
	}
}
