package com.ixdaria.obc;

import com.ixdaria.backup.BackupException;
import com.ixdaria.backup.CipherEngine;
import com.ixdaria.backup.Crypto;
import com.ixdaria.backup.PaddingException;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.DeflaterInputStream;

import javax.crypto.CipherInputStream;

/**
 * Reads a source as the encryption settings of its backup set store it: compressed where they
 * say so, then encrypted where they name a key.
 */
public class CryptoInputStream extends PassthroughStream
{
	public CryptoInputStream(InputStream input, Crypto crypto, long totalSize)
		throws BackupException, PaddingException, InvalidKeyException, NoSuchAlgorithmException
	{
		super(encode(input, crypto), totalSize);
	}

	private static InputStream encode(InputStream input, Crypto crypto)
		throws BackupException, PaddingException, InvalidKeyException, NoSuchAlgorithmException
	{
		if (crypto.isCompress())
			input = new DeflaterInputStream(input);
		CipherEngine cipher = crypto.initEncryptCipher();
		return (cipher == null) ? input : new CipherInputStream(input, cipher.getCipher());
	}
}
