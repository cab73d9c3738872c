package com.ixdaria.afc.ui;

import java.io.File;

import javax.swing.Icon;

/**
 * The system icons and names of files and drives, under the names these callers use; the work
 * is done by FileSystemIcons.
 */
public class IconFactory extends FileSystemIcons
{
	/** The icon the system shows for a file of that name (by its extension), e.g. "f.nsf". */
	public static Icon getIcon(String name)
	{
		return getIconForPath(name);
	}

	public static Icon getIcon(File file)
	{
		return getIconForFile(file);
	}

	public static Icon getFileIcon(String name)
	{
		return getIconForPath(name);
	}

	public static Icon getFileIcon(File file)
	{
		return getIconForFile(file);
	}

	public static Icon getShellFolderIcon(File file)
	{
		return getIconForFile(file);
	}

	public static Icon getSystemIcon(File file)
	{
		return getIconForFile(file);
	}

	public static Icon getFolderIcon(String path)
	{
		return getDirIconForPath(path);
	}

	public static Icon getDriveIcon(String path)
	{
		return getRootIconForPath(path);
	}

	public static Icon getDriveIcon(File root)
	{
		return getRootIcon(root);
	}

	/** The icon of a top entry of the restore tree, a drive or root. */
	public static Icon getDefaultIcon(String path)
	{
		return getRootIconForPath(path);
	}

	/** The icon of an entry of the restore tree below a top entry. */
	public static Icon getNodeIcon(String path)
	{
		return getIconForPath(path);
	}

	/** The drives worth showing of the roots. */
	public static File[] filterRoots(File[] roots)
	{
		return filterDrives(roots);
	}

	/** The absolute path of the file as it is shown. */
	public static String getDisplayPath(File file)
	{
		return file.getAbsolutePath();
	}

	public static long getLastModified(File file)
	{
		return file.lastModified();
	}

	/** The folder the icons of files are made in. */
	public static File getBaseDir()
	{
		return getCacheDir();
	}
}
