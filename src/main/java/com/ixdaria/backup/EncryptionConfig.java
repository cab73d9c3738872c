package com.ixdaria.backup;

/**
 * The encryption an editor hands back for a new backup set.
 */
public class EncryptionConfig extends EncryptionSetting
{
	public EncryptionConfig(String key, String algorithm, String mode, String padding, int keyLength)
	{
		super(key, algorithm, mode, padding, keyLength);
	}

	/**
	 * No key and no algorithm: the set is kept unencrypted.
	 */
	public static EncryptionConfig noEncryption()
	{
		return new EncryptionConfig("", "", "", "PKCS7Padding", 256);
	}
}
