package com.ixdaria.backup;

import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.afc.util.nix.NixUtil;

import java.io.File;
import java.io.IOException;

public class FileUtil {

	/**
	 * Diagnostic output from the static initialisers is enabled by setting the system property
	 * com.ixdaria.afc.util.FileUtil.debug to "true", in any case.
	 */
	private static final boolean DEBUG = "true".equalsIgnoreCase(
		System.getProperty("com.ixdaria.afc.util.FileUtil.debug"));

    protected static boolean macOs10_2OrLater = false; 

	static {
		macOs10_2OrLater = SystemInfo.IS_MAC_OS_X &&
			(System.getProperty("os.version").compareTo("10.2") >= 0 || System.getProperty("os.version").matches("10\\.1\\d.*"));
	}	

	private static NixUtil nixUtil = null;
	private static WindowsUtil windowsUtil = null;
	private static MacUtil macUtil = null;

	static {
		// At most one native helper is loaded, chosen by platform. A load failure leaves it null,
		// and every method then falls back to java.io.File.
		if (SystemInfo.IS_WINDOWS_NATIVE) {
			try {
				windowsUtil = new WindowsUtil();
			} catch (Throwable t) {
				if (DEBUG) {
					System.out.println(
						"[info][FileUtil.init] Unable to load WindowsUtil.dll");
					t.printStackTrace();
				}
			}
		} else if (SystemInfo.IS_NIX) {
			try {
				nixUtil = NixUtil.getInstance();
			} catch (Throwable t) {
				if (DEBUG) {
					System.out.println(
						"[info][FileUtil.init] NixUtil.getInstance() failed");
					t.printStackTrace();
				}
			}
		} else if (macOs10_2OrLater) {
			try {
				macUtil = new MacUtil();
			} catch (Throwable t) {
				if (DEBUG) {
					System.out.println(
						"[info][FileUtil.init] Unable to load MacUtil");
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Gets the total size of a file and its descendents (if it is a
	 * directory) and then deletes it.
	 *
	 * @param file
	 *          file object to get the size and delete
	 *
	 * @return the total size of this file object
	 */
	public static final long sizeAndDelete(File file) {
  	// Returns the bytes of files actually deleted. A failed file delete counts 0, and directories
  	// add nothing themselves. For example, a directory holding 100- and 200-byte files where the
  	// second delete fails returns 100. A null or missing file returns 0.
  	long size = 0L;

	  if ((file != null) && file.exists()) {
  		if(file.isFile()) {
	  		// this is a file, just delete it directly
	      long fileSize = file.length();
  	    boolean deleteSuccess = FileUtil.deleteFile(file);
    	  return deleteSuccess ? fileSize : 0L;
	  	}

	    // this is a directory, check its descendents first
		  String [] fileList = file.list();
	  	int i = 0;
	  	while ((fileList != null) && (i < fileList.length)) {
  			size += sizeAndDelete(new File(file, fileList[i]));
  			i++;
  		}
	  	// all the files have been deleted, delete this [empty] directory
      // finally
  		FileUtil.deleteFile(file);
  	}
    return size;
  }

	public static final boolean isSymbolicLink(File file) {
		try {
			if (windowsUtil != null) {
				return windowsUtil.isLink(file.getAbsolutePath());
			} else if (nixUtil != null) {
				try {
					// if native calls configured ok, use it
					return nixUtil.isLink(file.getAbsolutePath());
				} catch (UnsatisfiedLinkError e) {
					// fall back to comparing the paths
				}
			}
			// Without a native helper, a path counts as a link when its absolute and canonical
			// forms differ. An IOException yields false.
			String path = file.getAbsolutePath();
			String canonPath = file.getCanonicalPath();
			// on Windows, paths that differ only by a trailing "\" are not
			// treated as a link
			if (SystemInfo.IS_WINDOWS) {
				// Windows paths compare case-insensitively and ignore one trailing "\", so
				// "C:\data" against "C:\data\" is not a link.
				boolean isPathsNeedCheck = !path.equalsIgnoreCase(canonPath);
				if (isPathsNeedCheck 
					&& !canonPath.equalsIgnoreCase(path + "\\") 
					&& !path.equalsIgnoreCase(canonPath + "\\")) {
					return true;
				} else {
					return false;
				}
			} else {
				return !path.equals(canonPath);
			}
		} catch (IOException ioe) {
			return false;
		}
	}

	public static final boolean fileExists(File file) {

		if (file == null)
			return false;

		boolean result = file.exists();
		// On a Windows file system the native answer replaces File.exists(), except for paths
		// ending in "\".
		if (SystemInfo.IS_WINDOWS_FS
			&& !file.getAbsolutePath().endsWith("\\")
			&& windowsUtil != null) {
			result = windowsUtil.exists(file.getAbsolutePath());
		}
		return result;
	}

	public static final boolean isDirectory(File file) {
		if (!SystemInfo.IS_WINDOWS_FS) {
			return file.isDirectory();
		}
		// Drive roots such as "C:\" go straight to File.isDirectory(). UNC paths that split into
		// at most four parts are taken as server or share names.
		if (!file.getAbsolutePath().endsWith(":\\")) {
			if (file.getAbsolutePath().startsWith("\\\\")
				&& TextUtil.split(file.getAbsolutePath(), File.separator)
					.length <= 4) {
				// this is one of share/server names in UNC path
				return true;
			}
			if (windowsUtil != null) {
				return windowsUtil.isDir(file.getAbsolutePath());
			}
		}
		return file.isDirectory();
	}

	public static final boolean isFile(File file) {
		// Anything that is not a directory counts as a file, including a path that does not exist.
		return !isDirectory(file);
	}

	public static final boolean deleteFile(File file) {
		boolean result = file.delete();
		// Native deletion is tried only after File.delete() fails. On Windows it is used only for
		// existing files, never for directories.
		if (!result) {
			if (SystemInfo.IS_WINDOWS_FS
				&& windowsUtil != null
				&& !file.getAbsolutePath().endsWith("\\")) {
				if (fileExists(file) && isFile(file)) {
					result = windowsUtil.delete(file.getAbsolutePath());
				}
			}
			if ((macOs10_2OrLater) && (macUtil != null)) {
				if (fileExists(file)) {
					result = MacUtil.delete(file.getAbsolutePath());
				}
			}
		}
		return result;
	}

	public static final boolean makeDirectory(File file, boolean ownedByRoot) {

		boolean result = false;
		String pathName = file.getAbsolutePath();
		if (windowsUtil != null) {
			// java.io.File.mkdir() fails if path ends with .
			if(pathName.endsWith(".")) {
				return false;
			}
			if (pathName.endsWith("\\")) {
				pathName = pathName.substring(0, pathName.length() - 1);
			}
			result = windowsUtil.mkdir(pathName);
		} else if (nixUtil != null) {
			result = nixUtil.mkdir(pathName, ownedByRoot);
		} else if (macUtil != null) {
			result = macUtil.mkdir(pathName, ownedByRoot);
		} else {
			// let java.io.File.mkdir() choose only for fallback
			result = file.mkdir();
		}

		return result;
	}

	public static final boolean makeDirectories(
		File file,
		boolean ownedByRoot) {

		// Returns true only when every level up to the root was created by this call. An ancestor
		// that already exists makes the result false, even though the deeper directories are still
		// created.
		if (fileExists(file)) {
			return false;
		}
		if (file == null) {
			return false;
		}

		File parent = file.getParentFile();
		boolean parentCheck = makeDirectories(parent, ownedByRoot);
		boolean makeDirCheck = makeDirectory(file, ownedByRoot);

		return ((parent != null) && parentCheck && makeDirCheck);
	}
}
