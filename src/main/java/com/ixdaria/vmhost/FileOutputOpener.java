package com.ixdaria.vmhost;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens a local file for a download, making its folder first.
 */
class FileOutputOpener
{
	static OutputStream open(String path) throws IOException
	{
		File file = new File(path).getAbsoluteFile();
		file.getParentFile().mkdirs();
		return new BufferedOutputStream(new FileOutputStream(file), 65536);
	}
}
