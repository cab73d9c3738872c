/*
 * Resolves Swing icons, display names and a few file checks for paths and File objects. It asks
 * the platform through a shared JFileChooser first and falls back to icons bundled under /images.
 * When AppBranding supplies a NativeSystem, it provides icons for library paths, names for paths
 * starting with \\?\ and drive types. Generic file and folder icons, and icons per extension, come
 * from empty placeholder files created in a cache directory and deleted at JVM exit. The chooser,
 * view, cache directory and generic icons are static and created lazily on first use.
 */
package com.ixdaria.afc.ui;

import com.ixdaria.afc.util.FileHelper;
import com.ixdaria.afc.util.NativeSystem;
import com.ixdaria.backup.SystemFlags;
import com.ixdaria.obc.ui.AppBranding;
import com.ixdaria.ani.util.FileEntryBase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

public class FileSystemIcons
{
	public static final Icon COMPUTER_ICON = new ImageIcon(FileSystemIcons.class.getResource("/images/fs16_computer.png"));

	public static final Icon FILE_ICON = new ImageIcon(FileSystemIcons.class.getResource("/images/fs16_file.png"));

	public static final Icon DIR_ICON = new ImageIcon(FileSystemIcons.class.getResource("/images/fs16_dir.gif"));

	public static final Icon OPEN_DIR_ICON = new ImageIcon(FileSystemIcons.class.getResource("/images/fs16_dir-open.png"));

	public static final Icon NET_DIR_ICON = new ImageIcon(FileSystemIcons.class.getResource("/images/fs16_netdir.png"));

	public static final Icon ROOT_ICON = new ImageIcon(FileSystemIcons.class.getResource("/images/fs16_root.png"));

	public static final Icon SERVER_ICON = new ImageIcon(FileSystemIcons.class.getResource("/images/fs16_server.png"));

	private static JFileChooser fileChooser = null;

	private static FileSystemView fileSystemView = null;

	private static Icon dirIcon = null;

	private static Icon fileIcon = null;

	private static boolean cacheDirReady = false;

	private static File cacheDir = null;
	
	/**
	 * Creates the placeholder only when it is missing, so an existing file is never marked for
	 * deletion; failures are ignored and the icon lookup then falls back.
	 */
	private static void touchFile(File file)
	{
		try
		{
			if (file != null && !file.exists())
			{
				file.createNewFile();
				file.deleteOnExit();
			}
		}
		catch (Exception e)
		{
			// do nothing, best effort
		}
	}

	private static JFileChooser getFileChooser()
	{
		if (fileChooser == null)
			fileChooser = new JFileChooser();
		return fileChooser;
	}

	public static FileSystemView getFileSystemView()
	{
		if (fileSystemView == null)
			fileSystemView = FileSystemView.getFileSystemView();
		return fileSystemView;
	}

	/**
	 * Strips the directory part at the last / and then at the last \, then takes what follows the
	 * last dot. "C:\dir/a.txt" becomes "a.txt" and then "txt". For ".bashrc" the remainder
	 * "bashrc" is the whole name minus its dot, so a leading-dot name has no extension.
	 */
	private static String getExtension(String path)
	{
		if (path == null || "".equals(path))
			return "";
		String file = substringAfterLast(path, "/");
		if (!"".equals(file))
			path = file;
		file = substringAfterLast(path, "\\");
		if (!"".equals(file))
			path = file;
		String ext = substringAfterLast(path, ".");
		if ("".equals(ext) || path.length() <= ext.length() + 1)
			return "";
		return ext;
	}

	public static File getCacheDir()
	{
		if (cacheDir != null)
			return cacheDir;
		// The flag makes the default user.home/.temp be tried once; if it cannot be created,
		// cacheDir stays null and later calls return null until setCacheDir succeeds.
		if (!cacheDirReady)
		{
			setCacheDir(new File(System.getProperty("user.home"), ".temp"));
			cacheDirReady = true;
		}
		return cacheDir;
	}

	public static void setCacheDir(File cacheDir)
	{
		// When creation fails or throws, including for a null argument, the previous cache
		// directory is kept.
		try
		{
			if (!cacheDir.exists() && !cacheDir.mkdirs())
				return;
		}
		catch (Exception e)
		{
			return;
		}
		FileSystemIcons.cacheDir = cacheDir;
	}

