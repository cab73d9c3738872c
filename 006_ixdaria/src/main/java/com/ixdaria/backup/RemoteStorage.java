/*
 * Declares what a remote storage backend must provide: uploads with or without progress and cancel
 * checks, downloads, listing, sizing, existence checks, deleting one file or many, and
 * disconnecting. Every method is abstract, so each backend supplies its own behaviour.
 */
package com.ixdaria.backup;

import java.io.IOException;
import java.util.List;

/**
* RemoteStorage is an interface class to different type of remote storage
*/
public abstract class RemoteStorage
{
	public abstract void putFile(String localdir, String remotedir, String file) throws IOException;
	public abstract void disconnect() throws IOException;
	public abstract List listFiles(String dir);
	public abstract long getFileSize(String filepath);
	public abstract void deleteFiles(List filelist);
	public abstract void putFileWithProgress(String localdir, String remotedir, String file,
		CancelCheck cc) throws IOException;
	public abstract void getFile(String remotepath, String localdir, CancelCheck cc) throws IOException;
	public abstract boolean exists(String path) throws IOException;
	public abstract void deleteFile(String remotepath) throws IOException;
}
