package com.ixdaria.vmbackup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Local files that copies from a VM host are written to.
 */
public class LocalFiles
{
	/**
	 * Opens the local file for writing, replacing it, and creates its missing parent folders.
	 */
	public static OutputStream openOutputStream(String path) throws IOException
	{
		File file = new File(path);
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null)
		{
			parent.mkdirs();
		}
		return new FileOutputStream(file);
	}
}
