package com.ixdaria.afc.ui;

import java.io.File;

/**
 * The system icons and names of files under the name these callers use (see IconFactory), and
 * the folder for temporary files, the icon cache folder of FileSystemIcons.
 */
public class UIResources extends IconFactory
{
	public static File getTempDirectory()
	{
		return getCacheDir();
	}
}
