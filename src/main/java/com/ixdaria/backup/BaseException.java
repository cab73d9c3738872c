package com.ixdaria.backup;

/**
 * Base of the exceptions that carry only a message. Unchecked: BackupSet lets the
 * BackupSettingException of CryptoSettings.createEncryptCipher pass without declaring it.
 */
public class BaseException extends RuntimeException
{
	public BaseException()
	{
	}

	public BaseException(String message)
	{
		super(message);
	}
}
