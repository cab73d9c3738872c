package com.ixdaria.encryptedio;

import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * MD5 computed without the runtime's security providers, for runtimes that have none for it.
 */
public class SoftMessageDigest extends MD5Digest
{
	/** Writes the digest to out at off and resets the digest. */
	public void digest(byte[] out, int off)
	{
		doFinal(out, off);
	}
}
