package com.ixdaria.encryptedio;

import java.io.InputStream;
import javax.crypto.CipherInputStream;

/**
 * Reads the stream through the cipher: encrypted or decrypted as the cipher was set up.
 */
public class CryptoInputStream extends CipherInputStream
{
	public CryptoInputStream(InputStream in, StreamCipher cipher)
	{
		super(in, cipher.getCipher());
	}
}
