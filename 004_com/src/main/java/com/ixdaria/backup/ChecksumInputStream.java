/*
 * Reads a file or stream through a 32 KB buffer and a CRC32 CheckedInputStream, counting bytes as
 * they pass. Callers get a running checksum and progress measured against a length given up front.
 */
package com.ixdaria.backup;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class ChecksumInputStream implements ChunkSource {
	private long bytesRead;
	private long expectedLength;
	private CheckedInputStream cis;
	public ChecksumInputStream(String sDataLocation, long expectedLength, boolean bNeedBackupPrivilege) throws FileNotFoundException
	{
		this.bytesRead = 0;
		BackupInputStream fis = new BackupInputStream(sDataLocation);
		if (!bNeedBackupPrivilege) fis.enableBackupPrivilege();
		BufferedInputStream bis = new BufferedInputStream(fis, 32768);
		this.cis = new CheckedInputStream(bis,new CRC32());
		this.expectedLength = expectedLength;
	}

    public ChecksumInputStream(InputStream is, long expectedLength)
    {
        this.bytesRead = 0;
        BufferedInputStream bis = new BufferedInputStream(is, 32768);
        this.cis = new CheckedInputStream(bis,new CRC32());
        this.expectedLength = expectedLength;
    }

	public final int read(byte[] abDest, int iBufOffset, int iBufSize) throws IOException
	{
		int bytesReadNow = cis.read(abDest, iBufOffset, iBufSize);
		// The -1 returned at end of stream is not added, so the count stays equal to the bytes
		// actually delivered.
		if (bytesReadNow != -1) bytesRead += bytesReadNow;
		return bytesReadNow;
	}

	public final int readBuffer(byte[] abDest) throws IOException
	{
		return read(abDest, 0, abDest.length);
	}

	public final long getChecksum()
	{
		// The CRC covers only bytes read so far, so it matches the whole source only after reading
		// to end of stream.
		return cis.getChecksum().getValue();
	}

	public final void close() throws IOException
	{
		cis.close();
	}

	public final float getProgress()
	{
		// A zero expected length reports complete instead of dividing by zero; otherwise, for
		// example, 50 bytes read of 200 gives 0.25. The result goes above 1.0 if more bytes arrive
		// than expected.
		if (expectedLength == 0)
			return 1.0f;
		else
			return (float)bytesRead / (float)expectedLength;
	}

	public final long getBytesRead()
	{
		return bytesRead;
	}

    public final long getPosition()
    {
        // Counts bytes read since construction, the same value as getBytesRead.
        return bytesRead;
    }
}
