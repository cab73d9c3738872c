/*
 * Mutable holder for encryption choices: key type, algorithm, mode, hash key and key length, with
 * copying, field-by-field equality and a one-line description. The defaults mean no encryption,
 * with empty algorithm and mode and a key length of 128. The hash key is derived through
 * StringUtil.toHashKey, from an empty password by default or from a given password through
 * setHashKeyFromPassword, while setHashKey and the full constructor store a ready-made value.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.StringUtil;

public class EncryptionSettings
{
	private String keyType;
	private String algorithm;
	private String mode;
	private String hashKey;
	private int keyLength;

	public EncryptionSettings()
	{
		keyType = "NOENCRYPT";
		algorithm = "";
		mode = "";
		hashKey = StringUtil.toHashKey("");
		keyLength = 128;
	}

	public EncryptionSettings(String keyType, String algorithm, String mode, String hashKey, int keyLength)
	{
		// Goes through the setters, so each value is stored exactly as passed and the hash key is
		// not derived again.
		setKeyType(keyType);
		setAlgorithm(algorithm);
		setMode(mode);
		setHashKey(hashKey);
		setKeyLength(keyLength);
	}

	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof EncryptionSettings))
			return false;

		EncryptionSettings target = (EncryptionSettings) o;
		// The string fields are compared through StringUtil.isEqual, and keyLength is compared as
		// an int.
		return StringUtil.isEqual(keyType, target.keyType) && StringUtil.isEqual(algorithm, target.algorithm) && StringUtil.isEqual(mode, target.mode) && StringUtil.isEqual(hashKey, target.hashKey) &&
			keyLength == target.keyLength;
	}

	public Object clone()
	{
		return new EncryptionSettings(keyType, algorithm, mode, hashKey, keyLength);
	}

	public void setKeyType(String v)
	{
		keyType = v;
	}

	public String getKeyType()
	{
		return keyType;
	}

	public void setAlgorithm(String v)
	{
		algorithm = v;
	}

	public String getAlgorithm()
	{
		return algorithm;
	}

	public void setMode(String v)
	{
		mode = v;
	}

	public String getMode()
	{
		return mode;
	}

	public void setHashKeyFromPassword(String v)
	{
		hashKey = StringUtil.toHashKey(v);
	}

	public void setHashKey(String v)
	{
		hashKey = v;
	}

	public String getHashKey()
	{
		return hashKey;
	}

	public void setKeyLength(int v)
	{
		keyLength = v;
	}

	public int getKeyLength()
	{
		return keyLength;
	}

	public String toString()
	{
		return new StringBuffer().append("Encryption: Key Type=").append(keyType).append(" Algorithmn=").append(algorithm).append(" Mode=").append(mode)
				.append(" HashKey=").append(hashKey).append(" KeyLength=").append(keyLength).toString();
	}
}