	/**
	 * ("a.b.c", ".") gives "c" and ("abc.", ".") gives "", since the match ends the string; an
	 * absent seek gives "" and an empty seek returns s whole.
	 */
	private static String substringAfterLast(String s, String seek)
	{
		if (s == null || "".equals(s))
			return "";
		if (seek == null || "".equals(seek))
			return s;
		int pos = s.lastIndexOf(seek);
		if (pos == -1)
			return "";
		pos += seek.length();
		if (pos >= s.length())
			return "";
		return s.substring(pos);
	}

	private static Icon getDirIcon()
	{
		if (dirIcon != null)
			return dirIcon;
		// The cache directory itself serves as a sample folder for the platform's folder icon; the
		// result, or DIR_ICON, is kept for all later calls.
		File cacheDir = getCacheDir();
		if (cacheDir != null)
			dirIcon = getSystemIcon(cacheDir);
		if (dirIcon == null)
			dirIcon = DIR_ICON;
		return dirIcon;
	}

	private static Icon loadLibraryIcon(File file)
	{
		NativeSystem system = AppBranding.getNativeSystem();
		if (system != null)
		{
			byte[] data = system.getLibraryIcon(file.getPath());
			// Any failure decoding the native image bytes yields null, so getSystemIcon goes on to
			// the chooser icon.
			try
			{
				ByteArrayInputStream in = new ByteArrayInputStream(data);
				BufferedImage image = ImageIO.read(in);
				return new ImageIcon(image);
			}
			catch (Exception e)
			{
				return null;
			}
		}
		return null;
	}

	private static Icon getSystemIcon(File file)
	{
		try
		{
			// Missing files get no icon here, so callers fall back to bundled or extension-based
			// icons.
			if (file == null || !file.exists())
				return null;
			NativeSystem system = AppBranding.getNativeSystem();
			if (system != null && system.isLibrary(file.getPath()))
			{
				Icon icon = loadLibraryIcon(file);
				if (icon != null)
					return icon;
			}
			return getFileChooser().getIcon(file);
		}
		catch (Throwable e)
		{
			// do nothing, best effort
		}
		return null;
	}

	private static Icon getSystemIconForPath(String path)
	{
		if (path == null || "".equals(path))
			return null;
		return getSystemIcon(new File(path));
	}

	private static Icon getDefaultFileIcon()
	{
		if (fileIcon != null)
			return fileIcon;
		File cacheDir = getCacheDir();
		if (cacheDir != null)
		{
			// A name with no extension stands for a generic file, so its icon becomes the cached
			// default file icon.
			File cacheFile = new File(cacheDir, "a");
			touchFile(cacheFile);
			fileIcon = getSystemIcon(cacheFile);
		}
		if (fileIcon == null)
			fileIcon = FILE_ICON;
		return fileIcon;
	}

	private static Icon getIconOrDefault(File file, Icon def)
	{
		Icon icon = getSystemIcon(file);
		if (icon != null)
			return icon;
		return def;
	}

	private static Icon getIconOrDefault(String path, Icon def)
	{
		// An empty path returns null rather than def.
		if (path == null || "".equals(path))
			return null;
		return getIconOrDefault(new File(path), def);
	}

	private static Icon getIconForExtension(String path)
	{
		File cacheDir = getCacheDir();
		if (cacheDir == null || path == null || "".equals(path))
			return getDefaultFileIcon();
		String ext = getExtension(path);
		if (ext == null || "".equals(ext))
			return getDefaultFileIcon();
		File cacheFile = null;
		// For "report.pdf" this creates cacheDir/a.pdf so the platform reports its icon for .pdf
		// files; the result is not cached, so each call queries again.
		cacheFile = new File(cacheDir, "a." + ext);
		touchFile(cacheFile);
		Icon icon = getSystemIcon(cacheFile);
		if (icon == null)
			return getDefaultFileIcon();
		return icon;
	}

	public static Icon getDirIconForPath(String path)
	{
		Icon icon = getSystemIconForPath(path);
		if (icon != null)
			return icon;
		return getDirIcon();
	}

	public static Icon getIconForPath(String path)
	{
		Icon icon = getSystemIconForPath(path);
		if (icon != null)
			return icon;
		return getIconForExtension(path);
	}

