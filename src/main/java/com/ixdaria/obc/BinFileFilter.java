package com.ixdaria.obc;

import java.io.File;
import java.io.FileFilter;

/**
 * The help files of the installation's bin folder: compiled help, PDF or HTML files.
 */
class BinFileFilter implements FileFilter
{
	public boolean accept(File file)
	{
		String name = file.getName().toLowerCase();
		return file.isFile()
			&& (name.endsWith(".chm") || name.endsWith(".pdf") || name.endsWith(".htm") || name.endsWith(".html"));
	}
}
