package com.ixdaria.backup;

import java.io.File;
import java.io.IOException;

/**
 * The running file a backup keeps in its IPC folder while it runs, as BaseBackupTask.deleteTempFolder
 * reads and removes it.
 */
public interface TempFolder
{
	boolean isRunning();

	String readRunningStatus() throws IOException;

	File getRunningFile();
}
