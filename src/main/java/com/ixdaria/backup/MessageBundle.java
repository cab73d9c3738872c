package com.ixdaria.backup;

/**
 * The exception messages of ExceptionRes with the keys the exceptions take when no message is
 * given.
 */
public class MessageBundle extends ExceptionRes
{
	public static final String IO_ERROR = KEY_UNKNOWN_EXPT;

	public static final String DEFAULT_KEY = KEY_UNKNOWN_EXPT;

	public static final String UNSPECIFIED = KEY_UNKNOWN_EXPT;
}
