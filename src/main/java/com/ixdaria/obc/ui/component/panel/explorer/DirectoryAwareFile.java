package com.ixdaria.obc.ui.component.panel.explorer;

import javax.swing.Icon;

/**
 * The name the 002 explorers give LibraryAwareFile: a file whose directory flag is given at
 * construction instead of being read from the file system.
 */
public class DirectoryAwareFile extends LibraryAwareFile
{
	public DirectoryAwareFile(String path, boolean isDirectory)
	{
		super(path, isDirectory);
	}

	public Icon getFileIcon()
	{
		return getIcon();
	}
}
