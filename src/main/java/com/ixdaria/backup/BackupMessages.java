/*
 * Looks up a message by key in the resources ObcConfig.getRes() returns, passing zero to three
 * arguments on to the matching getMessage overload; no resource object is held between calls.
 */
package com.ixdaria.backup;

/**
 * The backup messages of ObcConfig's resources, read through static calls.
 */
public class BackupMessages
{
	public static String getMessage(String key)
	{
		return ObcConfig.getRes().getMessage(key);
	}

	public static String getMessage(String key, Object arg)
	{
		return ObcConfig.getRes().getMessage(key, arg);
	}

	public static String getMessage(String key, Object arg1, Object arg2)
	{
		return ObcConfig.getRes().getMessage(key, arg1, arg2);
	}

	public static String getMessage(String key, Object arg1, Object arg2, Object arg3)
	{
		return ObcConfig.getRes().getMessage(key, arg1, arg2, arg3);
	}
}
