package com.ixdaria.backup;

/**
 * Thrown when the profile can't be parsed.
 */
public class ProfileParseException extends ProfileException
{
	public ProfileParseException()
	{
		super();
	}

	public ProfileParseException(String message)
	{
		super(message);
	}
}