	public static Icon getIconForFile(File file)
	{
		if (file == null)
			return getDefaultFileIcon();
		// Order is the file's own icon, then the folder icon for directories, then the icon for
		// its extension, which also covers files that do not exist.
		Icon icon = getSystemIcon(file);
		if (icon != null)
			return icon;
		if (file.isDirectory())
			return getDirIcon();
		return getIconForExtension(file.getPath());
	}

	public static long getFileSize(File file)
	{
		if (file == null)
			return (long) 0;
		return FileHelper.getSize(file);
	}

	public static String getDisplayName(File file)
	{
		if (file == null)
			return "";
		String path = file.getPath();
		// The roots \\ and / are returned as written rather than through the chooser.
		if ("\\\\".equals(path) || "/".equals(path))
			return path;
		if (path != null && path.startsWith("\\\\?\\"))
		{
			NativeSystem system = AppBranding.getNativeSystem();
			if (system != null)
				return system.getDisplayName(path);
		}
		try
		{
			return getFileChooser().getName(file);
		}
		catch (Throwable e)
		{
			// do nothing, best effort
		}
		return "";
	}

	public static Icon getNetDirIcon(String path)
	{
		return getIconOrDefault(path, NET_DIR_ICON);
	}

	public static Icon getRootIcon(File file)
	{
		return getIconOrDefault(file, ROOT_ICON);
	}

	public static Icon getRootIconForPath(String path)
	{
		return getIconOrDefault(path, ROOT_ICON);
	}
	
	public static File[] filterDrives(File[] roots)
	{
		return filterDrives(roots, false);
	}

	public static File[] filterDrives(File[] roots, boolean avail)
	{
		JFileChooser fileChooser = getFileChooser();
		if (fileChooser == null || roots == null || roots.length <= 0) return null;
		NativeSystem system = AppBranding.getNativeSystem();
		String driveDesc = "";
		File cDrive = new File("C:\\");
		// Without a native system, C:\ is the reference: if it is missing or has no type
		// description every root is returned unfiltered. Otherwise only roots with the same
		// description are kept.
		if (system == null)
		{
			try
			{
				if (!cDrive.exists()) return roots;
			}
			catch (Throwable e)
			{
				return roots;
			}
			driveDesc = fileChooser.getTypeDescription(cDrive);
			if (driveDesc == null || "".equals(driveDesc)) return roots;
		}
		ArrayList available = new ArrayList();
		for (int i = 0; i < roots.length; ++i)
		{
			if (system == null)
			{
				if (!driveDesc.equals(fileChooser.getTypeDescription(roots[i]))) continue;
				available.add(roots[i]);
				continue;
			}
			// A root is kept when its drive type is 3, or 1 when avail is true; the one-argument
			// overload passes false, so it drops type 1.
			int type = system.getDriveType(roots[i].getPath());
			if (type != 3 && (!avail || type != 1)) continue;
			available.add(roots[i]);
		}
		// No matching root gives null, not an empty array.
		if (available.size() <= 0) return null;
		File[] filteredRoots = new File[available.size()];
		for (int i = 0; i < filteredRoots.length; ++i)
		{
			filteredRoots[i] = (File) available.get(i);
		}
		return filteredRoots;
	}

	public static boolean isAccessible(File file)
	{
		if (file == null) return false;
		return FileHelper.isAccessible(file);
	}

	public static boolean isSupportedLink(File file)
	{
		if (!FileSystemIcons.isAccessible(file)) 
		{
			return false;
		}
		// With the native link check off, every accessible file counts as a supported link.
		if (!SystemFlags.checkNativeLink) 
		{
			return true;
		}
		FileEntryBase fObj = FileHelper.getFileEntry(file.getPath(), false);
		String path = fObj.getPath();
		String canon = fObj.getCanonicalPath();
		if (SystemFlags.debug)
		{
			System.out.println("[SystemFile.isSupportedLink(File)] Path: " + path + "; Canonical Path (Native): " + canon);
		}
		// Otherwise a file counts only when its native canonical path is non-null and differs from
		// its path.
		if (canon != null && !canon.equals(path)) 
		{
			return true;
		}
		return false;
	}
}
