package com.ixdaria.backup;

import com.ixdaria.afc.util.MacFileList.MacFile;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.WinFileList.WinFile;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.afc.util.nix.NixFileList.NixFile;
import com.ixdaria.afc.util.nix.NixUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Date;

/**
 * FileUtil is a utility class for file operations.  It uses platform specific helpers on Windows, Linux and Mac OS X
 * where they are available and falls back to java.io.File otherwise.
 */
public class FileUtil
{
    /**
     * Read once when the class loads; changing the system property later has no effect.
     */
    private static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.util.FileUtil.debug")); // for debug purposes...

    public static final long deleteTreeByPath(String sPath) { return deleteTree(new File(sPath)); }
    /**
     * Returns the bytes removed, from File.length() taken before each delete; a missing or null
     * path gives 0.
     */
    public static final long deleteTree(File aFile) {
        long lDeletedSize = 0;
        if (aFile == null || !aFile.exists())
            return lDeletedSize;

        if (aFile.isFile()) {
            long lFileSize = aFile.length();
            delete(aFile);
            return lFileSize;
        }
        // Children go before their parent because a directory can only be deleted once empty; an
        // unreadable directory lists as null and only the directory itself is tried.
        String[] files = aFile.list();
        for (int i = 0; files != null && i < files.length; i++) {
            File f = new File(aFile, files[i]);
            if (f.isDirectory() && !isLinkedDirectory(aFile, f))
                lDeletedSize += deleteTree(f);
            // Taken after the recursive call but before the delete, since a deleted entry reports
            // a length of 0.
            lDeletedSize += f.length();
            FileUtil.delete(f);
        }
        FileUtil.delete(aFile);
        return lDeletedSize;
    } // end of deleteTree

