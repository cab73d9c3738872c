/*
 * Callback that takes a shell connection and one VM file path.
 */
package com.ixdaria.backup;

public interface FileHandler {
	public void handleFile(RemoteStorage rs,String vmFilePath);
}
