package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.UtilException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Reads a deflated stream (zlib format, as CompressingInputStream and the server write it) as
 * its plain bytes; a stream whose Adler-32 checksum does not match fails with a ZipException.
 */
public class ChecksumInputStream extends InflaterInputStream
{
	public ChecksumInputStream(InputStream in)
	{
		super(in);
	}

	/**
	 * Checks first that the stream starts as a deflated stream does; data that does not was mostly
	 * decrypted with a wrong key.
	 */
	public ChecksumInputStream(BufferedInputStream in) throws UtilException.NotInGZIPFormatException
	{
		super(in);
		try
		{
			in.mark(2);
			int cmf = in.read();
			int flg = in.read();
			in.reset();
			if (cmf == -1 || flg == -1 || (cmf & 0x0f) != 8 || ((cmf << 8) + flg) % 31 != 0)
			{
				throw new UtilException.NotInGZIPFormatException();
			}
		}
		catch (IOException e)
		{
			throw new UtilException.NotInGZIPFormatException(e.getMessage());
		}
	}
}
