package com.ixdaria.obc;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reaches the files of a guest VM where they are kept: on this machine or on the VMware host.
 */
public interface VmFileAccessor
{
	public boolean exists(String path);

	public long getSize(String path);

	public InputStream openInputStream(String path) throws IOException;

	/**
	 * Copies the file to the local path.
	 */
	public void copyToLocal(String path, String localPath) throws IOException;

	/**
	 * Returns a local path holding the file's content: the file itself when it is local.
	 */
	public String fetchToLocal(String path) throws IOException;

	public List listFiles(String directory);

	/**
	 * Forgets what was read of the host, so later calls see its current files.
	 */
	public void refresh();
}