    private static boolean isLinkedDirectory(File aParent, File aChild) {
        if (windowsUtil != null)
            return windowsUtil.isLink(aChild.getAbsolutePath());
        try {
            return !aChild.getCanonicalFile().equals(new File(aParent.getCanonicalFile(), aChild.getName()));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Compares the os.version strings lexicographically against "10.2"; a two-digit minor version
     * such as "10.15" also counts as later.
     */
    protected static boolean macOsTenTwoOrLater = PlatformFlags.isMacOsX && (System.getProperty("os.version").compareTo("10.2") >= 0 || System.getProperty("os.version").matches("10\\.1\\d.*"));

    public static final void copyFileByPath(String aSrcFilePath, String aDestFilePath) throws IOException {
        copyTree(new File(aSrcFilePath), new File(aDestFilePath), false);
    }

    public static final void copyFile(File aSrcFile, File aDestFile) throws IOException {
        copyTree(aSrcFile, aDestFile, false);
    }

    /**
     * Copies a file or a whole directory tree, replacing a destination of the other kind. An empty
     * source directory creates nothing at the destination, because only the file branch creates
     * directories.
     */
    public static final void copyTree(File aFrom, File aTo, boolean forceBackupPrivilege) throws IOException {
        boolean bRetried = false;
        if (aFrom == null || aTo == null)
            return;
        // A file at the destination cannot hold children, so it is removed before the tree is
        // copied into that path.
        if (FileUtil.isDirectory3(aFrom)) {
            if (FileUtil.isFile(aTo))
                FileUtil.delete(aTo);
            String[] files = aFrom.list();
            for (int i = 0; files != null && i < files.length; i++)
                copyTree(new File(aFrom, files[i]), new File(aTo, files[i]), forceBackupPrivilege);
        } else {

            if (FileUtil.isDirectory3(aTo))
                FileUtil.deleteTree(aTo);

            File fParentTo = aTo.getParentFile();
            if (fParentTo != null && !FileUtil.exists(fParentTo)) {
                if (!FileUtil.makeDirectories(fParentTo))
                    throw new IOException("Fail to create directory " + fParentTo.getAbsolutePath());
            }

            // The Mac helper performs the whole copy, so no stream copy or timestamp step follows
            // here.
            if (FileUtil.macOsTenTwoOrLater && FileUtil.macUtil != null) {
                FileUtil.macUtil.copy(aFrom.getAbsolutePath(), aTo.getAbsolutePath());
                return;
            }

            // call java.nio.channels for faster copy if Java version is at least 1.4
            // java.nio.channels is not used when backup privilege is requested
            boolean bUseBackup = forceBackupPrivilege && PlatformFlags.isWindowsNt;
            // The channel methods are looked up by reflection so this class still loads on
            // runtimes older than 1.4.
            if (!bUseBackup && PlatformFlags.javaVersion.compareTo("1.4") >= 0) {
                // If the source cannot be opened, the exception leaves the method here, with no
                // stream retry.
                FileInputStream src_ = new FileInputStream(aFrom);
                try {
                    FileOutputStream tgt_ = new FileOutputStream(aTo);
                    try {
                        Method m1 = src_.getClass().getMethod("getChannel", new Class[0]);
                        Method m2 = tgt_.getClass().getMethod("getChannel", new Class[0]);
                        if (m2 != null && m1 != null) {
                            Object src = m1.invoke(src_, new Object[0]);
                            Object tgt = m2.invoke(tgt_, new Object[0]);
                            Long lSourceLength = (Long)src.getClass().getMethod("size", new Class[0]).invoke(src, new Object[0]);
                            Class[] params = new Class[]{Long.TYPE, Long.TYPE, Class.forName("java.nio.channels.WritableByteChannel")};
                            Method mTransfer = src.getClass().getMethod("transferTo", params);
                            long lPosition = 0;
                            while (lPosition < lSourceLength.longValue()) {
                                long lCount = ((Long)mTransfer.invoke(src, new Long(lPosition), new Long(lSourceLength.longValue() - lPosition), tgt)).longValue();
                                if (lCount <= 0)
                                    throw new IOException("Incomplete copy of " + aFrom.getPath());
                                lPosition += lCount;
                            }
                        }
                    } finally {
                        tgt_.close();
                    }
                    // Set only after the target is closed, so that the final writes cannot move
                    // the timestamp again.
                    FileUtil.setLastModified(aTo, aFrom.lastModified());
                } catch (Exception e) {
                    // Any failure in the channel copy, including opening the target, falls through
                    // to the stream copy below, which rewrites the target from the start.
                    bRetried = true;
                    if (DEBUG) {
                        e.printStackTrace(System.err);
                        System.err.println("[FileUtil.copy] Failed copying '" + aFrom.getPath() + "' to '" + aTo.getPath() + "' using java.nio.channels. Will try again using InputStream/OutputStream instead.");
                    }
                    // continue to use conventional InputStream/OutputStream
                } finally {
                    src_.close();
                }
                // bypass InputStream/OutputStream if successful
                if (!bRetried)
                    return;
            }

            InputStream is = null;
            OutputStream os = null;
            try {
                final int BUFFER_SIZE = 32768;
                if (bUseBackup)
                    is = new BackupInputStream(aFrom.getAbsolutePath());
                else
                    is = new FileInputStream(aFrom);
                is = new BufferedInputStream(is, BUFFER_SIZE);
                // Both sides are buffered at 32768 bytes, the same as the copy buffer.
                os = new BufferedOutputStream(new PreallocatedFileOutputStream(aTo.getAbsolutePath()), BUFFER_SIZE);

                byte buffer[] = new byte[BUFFER_SIZE]; // 32K
                int bytesRead = -1;
                while ((bytesRead = is.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
            } finally {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
            }
            // Runs after both streams are closed, for the same reason as the timestamp step in the
            // channel branch.
            FileUtil.setLastModified(aTo, aFrom.lastModified());
            if (DEBUG && bRetried) {
                System.err.println("[FileUtil.copy] Successful copied '" + aFrom.getPath() + "' to '" + aTo.getPath() + "' using InputStream/OutputStream in retry.");
            }
        }
    }

    /**
     * Failures are swallowed, so a copy can succeed while keeping the time it was written.
     */
    public static final void setLastModified(File aFile, long lLastModifed) {
        try {
            if (windowsUtil != null)
                windowsUtil.setLastModified(aFile.getAbsolutePath(), lLastModifed);
            else {
                // invoked through reflection
                Class[] params = new Class[]{Long.TYPE};
                Method m = aFile.getClass().getMethod("setLastModified", params);
                m.invoke(aFile, new Object[]{new Long(lLastModifed)});
            }
        } catch (Exception e) {
        }
    } // end of setLastModified

    // determine if a file object is a symbolic link or not
    public static final boolean isSymbolicLink(final File aFile) {

        try {
            if (windowsUtil != null)
                return windowsUtil.isLink(aFile.getAbsolutePath());

            // A missing native library raises UnsatisfiedLinkError rather than an exception, so it
            // is caught separately and the path comparison is used.
            if (nixUtil != null) {
                try {
                    return nixUtil.isLink(aFile.getAbsolutePath());
                } catch (java.lang.UnsatisfiedLinkError e) {
                    // continue with the path comparison below
                }
            }
            // verification by comparing the absolute and canonical paths
            String aFilename = aFile.getAbsolutePath();
            String aSymName = aFile.getCanonicalPath();
            // Windows paths compare ignoring case. A difference of only one trailing backslash is
            // not a link, for example "C:\dir\" against "C:\dir".
            if (PlatformFlags.isWindows) {
                boolean isLink;
                if (!aFilename.equalsIgnoreCase(aSymName)) {
                    if (!aSymName.equalsIgnoreCase(aFilename + "\\") && !aFilename.equalsIgnoreCase(aSymName + "\\"))
                        isLink = true;
                    else
                        isLink = false;
                } else
                    isLink = false;
                return isLink;
            } else
                return !aFilename.equals(aSymName);
        } catch (IOException e) {
        }
        return false;
    } // end of isSymbolicLink

    /**
     * Helper method used get the fileName from the filePath in a unicode safe manner
     */
    public static final String getFileName(String sFilePath) {
        // The separator is '/' only when the path starts with it, so "/a/b.txt" gives "b.txt" and
        // "C:\a\b.txt" gives "b.txt". A trailing separator gives "".
        if (sFilePath == null || sFilePath.length() == 0)
            return null;
        char cs;
        if (sFilePath.charAt(0) == '/') {
            cs = '/';
            return sFilePath.substring(sFilePath.lastIndexOf(cs) + 1);
        } else {
            cs = '\\';
            return sFilePath.substring(sFilePath.lastIndexOf(cs) + 1);
        }

    } // getFileName


    /**
     * Helper method used to join a parent directory and child file or sub-directory into path for server filesystem
     */
    public final static String joinPath(final String sParentDir, final String sChild) {
        // The separator is chosen from the parent path: ("/a", "b") gives "/a/b", ("C:\", "b")
        // gives "C:\b", and an empty parent gives the child alone.
        final StringBuffer sb = new StringBuffer(sParentDir.length() + 1 + sChild.length());
        sb.append(sParentDir);
        final char cSep = FileUtil.getSeparator(sParentDir);
        if (!"".equals(sParentDir) && sParentDir.charAt(sParentDir.length() - 1) != cSep)
            sb.append(cSep);
        sb.append(sChild);
        return sb.toString();
    } // end of joinPath


    /**
     * Examples: "/" gives null, "/a" gives "/", "\\server" gives "\\", "C:\" and "C:" give null,
     * "C:\a" gives "C:\", and a name with no backslash gives null.
     */
    public static final String getParentDirectory(final String aPath) {
        char sep;
        if (aPath == null || aPath.length() == 0)
            return null;

        if (aPath.charAt(0) == '/') {
            sep = '/'; // java File separator for UNIX
            if (aPath.length() == 1)
                return null;
            int index = aPath.lastIndexOf(sep);
            if (index == 0)
                return "/";
            return aPath.substring(0, index);
        } else if (aPath.startsWith("\\\\")) {
            sep = '\\'; // java File separator for Windows
            if (aPath.equals("\\\\"))
                return null;
            int index = aPath.lastIndexOf(sep);
            if (index == 1)
                return "\\\\"; // To cater for UNC name
            return aPath.substring(0, index);
        } else {
            sep = '\\';
            if (aPath.endsWith(":\\"))
                return null;
            else if (aPath.length() == 2 && aPath.charAt(1) == ':')
                return null;
            int index = aPath.lastIndexOf(sep);
            if (index == -1)
                return null;
            String sParent = aPath.substring(0, index);
            if (sParent.length() == 2)
                return sParent + "\\";
            return sParent;
        }
    }

    /**
     * Deletes files last modified more than 100ms before the given time.
     * Directories are processed and deleted only when recursive is set.
     */
    public static final void removeOlderFiles(File theFile, long aKeepTime, boolean recursive)
    {
        if (DEBUG) System.out.println("[FileUtil.removeOlderFiles] File='" + theFile.getPath() + "' Time=" + DateUtil.format(new Date(aKeepTime)) + "'");
        if (theFile == null)
            return;

        if (theFile.isFile())
        {
            // A file modified within 100 ms before aKeepTime, or any time after it, is kept. With
            // aKeepTime 10000 and lastModified 9950 the difference is 50, so it stays.
            long THRESHOLD = 100; // 100ms tolarence
            if (aKeepTime - theFile.lastModified() > THRESHOLD)
            {
                if (DEBUG) {
                    System.out.println("[FileUtil.removeOlderFiles] Deleting " + theFile.getPath() + "' LastModified='" + DateUtil.format(new Date(aKeepTime)) + "'");
                }
                theFile.delete();
            }
            return;
        }
        if (!recursive)
            return;

        String[] sSubs = theFile.list();

        for (int i = 0; sSubs != null && i < sSubs.length; i++)
        {
            File f = new File(theFile, sSubs[i]);
            FileUtil.removeOlderFiles(f, aKeepTime, recursive);
        }

        if (DEBUG) {
            System.out.println("[FileUtil.removeOlderFiles] Deleting " + theFile.getPath() + "'");
        }
        // File.delete fails on a directory that still holds kept files, so such a directory stays.
        theFile.delete();
    } // end of removeOlderFiles

    /**
     * Helper method used to get the parent directory from the file or directory path in a unicode safe manner
     */
    public static final String getParentPath(String sPath)
    {
        char sep;
        if (sPath == null || sPath.length() == 0)
            return null;
        // The drive branch needs at least "C:\". A bare "C:" falls to the last branch and gives
        // null.
        if (sPath.length() > 2 && sPath.charAt(1) == ':' && sPath.charAt(2) == '\\') // For Windows DRIVE
        {
            sep = '\\';
            if (sPath.endsWith(":\\"))
                return null;
            int index = sPath.lastIndexOf(sep);
            if (index == -1)
                return null;
            String name = sPath.substring(0,index);
            if (name.length() == 2)
                return name + '\\';
            else
                return name;
        } else if (sPath.length() > 1 && sPath.charAt(0) == '\\' && sPath.charAt(1) == '\\') // For Windows UNC
        {
            sep = '\\';

            if (sPath.length() == 2) // for sPath such as "\\"
                return null;

            int index = sPath.lastIndexOf(sep);
            if (index == 1)
                return "\\\\";
            else
                return sPath.substring(0,index);

        } else if (sPath.charAt(0) == '/') // For UNIX path
        {
            sep = '/';
            if (sPath.length() == 1) // for sPath such as "/"
                return null;

            int index = sPath.lastIndexOf(sep);
            if (index == 0)
                return "/";
            else
                return sPath.substring(0,index);
        } else {
            // Relative paths prefer a backslash over a slash: "a\b/c" gives "a" and "a/b" gives
            // "a".
            int index = sPath.lastIndexOf('\\');
            if (index != -1) // For Windows
                return sPath.substring(0, index);
            index = sPath.lastIndexOf('/');
            if (index != -1) // For UNIX
                return sPath.substring(0, index);
            else
                return null;
        }
    } // getParentPath


    /**
     * Helper method used to get the basename from the path in a unicode safe manner
     */
    public static final String getBaseName(final String aPath)
    {
        if (aPath == null || aPath.length() == 0)
            return null;
        // Examples: "C:\a\b" gives "b", "/a/b" gives "b", and a bare "name" comes back unchanged.
        if (aPath.length() > 2 && (aPath.charAt(1) == ':' && aPath.charAt(2) == '\\')
        || aPath.startsWith("\\\\"))
        {
            return aPath.substring(aPath.lastIndexOf('\\') + 1);
        } else if (aPath.charAt(0) == '/') {
            return aPath.substring(aPath.lastIndexOf('/') + 1);
        } else {
            int index = aPath.lastIndexOf('\\');
            if (index != -1) // For Windows
                return aPath.substring(index + 1);
            index = aPath.lastIndexOf('/');
            if (index != -1) // For UNIX
                return aPath.substring(index + 1);
            else
                return aPath;
        }
    } // end of getBaseName

    /**
     * Tests are ordered: drive or UNC prefix, then a leading '/', then ":\" anywhere or a trailing
     * ':', then any backslash, then any slash. The default is '\', so "dir/file" gives '/' and
     * "a\b/c" gives '\'.
     */
    public final static char getSeparator(final String aFilepath)
    {
        if (aFilepath == null || "".equals(aFilepath))
            return '\\';

									{
		if (aFilepath.length() > 2 && aFilepath.charAt(1) == ':' && aFilepath.charAt(2) == '\\')
			return '\\';
		else if (aFilepath.startsWith("\\\\"))
			return '\\';
	}
        if (aFilepath.charAt(0) == '/')
        {
            return '/';
        } else {
            if (aFilepath.indexOf(":\\") != -1 || aFilepath.endsWith(":")) // DOS path
                return '\\';
            else if (aFilepath.indexOf('\\') != -1) // Windows
                return '\\';
            else if (aFilepath.indexOf('/') != -1) // Unix/Linux
                return '/';
            return '\\';
        }
    } // end of getSeparator

    /**
     * Rotates the files' list. A File f is renamed to f.1, existing f.1 is renamed to f.2 and so on w.r.t the passed maximum number of files.
     * @param aFile the File instance to be rotated
     * @param aMaxFiles the maximum number of files to the rotated file with
     */
    public final static void rotateFiles(final File aFile, final int aMaxFiles) {
        final String sFileName = aFile.getPath();
        File fileFrom;
        File fileTo;
        // Walks down from the top so every target is free before it is reused. With aMaxFiles 3:
        // f.2 to f.3, then f.1 to f.2, then f to f.1, and the old f.3 is deleted.
        for (int i = aMaxFiles - 1; i >= 1; i--) {
            fileFrom = new File(sFileName + "." + new Integer(i).toString());
            fileTo = new File(sFileName + "." + new Integer(i + 1).toString());
            if (fileFrom.exists()) {
                if (fileTo.exists())
                    fileTo.delete();
                fileFrom.renameTo(fileTo);
            }
        }
        aFile.renameTo(new File(sFileName + ".1"));
    } // end of rotateFiles

	public static final boolean exists(File aFile)
	{
		if (aFile == null)
			return false;
		boolean bExist = aFile.exists();
		if (PlatformFlags.isWindowsUnicode)
		{
			// Paths ending in a backslash, such as drive roots, are left to File.exists.
			if(!aFile.getAbsolutePath().endsWith("\\"))
				if(windowsUtil != null)
	                bExist = windowsUtil.exists(aFile.getAbsolutePath());
		}
		return bExist;
	}

	public static final boolean rename(File aFrom, File aTo)
	{
		if (PlatformFlags.isWindowsUnicode)
		{
			if(!aFrom.getAbsolutePath().endsWith("\\"))
				if(windowsUtil != null)
			        return windowsUtil.renameTo(aFrom.getAbsolutePath(), aTo.getAbsolutePath());
		}
        return aFrom.renameTo(aTo);
    } // end of rename

	public final static boolean isDirectory3(final File aFile)
	{
		// A drive root such as "C:\" skips the native check and is decided by File.isDirectory.
		if (!PlatformFlags.isWindowsUnicode)
			return aFile.isDirectory();
		else
		{
			if (!aFile.getAbsolutePath().endsWith(":\\")) // a root directory is always a directory, no need check any further
			{
				// UNC paths that split into at most four parts are reported as directories without
				// touching the file system.
				if (aFile.getAbsolutePath().startsWith("\\\\") &&
				(StringUtil.split(aFile.getAbsolutePath(), File.separator).length <= 4)) // if its a UNC
					return true;
				if (windowsUtil != null)
					return windowsUtil.isDir(aFile.getAbsolutePath());
			}
		}
		return aFile.isDirectory();
	} // end of isDirectory3

	public final static boolean isFile(final File aFile)
	{
		// A path that does not exist is not a directory, so it counts as a file here.
		return !isDirectory3(aFile);
	} // end of isFile

	public static final boolean delete(File aFile)
	{
		// The native delete is used only for existing files; directories go to File.delete, which
		// needs them empty.
		if (exists(aFile) && isFile(aFile) && PlatformFlags.isWindowsUnicode)
		{			
			if(!aFile.getAbsolutePath().endsWith("\\"))
				if(windowsUtil != null)
	                return windowsUtil.delete(aFile.getAbsolutePath());
		}
        
        if (exists(aFile) && macOsTenTwoOrLater && FileUtil.macUtil != null)
        {
            return FileUtil.macUtil.delete(aFile.getAbsolutePath());
        }
        
        return aFile.delete();
    } // end of delete

    //returns the last modified time of a java.io.File instance in a unicode safe manner
    public static final long lastModified(File aFile)
    {
    	if(PlatformFlags.isWindowsUnicode)
    	{
			if(!aFile.getAbsolutePath().endsWith("\\"))
				if(windowsUtil != null)
				return windowsUtil.lastModified(aFile.getAbsolutePath());
    	}
        return aFile.lastModified();
    } // end of lastModified

	public static final boolean makeDirectory(File aFile, boolean isVolumeRoot)
	{
		String dirpath = aFile.getAbsolutePath();
        if (FileUtil.windowsUtil != null){
			// On Windows a path ending in '.' is refused, and one trailing backslash is stripped
			// before the native mkdir.
			if (dirpath.endsWith(".")) 
				return false;
			if (dirpath.endsWith("\\")) // strip a trailing '\'
				dirpath = dirpath.substring(0, dirpath.length() - 1);
			return windowsUtil.mkdir(dirpath); 
        }else if (FileUtil.nixUtil != null){
			return nixUtil.mkdir(dirpath, isVolumeRoot);
        }
        else if (FileUtil.macUtil != null) {
    	      return macUtil.mkdir(dirpath, isVolumeRoot);
    	} else
			return aFile.mkdir();
	} // end of makeDirectory

	public final static boolean makeDirectories(File aFile)
	{
		return makeDirectoriesRecursive(aFile, false);
	} // end of makeDirectories

	public final static  boolean makeDirectoriesRecursive(final File aFile, boolean isVolumeRoot)
	{
		// Stays false when the directory already exists, so false does not always mean failure.
		boolean bMakeDirSucess = false;
        if (!FileUtil.exists(aFile) && aFile != null)
        {
        	File parent = aFile.getParentFile();
			boolean bMakeParentDirSucess = FileUtil.exists(parent) || makeDirectoriesRecursive(parent, isVolumeRoot );
        	// Attempted even when a parent failed; the result is then forced to false.
        	bMakeDirSucess = makeDirectory(aFile, isVolumeRoot);
        	if (parent == null) //Trying to make "/" or "\"
        		return false;
        	bMakeDirSucess = bMakeParentDirSucess ? bMakeDirSucess : false;
        }
        return bMakeDirSucess;

	} // end of makeDirectoriesRecursive



	/**
	 * Returns true if the given string represents a root path of a specific file volume
	 * in the file system.  If the this instance is running on Mac OS X, then this method
	 * will return true for paths like <code>/, /Volumes/Macintosh HD</code>, etc.
	 * <code>/Volumes/disk1/folder1</code> will be considered not a volume.
	 * @param aPath the String path to be probed if it has "/Volumes/"
	 * @return true if the given string is the full path of a root of a specific volume
	 */
	public final static boolean isVolumeRoot(final String aPath) {
		if (PlatformFlags.isMacOsX) {
			final String THE_VOLUME2 = "/Volumes/";
			if ("/".equals(aPath) || THE_VOLUME2.equals(aPath))
				return true;
			final String aVolumePath = StringUtil.removeTrailing(aPath, "/");
			// Examples: "/Volumes/Disk" and "/Volumes/Disk/" are roots if they are directories,
			// while "/Volumes/Disk/sub" is not.
			if ( aVolumePath.startsWith(THE_VOLUME2) && aVolumePath.length() > THE_VOLUME2.length() &&
				aVolumePath.indexOf("/", THE_VOLUME2.length() + 1) == -1 && new File(aPath).isDirectory())
				return true;

		}
		if (PlatformFlags.isWindowsNt) {
			final String THE_VOLUME3 = "\\\\";
			final String THE_VOLUME4 = "\\\\?\\";
			// "\\server" and "\\server\share" are roots, "\\server\share\dir" is not, and "\\?\"
			// paths are excluded.
			if (aPath.startsWith(THE_VOLUME3) && !aPath.startsWith(THE_VOLUME4)) {
				final String aBasePath = StringUtil.removeTrailing(StringUtil.removeLeading(aPath, THE_VOLUME3),"\\");
				int pos = aBasePath.indexOf("\\");
				if (pos == -1)
					return true;
				return aBasePath.indexOf("\\", pos+1) == -1;
			}
		} else if (PlatformFlags.isWindows) {
			// UNC roots are handled above
		} else if (PlatformFlags.isLinux) {
			// the root volume is always '/'
		}
		return false;
	} // end of isVolumeRoot

	/**
	 * These declarations sit above the static block so that their null initializers run first and
	 * do not overwrite the helper it loads.
	 */
	private static NixUtil nixUtil = null;
	private static WindowsUtil windowsUtil = null;
    private static MacUtil macUtil = null;

	static {
		// At most one helper is loaded. Any Throwable, such as a missing library, leaves it null,
		// and the methods above fall back to java.io.File.
		if (PlatformFlags.isWindowsFamily) {
			try {
				windowsUtil = new WindowsUtil();
			} catch (java.lang.Throwable e) {
				if(FileUtil.DEBUG) {
					System.out.println("[info][FileUtil.init] Unable to load WindowsUtil.dll");
					e.printStackTrace();
				}
			}
		} else if (PlatformFlags.isLinux) {
			try {
				nixUtil = NixUtil.getInstance();
			} catch (java.lang.Throwable e) {
				if(FileUtil.DEBUG) {
					System.out.println("[info][FileUtil.init] NixUtil.getInstance() failed");
					e.printStackTrace();
				}
			}
        } else if (FileUtil.macOsTenTwoOrLater) {
            try {
                macUtil = new MacUtil();
            } catch (java.lang.Throwable e) {
                if(FileUtil.DEBUG) {
                    System.out.println("[info][FileUtil.init] Unable to load MacUtil");
                    e.printStackTrace();
                }
            }
        }
	}


	public final static String getMacVersion()
	{
		if (PlatformFlags.isMacOsX102)
			return "10.2";
		if (PlatformFlags.isMacOsX103)
			return "10.3";
		if (PlatformFlags.isMacOsX104)
			return "10.4";
		return PlatformFlags.osVersion;
	}

	/**
	 * Accepts a file path of a local volume and returns its metadata.
	 * @param aPath the String path to be probed for metadata
	 * @param forceBackupPrivilege a flag to indicate if this method should attempt to override ACL at some level.
	 * It works only on windows system by acquiring backup privilege.
	 * @return a LocalFile object corresponding to the metadata
	 */
	public final static LocalFile getFileMetadata(String aPath, boolean forceBackupPrivilege) {
		LocalFile aFile = null;
		File aSysFile = new File(aPath);
		// Fields are joined without separators. Windows volume roots keep an empty string, and the
		// Linux SC field is added only when non-empty.
		String metadata = "";
		try {
			if (FileUtil.windowsUtil != null) {
				WinFile aWinFile = windowsUtil.WinFile(aPath, forceBackupPrivilege);
				if (!isVolumeRoot(aPath))
					metadata = "OS=" + "WINATTR=" + aWinFile.getFileAttr() + "SD=" + aWinFile.getSecurityDescriptor();
				aFile = new LocalFile(aWinFile.getPath(), aWinFile.isDir(), !aWinFile.isDir(), aWinFile.getSize(), aWinFile.getLastModified(), metadata, false, aWinFile.getSize());

			} else if (FileUtil.nixUtil != null) {
				NixFile aNixFile = nixUtil.getFileStat(aPath);
				String SCL =  nixUtil.getSecurityContext(aPath);
				metadata = "OS=" + "LINGID=" + aNixFile.getGUID() +
										"UID=" + aNixFile.getUID() +
										"SD=" + aNixFile.getMode() ;
				if(!"".equals(SCL))
					metadata += "SC=" + SCL;
				aFile = new LocalFile(aNixFile.getPath(), aNixFile.isDir(), aNixFile.isFile(), aNixFile.getSize(), aNixFile.getLastModified(), metadata, aNixFile.isLink(), aNixFile.getSize());
			} else if (FileUtil.macUtil != null) {
				MacFile aMacFile = macUtil.getFile(aPath);
				metadata = "OS=" + "MACVERSION=" + getMacVersion() + "INFO=" + aMacFile.getFileInfo() + "FORK=";
				aFile = new LocalFile(aMacFile.getPath(), aMacFile.isDir(), aMacFile.isFile(), aMacFile.getSize(), aMacFile.getLastModified(), metadata, isSymbolicLink(aSysFile), aMacFile.getActualFileSize());
			} else {
				aFile = new LocalFile(aSysFile.getAbsolutePath(), aSysFile.isDirectory(), aSysFile.isFile(), aSysFile.length(), aSysFile.lastModified(), metadata, false, aSysFile.length());
			}
		} catch (Exception e) {
			// Any failure rebuilds the entry from java.io.File, keeping whatever metadata was
			// already assembled.
			aFile = new LocalFile(aSysFile.getAbsolutePath(), aSysFile.isDirectory(), aSysFile.isFile(), aSysFile.length(), aSysFile.lastModified(), metadata, false, aSysFile.length());
		}
		return aFile;
	} // end of getFileMetadata

	/**
	 * Returns the reparse point of the given path, or its canonical path where no Windows helper is loaded.
	 * @param asPath the String path to be probed for its reparse point
	 * @return a reparse point String of the symbolic link
	 */
    public static final String getReparsePoint(String asPath) throws IOException {
        if (FileUtil.windowsUtil != null)
            return windowsUtil.getReparsePoint(asPath);
        else
            return new File(asPath).getCanonicalPath();
    }
} // end of class FileUtil
