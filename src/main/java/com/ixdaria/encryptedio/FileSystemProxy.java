package com.ixdaria.encryptedio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

/**
 * File operations on the backup set's storage by path. The backup file system goes through
 * it, instead of java.io, when one is given, so the storage behind it may log or replicate
 * every change.
 */
public interface FileSystemProxy
{
	boolean isReady();

	boolean exists(String path);

	boolean delete(String path);

	void deleteTree(String path);

	boolean rename(String from, String to);

	void move(String from, String to) throws IOException;

	boolean copyFile(String from, String to, boolean overwrite) throws IOException;

	void mkdirs(String path);

	void mkDir(String path) throws IOException;

	long getLastModified(String path);

	void setLastModified(String path, long time);

	void setFileLength(String path, long length) throws IOException;

	InputStream openInputStream(String path) throws IOException;

	/** Same as openInputStream. */
	InputStream getInputStream(String path) throws IOException;

	OutputStream openOutputStream(String path, boolean append) throws IOException;

	/** Names of the entries in the folder. */
	Collection listPaths(String path);

	/** Files (java.io.File) in the folder. */
	Collection listFiles(String path);
}
