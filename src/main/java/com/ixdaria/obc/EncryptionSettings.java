package com.ixdaria.obc;

import com.ixdaria.backup.BackupSettingException;
import com.ixdaria.backup.CryptoSettings;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * The encryption of a backup set: key, algorithm, mode, padding and key length, as config.sys
 * keeps them (CryptoSettings), with the folder a set's settings were read for.
 */
public class EncryptionSettings extends CryptoSettings
{
	private String location = "";

	public EncryptionSettings()
	{
	}

	public EncryptionSettings(String key, String algorithm, String mode, String padding, int keyLength)
	{
		super(key, algorithm, mode, padding, keyLength);
	}

	/**
	 * The settings of a set as the connection settings list them: the set's location, then mode,
	 * key and algorithm.
	 */
	public EncryptionSettings(String location, String mode, String key, String algorithm)
	{
		this(key, algorithm, mode, "PKCS7Padding", 128);
		this.location = location;
	}

	/** The settings config.sys keeps for a set, or null for none. */
	public static EncryptionSettings valueOf(CryptoSettings settings)
	{
		return settings == null ? null : new EncryptionSettings(settings.getPassword(), settings.getAlgorithm(),
			settings.getMode(), settings.getPadding(), settings.getKeySize());
	}

	public String getLocation()
	{
		return location;
	}

	public String getKey()
	{
		return getPassword();
	}

	public void setKey(String key)
	{
		setPassword(key);
	}

	public String getEncryptingKey()
	{
		return getPassword();
	}

	public void setEncryptingKey(String key)
	{
		setPassword(key);
	}

	public int getKeyLength()
	{
		return getKeySize();
	}

	/**
	 * Takes the encryption a file was backed up with, as its CRYPTO value gives it; an empty value
	 * is a file kept unencrypted.
	 */
	public void setEncryptionType(String crypto)
	{
		if (crypto == null || "".equals(crypto))
		{
			setAlgorithm("");
		}
		else
		{
			decodeSettings(crypto);
		}
	}

	public void setLabel(String crypto)
	{
		setEncryptionType(crypto);
	}

	/**
	 * The cipher that decrypts a file of these settings; null for a file kept unencrypted.
	 */
	public Cipher createCipher() throws NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException
	{
		try
		{
			return createDecryptCipher();
		}
		catch (BackupSettingException e)
		{
			throw new InvalidKeyException(e.getMessage());
		}
	}
}
