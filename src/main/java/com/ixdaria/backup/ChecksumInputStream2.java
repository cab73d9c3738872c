/*
 * Builds a chain of streams: the source, a 32 KB buffer, a byte counter, a CRC32 check, the gzip
 * compressor from GZipStreamFactory and, when a cipher is given, a CipherInputStream on top.
 * Callers pull from the top with read or readBuffer. The checksum, byte count and progress are
 * taken from the counter and the checked stream, so they cover the plain source bytes.
 * compressedSize adds up what read hands back.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.CountingInputStream;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Reads the gzip form of a source, encrypted when a cipher is given. The CRC32, the byte count
 * and the progress cover the plain source bytes; the compressed size counts the bytes returned.
 */
public class ChecksumInputStream2 implements ChunkSource
{
	private long expectedLength;

	private long compressedSize = 0;

	private CountingInputStream counter;

	private CheckedInputStream cis;

	private InputStream output;

	public ChecksumInputStream2(String sDataLocation, long expectedLength, boolean bNeedBackupPrivilege) throws FileNotFoundException
	{
		this(openSource(sDataLocation, bNeedBackupPrivilege), expectedLength, null);
	}

	public ChecksumInputStream2(InputStream is, long expectedLength, boolean bNeedBackupPrivilege)
	{
		this(is, expectedLength, null);
	}

	protected ChecksumInputStream2(InputStream is, long expectedLength, Cipher cipher)
	{
		this.expectedLength = expectedLength;
		// The counter sits below the CRC check, so both see the same plain bytes before
		// compression. They grow only as the compressor pulls input from below.
		this.counter = new CountingInputStream(new BufferedInputStream(is, 32768));
		this.cis = new CheckedInputStream(counter, new CRC32());
		InputStream compressed = GZipStreamFactory.getCompressStream(cis);
		this.output = cipher == null ? compressed : new CipherInputStream(compressed, cipher);
	}

	protected static final InputStream openSource(String sDataLocation, boolean bNeedBackupPrivilege) throws FileNotFoundException
	{
		BackupInputStream fis = new BackupInputStream(sDataLocation);
		if (!bNeedBackupPrivilege) fis.enableBackupPrivilege();
		return fis;
	}

	public final int read(byte[] abDest, int iBufOffset, int iBufSize) throws IOException
	{
		int bytesReadNow = output.read(abDest, iBufOffset, iBufSize);
		// A result of -1 marks the end and is not added. For example, reads of 500 and 300 bytes
		// followed by -1 leave compressedSize at 800.
		if (bytesReadNow != -1) compressedSize += bytesReadNow;
		return bytesReadNow;
	}

	public final int readBuffer(byte[] abDest) throws IOException
	{
		return read(abDest, 0, abDest.length);
	}

	public final long getChecksum()
	{
		return cis.getChecksum().getValue();
	}

	public final void close() throws IOException
	{
		output.close();
	}

	public final float getProgress()
	{
		// An expected length of zero counts as done, which avoids dividing by zero. Otherwise 2500
		// of 10000 bytes read gives 0.25, and nothing caps the result at 1 when the source is
		// longer than expected.
		if (expectedLength == 0)
			return 1.0f;
		else
			return (float) counter.getBytesRead() / (float) expectedLength;
	}

	public final long getBytesRead()
	{
		return counter.getBytesRead();
	}

	public final long getPosition()
	{
		return counter.getBytesRead();
	}

	public final long getCompressedSize()
	{
		return compressedSize;
	}
}
