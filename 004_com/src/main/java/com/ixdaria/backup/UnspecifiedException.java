package com.ixdaria.backup;

/**
 * Backup exception with no specific cause; the no-argument form carries a fixed message.
 */
public class UnspecifiedException
	extends GeneralBackupException
{
	/**
	 * Constructor for UnspecifiedException
	 */
	public UnspecifiedException()
	{
		super("Unspecified Expt.");
	}

	/**
	 * Constructor for UnspecifiedException
	 * @param message
	 */
	public UnspecifiedException(String message)
	{
		super(message);
	}
}
