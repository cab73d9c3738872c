package com.ixdaria.obc;

/**
 * The messages of the client's errors, with the keys of the general ones. A key the messages lack
 * is given back as it is (see ResourceMessages).
 */
public class ErrorCodes extends ResourceMessages
{
	public static final String DEFAULT_KEY = "DEFAULT_ERROR";
	public static final String DEFAULT_ERROR_KEY = DEFAULT_KEY;
	public static final String GENERAL_ERROR = "GENERAL_ERROR";

	public ErrorCodes()
	{
		super("ObcCoreRes");
	}
}
