package com.ixdaria.backup;

/**
 * The encryption a backup set is made with: key, algorithm, mode, padding and key length. An
 * empty algorithm is a set kept unencrypted.
 */
public class EncryptionSetting extends CryptoSettings
{
	public EncryptionSetting(String key, String algorithm, String mode, String padding, int keyLength)
	{
		super(key, algorithm, mode, padding, keyLength);
	}

	public boolean isEncrypted()
	{
		return getAlgorithm() != null && getAlgorithm().length() > 0;
	}

	/**
	 * As an editor shows it: "NOENCRYPT" without an algorithm, else "CUSTOM", with the key in the
	 * hash key's place.
	 */
	public EncryptionSettings toEncryptionSettings()
	{
		return new EncryptionSettings(isEncrypted() ? "CUSTOM" : "NOENCRYPT", getAlgorithm(), getMode(), getPassword(), getKeySize());
	}
}
