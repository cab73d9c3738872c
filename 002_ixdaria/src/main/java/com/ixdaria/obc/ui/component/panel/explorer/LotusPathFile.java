package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.lotus.LotusFile;

public class LotusPathFile extends LotusFile
{
	/**
	 * Constructor.
	 *
	 * @param fileName the file name, also used below the given path.
	 * @param path     the parent path.
	 * @param isDir    whether this entry is a directory.
	 */
	public LotusPathFile(String fileName, String path, boolean isDir)
	{
		// The full path is path + "\" + fileName. Example: "D:\data" and "mail" give
		// "D:\data\mail". Directories are typed "$DIR".
		super(fileName, (isDir ? "$DIR" : ""), "", 0L,
		      new StringBuffer().append(path).append("\\").append(fileName).toString());
	}
}
