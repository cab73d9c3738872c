package com.ixdaria.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

/**
 * Where a backup set keeps its files, addressed by path. Callers skip the store when none is set
 * and use the local file system instead.
 */
public interface BackupFileStore
{
	public boolean exists(String path);

	public void mkdirs(String path) throws IOException;

	public void createDirectory(String path) throws IOException;

	/**
	 * The names of the entries directly under the given directory.
	 */
	public Collection list(String path) throws IOException;

	public void setLength(String path, long length) throws IOException;

	public void delete(String path) throws IOException;

	public InputStream openInputStream(String path) throws IOException;

	public OutputStream openOutputStream(String path, boolean append) throws IOException;
}
