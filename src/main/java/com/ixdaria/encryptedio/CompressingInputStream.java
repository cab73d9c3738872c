package com.ixdaria.encryptedio;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;
import java.util.zip.Deflater;
import java.util.zip.DeflaterInputStream;

/**
 * Reads the stream deflated (zlib format, which ChecksumInputStream inflates), adding the plain
 * bytes to the checksum as they go by.
 */
public class CompressingInputStream extends DeflaterInputStream
{
	private final Deflater deflater;

	public CompressingInputStream(InputStream in, Checksum checksum)
	{
		this(in, checksum, false);
	}

	/**
	 * @param bestSpeed	compress for speed rather than size
	 */
	public CompressingInputStream(InputStream in, Checksum checksum, boolean bestSpeed)
	{
		this(new CheckedInputStream(in, checksum), new Deflater(bestSpeed ? Deflater.BEST_SPEED : Deflater.DEFAULT_COMPRESSION));
	}

	private CompressingInputStream(InputStream in, Deflater deflater)
	{
		super(in, deflater);
		this.deflater = deflater;
	}

	public void close() throws IOException
	{
		super.close();
		deflater.end();
	}
}
