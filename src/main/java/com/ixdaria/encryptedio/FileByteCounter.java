package com.ixdaria.encryptedio;

import java.io.IOException;

/**
 * A file's data sent as it is (crypto code 8193), counting the bytes read and their checksum.
 */
public class FileByteCounter extends PlainByteCounter
{
	public FileByteCounter(String path, long length, boolean unbuffered) throws IOException
	{
		super(path, length, unbuffered);
	}
}
