package com.ixdaria.obc;

import java.io.IOException;
import java.util.List;
import com.ixdaria.backup.CancelCheck;

/**
 * Abstract contract for file work on a remote host: running commands, uploading, connecting,
 * listing, sizing, copying, checking existence and deleting. It also reads two retry limits from
 * system properties once, when the class is loaded.
 */
public abstract class RemoteAccess
{
	public static final String uploadRetryLimitValue = System.getProperty("com.ixdaria.obc.core.bset.vm.util.VMwareHostRemoteAccess.UPLOAD_RETRY_LIMIT");

	/**
	 * Defaults to 4 when the property is unset; a value that isn't an integer makes
	 * Integer.parseInt throw, which fails class initialization.
	 */
	public static final int uploadRetryLimit = uploadRetryLimitValue == null ? 4 : Integer.parseInt(uploadRetryLimitValue);

	public static final String downloadRetryLimitValue = System.getProperty("com.ixdaria.obc.core.bset.vm.util.VMwareHostRemoteAccess.DWLOAD_RETRY_LIMIT");

	/**
	 * Follows the same rule as uploadRetryLimit, read from its own property.
	 */
	public static final int downloadRetryLimit = downloadRetryLimitValue == null ? 4 : Integer.parseInt(downloadRetryLimitValue);

	public abstract String executeCommand(final String host, final int port, final String user, final String password);
	
	public abstract void uploadFile(final String host, final int port, final String user, final String password) throws IOException;
	
	public abstract void connect() throws IOException;
	
	public abstract List listFiles(final String remoteDir);
	
	public abstract long getFileSize(final String fileName);
	
	public abstract void deleteFiles(final List filesToDelete);
	
	public abstract void copyDirectory(final String srcDir, final String srcFile, final String dstDir, final String strFileExt, final CancelCheck cc) throws IOException;
	
	public abstract void copyFile(final String srcDir, final String srcFile, final String dstDir, final CancelCheck cc) throws IOException;
	
	public abstract boolean exists(final String path) throws IOException;
	
	public abstract void deleteRemoteFile(final String remoteFilePath) throws IOException;
}
