/*
 * Passes the cipher to the protected constructor of ChecksumInputStream2, so the gzip output is
 * encrypted as it is read. The checksum, byte count and progress still cover the plain source
 * bytes.
 */
package com.ixdaria.backup;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.crypto.Cipher;

/**
 * A ChecksumInputStream2 whose gzip output is encrypted with the given cipher.
 */
public class CipherChecksumInputStream extends ChecksumInputStream2
{
	public CipherChecksumInputStream(String sDataLocation, Cipher cipher, long expectedLength, boolean bNeedBackupPrivilege) throws FileNotFoundException
	{
		super(openSource(sDataLocation, bNeedBackupPrivilege), expectedLength, cipher);
	}

	public CipherChecksumInputStream(InputStream is, Cipher cipher, long expectedLength, boolean bNeedBackupPrivilege)
	{
		super(is, expectedLength, cipher);
	}
}
