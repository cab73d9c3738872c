package com.ixdaria.backup;

import java.io.InputStream;

import javax.crypto.CipherInputStream;

/**
 * Reads a stream through a cipher: what is read is the source encrypted or decrypted by the
 * engine, as it was set up (javax.crypto's CipherInputStream).
 */
public class CipherFilterInputStream extends CipherInputStream
{
	public CipherFilterInputStream(InputStream source, CipherEngine engine)
	{
		super(source, engine.getCipher());
	}
}
