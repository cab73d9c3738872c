package com.ixdaria.backup;

/**
 * Thrown when the server refuses the licence.
 */
public class LicenseException extends ProfileException
{
	public LicenseException()
	{
		super();
	}

	public LicenseException(String message)
	{
		super(message);
	}
}
