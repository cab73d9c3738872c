package com.ixdaria.backup;

import javax.crypto.spec.IvParameterSpec;

/**
 * The initialization vector of a cipher: len bytes of iv from offset (javax.crypto's
 * IvParameterSpec under the name Crypto uses).
 */
public class InitVector extends IvParameterSpec
{
	public InitVector(byte[] iv, int offset, int len)
	{
		super(iv, offset, len);
	}
}
