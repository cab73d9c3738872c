package com.ixdaria.backup;

import javax.crypto.spec.SecretKeySpec;

/**
 * The key bytes of a cipher and the algorithm they are for (javax.crypto's SecretKeySpec under the
 * name Crypto uses).
 */
public class KeyParameters extends SecretKeySpec
{
	public KeyParameters(byte[] key, String algorithm)
	{
		super(key, algorithm);
	}
}
