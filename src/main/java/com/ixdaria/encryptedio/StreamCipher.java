package com.ixdaria.encryptedio;

import javax.crypto.Cipher;

/**
 * A cipher set up by BackupSetting for one stream, in one direction, from one position.
 */
public class StreamCipher
{
	private final Cipher cipher;

	public StreamCipher(Cipher cipher)
	{
		this.cipher = cipher;
	}

	public Cipher getCipher()
	{
		return cipher;
	}
}
