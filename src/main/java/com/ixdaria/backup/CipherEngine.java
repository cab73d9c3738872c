package com.ixdaria.backup;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A cipher made for one transformation ("AES/CBC/PKCS7Padding") of a provider ("BC"); it works
 * through javax.crypto.Cipher. Mode 1 encrypts and mode 2 decrypts, as in Cipher.
 */
public class CipherEngine
{
	static
	{
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	private final Cipher cipher;

	private CipherEngine(Cipher cipher)
	{
		this.cipher = cipher;
	}

	public static CipherEngine getInstance(String transformation, String provider) throws NoSuchAlgorithmException, PaddingException
	{
		try
		{
			return new CipherEngine(Cipher.getInstance(transformation, provider));
		}
		catch (NoSuchPaddingException e)
		{
			throw new PaddingException(e.getMessage());
		}
		catch (NoSuchProviderException e)
		{
			throw new NoSuchAlgorithmException(e.getMessage(), e);
		}
	}

	public void init(int mode, Key key) throws InvalidKeyException
	{
		cipher.init(mode, key);
	}

	/**
	 * A parameter the transformation doesn't take is reported as an InvalidKeyException.
	 */
	public void init(int mode, Key key, AlgorithmParameterSpec params) throws InvalidKeyException
	{
		try
		{
			cipher.init(mode, key, params);
		}
		catch (InvalidAlgorithmParameterException e)
		{
			throw new InvalidKeyException(e.getMessage(), e);
		}
	}

	public int getBlockSize()
	{
		return cipher.getBlockSize();
	}

	/**
	 * The javax.crypto cipher this engine works through.
	 */
	public Cipher getCipher()
	{
		return cipher;
	}
}
