package com.ixdaria.encryptedio;

/**
 * Constants of the restore classes.
 */
public interface RestoreConstants
{
	public static final boolean rsetFileDebug = false;
}
