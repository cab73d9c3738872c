package com.ixdaria.encryptedio;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens a local file a restore writes straight to, making its folder first.
 */
public class FileOutputOpener
{
	public static OutputStream open(String path) throws IOException
	{
		return openStream(path, false);
	}

	/**
	 * @param append true adds to what the file holds, false writes it anew
	 */
	public static OutputStream openStream(String path, boolean append) throws IOException
	{
		File file = new File(path).getAbsoluteFile();
		file.getParentFile().mkdirs();
		return new BufferedOutputStream(new FileOutputStream(file, append), 65536);
	}
}
