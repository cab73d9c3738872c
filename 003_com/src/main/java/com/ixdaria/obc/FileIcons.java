/*
 * Finds Swing icons and display names for files through a shared JFileChooser, and falls back to
 * bundled image resources when the chooser gives nothing. For names that do not exist on disk, it
 * creates empty files in a temp folder under the user's home with the same extension. These files
 * are marked for deletion on exit, and the chooser is asked for their icon instead. The chooser,
 * the file system view, the temp folder and the fallback directory and file icons are all created
 * on first use and kept in static fields. It also gives file sizes and filters a drive list down
 * to local drives.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.WindowsUtil;

import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

public class FileIcons 
{
	public static final Icon computerIcon = new ImageIcon (FileIcons.class.getResource ("/images/fs16_computer.png"));

	public static final Icon fileIcon = new ImageIcon (FileIcons.class.getResource ("/images/fs16_file.png"));

	public static final Icon dirIcon = new ImageIcon (FileIcons.class.getResource ("/images/fs16_dir.gif"));

	public static final Icon openDirIcon = new ImageIcon (FileIcons.class.getResource ("/images/fs16_dir-open.png"));

	public static final Icon networkDirIcon = new ImageIcon (FileIcons.class.getResource ("/images/fs16_netdir.png"));

	public static final Icon rootIcon = new ImageIcon (FileIcons.class.getResource ("/images/fs16_root.png"));

	public static final Icon serverIcon = new ImageIcon (FileIcons.class.getResource ("/images/fs16_server.png"));

	private static JFileChooser fileChooser;

	private static FileSystemView fileSystemView;

	private static Icon cachedDirIcon = null;

	private static Icon cachedFileIcon = null;

	/**
	 * Set after the first attempt to use the home-folder temp path, even when that attempt fails,
	 * so a failed attempt is not retried; only setTempDir can still supply a folder.
	 */
	private static boolean tempDirChecked = false;

	private static File tempDir = null;

	/**
	 * Creates the file only if it is missing and registers it for deletion when the JVM exits. Any
	 * failure is ignored, and callers then get a null icon because getIconForFile skips missing
	 * files.
	 */
	private static final void touchFile (File file)
	{
		try
		{
			if (file != null && !file.exists ()) 
			{
				file.createNewFile ();
				file.deleteOnExit ();
			}
		}
		catch (Exception ignore) 
		{
		}
	}

	private static final JFileChooser getFileChooser ()
	{
		if (fileChooser == null) 
		{
                fileChooser = new JFileChooser ();
		}

		return fileChooser;
	}

	public static final FileSystemView getFileSystemView ()
	{
		if (fileSystemView == null) 
		{
                fileSystemView = FileSystemView.getFileSystemView ();
		}

		return fileSystemView;
	}

	/**
	 * Worked example: "C:\dir\report.txt" has no "/", so it is kept. After "\" it is "report.txt",
	 * and the result is "txt".
	 */
	private static final String getFileExtension (String fileName)
	{
		if (fileName == null || "".equals (fileName)) return "";

		String sub = substringAfterLast (fileName, "/");
		if (!"".equals (sub)) 
		{
                fileName = sub;
		}

		sub = substringAfterLast (fileName, "\\");
		if (!"".equals (sub)) 
		{
                fileName = sub;
		}

		String ext = substringAfterLast (fileName, ".");

		// The length check rejects names that are only a dot and an extension: ".profile" gives
		// ext "profile", and 8 <= 7 + 1 makes the result "".
		if ("".equals (ext) || fileName.length () <= ext.length () + 1) return "";

		return ext;
	}

	public static final File getTempDir ()
	{
		if (tempDir != null) return tempDir;

		if (tempDirChecked == false) 
		{
                setTempDir (
					new File (
						System.getProperty ("user.home"), 
						".temp")
					);

                tempDirChecked = true;
		}

		return tempDir;
	}

	public static final void setTempDir (File tempPath)
	{
		try
		{
			// tempDir changes only when the path exists or mkdirs succeeds; otherwise the previous
			// value stays.
			if (tempPath.exists () || tempPath.mkdirs ()) 
			{
                tempDir = tempPath;
			}
		}
		catch (Exception ignore) 
		{
		}
	}

	private static final String substringAfterLast (String str, String sep)
	{
		if (str == null || "".equals (str)) 
		{
                return "";
		}

		if (sep == null || "".equals (sep)) 
		{
                return str;
		}

		int idx = str.lastIndexOf (sep);

		// Returns "" both when the separator is absent and when it ends the string, so "a." has no
		// extension.
		if (idx == -1) return "";

		idx = idx + sep.length ();
		if (idx >= str.length ()) return "";

		return str.substring (idx);
	}

	/**
	 * The temp folder itself serves as a sample directory. The first icon found, or dirIcon if
	 * none is found, is kept for all later calls.
	 */
	private static final Icon getCachedDirIcon ()
	{
		if (cachedDirIcon != null) return cachedDirIcon;

		File tempDir = getTempDir ();

		if (tempDir != null) 
		{
                cachedDirIcon = getIconForFile (tempDir);
		}

		if (cachedDirIcon == null) cachedDirIcon = dirIcon;

		return cachedDirIcon;
	}

	/**
	 * Missing files give null without asking the chooser, and any Throwable from the chooser also
	 * gives null.
	 */
	private static final Icon getIconForFile (File file)
	{
		try
		{
			if (file == null || file.exists () == false) 
			{
                return null;
			}

			return getFileChooser ().getIcon (file);
		}
		catch (Throwable t) 
		{
		}

		return null;
	}

	private static final Icon getIconForPath (String pathName)
	{
		if (pathName == null || "".equals (pathName)) return null;

		File file = new File (pathName);

		return getIconForFile (file);
	}

	private static final Icon getCachedFileIcon ()
	{
		if (cachedFileIcon != null) return cachedFileIcon;

		File tempDir = getTempDir ();

		if (tempDir != null) 
		{
			// A placeholder with no extension gives the generic file icon.
			File zombieFile = new File (tempDir, "a");

                touchFile (zombieFile);

                cachedFileIcon = getIconForFile (zombieFile);
		}

		if (cachedFileIcon == null) cachedFileIcon = fileIcon;

		return cachedFileIcon;
	}

	private static final Icon getIconOrDefault (File file, Icon defaultIcon)
	{
		Icon icon = getIconForFile (file);

		if (icon != null) return icon;

		return defaultIcon;
	}

	private static final Icon getIconOrDefaultForPath (
			String pathName, 
			Icon defaultIcon)
	{
		// An empty or null path gives null here, not defaultIcon, unlike getIconOrDefault.
		if (pathName == null || "".equals (pathName)) return null;

		File file = new File (pathName);

		return getIconOrDefault (file, defaultIcon);
	}

	private static final Icon getIconForExtension (String fileName)
	{
		File tempDir = getTempDir ();

		if (tempDir == null || fileName == null || "".equals (fileName)) 
		{
                return getCachedFileIcon ();
		}

		String ext = getFileExtension (fileName);

		if (ext == null || "".equals (ext)) 
		{
                return getCachedFileIcon ();
		}

		File zombieFile = null;

		// an empty temp file with the same extension yields the system icon
		zombieFile = new File (tempDir, "a." + ext);

		touchFile (zombieFile);

		Icon icon = getIconForFile (zombieFile);

		if (icon == null) 
		{
                return getCachedFileIcon ();
		}

		return icon;
	}

	public static final Icon getDirIconForPath (String pathName)
	{
		Icon icon = getIconForPath (pathName);

		if (icon != null) return icon;

		return getCachedDirIcon ();
	}

	public static final Icon getIconForFileName (String fileName)
	{
		// A real path is tried first; only when it gives nothing is an icon chosen by extension.
		Icon icon = getIconForPath (fileName);

		if (icon != null) return icon;

		return getIconForExtension (fileName);
	}

	public static final Icon getFileIcon (File file)
	{
		if (file == null) 
		{
                return getCachedFileIcon ();
		}

		Icon icon = getIconForFile (file);

		if (icon != null) return icon;

		// This branch is reached only for an existing directory whose icon lookup failed, because
		// isDirectory is false for missing paths.
		if (file.isDirectory ()) 
		{
                return getCachedDirIcon ();
		}

		return getIconForExtension (file.getPath ());
	}

	public static final long getFileSize (File file)
	{
		if (file == null) return 0;

		return FileUtil.getSize (file);
	}

	public static final String getDisplayName (File file)
	{
		if (file == null) return "";

		String pathName = file.getPath ();

		// These two root names are returned as they are, without asking the chooser.
		if ("\\\\".equals (pathName) || "/".equals (pathName)) 
		{
                return pathName;
		}

		try
		{
			return getFileChooser ().getName (file);
		}
		catch (Throwable t) 
		{
		}

		return "";
	}

	public static final Icon getNetworkIconForPath (String pathName)
	{
		return getIconOrDefaultForPath (pathName, networkDirIcon);
	}

	public static final Icon getRootIconForFile (File file)
	{
		return getIconOrDefault (file, rootIcon);
	}

	public static final Icon getRootIconForPath (String pathName)
	{
		return getIconOrDefaultForPath (pathName, rootIcon);
	}

	public static final File[] filterLocalDrives (File[] list)
	{
		JFileChooser chooser = getFileChooser ();

		// Null or empty input gives null, not an empty array.
		if (chooser == null || list == null || list.length <= 0) return null;

		WindowsUtil windowsUtil = AppInfo.getWindowsUtil ();

		File sysRoot = new File ("C:\\");

		String sysDesc = "";

		// without native support, drives are compared by the type description of C:\
		if (windowsUtil == null) 
		{
			try
			{
				// If C:\ is missing or cannot be checked, there is nothing to compare against, so
				// the list is returned unfiltered.
				if (!sysRoot.exists ()) return list;
			}
			catch (Throwable t) 
			{
                return list;
			}

			sysDesc = chooser.getTypeDescription (sysRoot);

			if (sysDesc == null || "".equals (sysDesc)) return list;
		}

		ArrayList v = new ArrayList ();

		for (int i = 0; i < list.length; i++) 
		{
			if (windowsUtil == null) 
			{
				if (sysDesc.equals (chooser.getTypeDescription (list[i]))) 
				{
                    v.add (list[i]);
				}
			}
			else
			{
				// With native support, an entry is kept only when getDriveType returns 3 for its
				// path.
				if (3 == windowsUtil.getDriveType (list[i].getPath ())) 
				{
                    v.add (list[i]);
				}
			}
		}

		// No matching drive also gives null rather than an empty array.
		if (v.size () <= 0) return null;

		File[] array = new File[v.size ()];

		for (int i = 0; i < array.length; i++) 
		{
			array[i] = (File) v.get (i);
		}

		return array;
	}
}
