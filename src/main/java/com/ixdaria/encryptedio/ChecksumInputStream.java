package com.ixdaria.encryptedio;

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
}
