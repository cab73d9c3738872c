package com.ixdaria.encryptedio;

/**
 * Constants of the restore classes.
 */
public interface RestoreConstants
{
	public static final boolean rsetFileDebug = false;

	/** Stack traces of failed file attribute steps, with the file system's trace switch. */
	public static final boolean traceEnabled = BackupEventSource.traceEnabled;
}
