package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.ani.fsutil.FileSystemStat;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.swing.JFileChooser;

/**
 * Validates the wbadmin destination on construction and builds drive listings and image-backup
 * paths for "Microsoft Windows System Backup" and "System State" backup sets.
 */
public class SysStateSupport
{
	
	private final static ObcRes res = AppContext.getObcRes();
	private final static ObcRes fallbackRes = AppContext.getObcRes();
	
	private String rootPath;
	private BackupSet backupSet;
	protected long startTime;
	private JFileChooser TheJFileChooser;
	private int retryCount = 0;

	protected WindowsUtil windowsUtil = null;
	protected FileSystemStat fsStat = null;

	/**
	 * Convenient to check is the name of a file is the system state backup path 
	 */
	public static final boolean isSystemBackupFile(String statePath, File stateFile)
	{
		// The display name and the folder-name prefix must both match. A matching name alone
		// returns false.
		if (isSystemBackupName(statePath)) {
			return isBackupFolder(stateFile);
		}
		else 
		{
			return false;
		}
	}
	
	/**
	 * Check a name is a valid system backup name 
	 */
	public static final boolean isSystemBackupName(String statePath) {
		return  (("Microsoft Windows System Backup".equals(statePath)
				|| ("System State".equals(statePath))));
	}
	
	/**
	 * Chek a name is a valid windows backup folder format.
	 */
	public static final boolean isBackupFolderName(String fileName) {
		return isBackupFolder(new File(fileName));
	}
	
	/**
	 * Check the name prefix of the folder.
	 */
	private final static boolean isBackupFolder(File file) 
	{
		String backupFolder = file.getName();
		return (backupFolder.startsWith("Microsoft_Windows_System_Backup")
				|| backupFolder.startsWith("Microsoft_Win2008_Sysstate_Backup"));
	}

	/**
	 * Always returns null.
	 */
	public static final String resolveName(FileSetTreeDownloader downloader, String name) {
		return null;
	}

	/**
	 * Throws WindowsServerBackupException when the OS or wbadmin check fails. validateDestination
	 * can also throw an undeclared Exception through sneakyThrow.
	 */
	public SysStateSupport(AppContext ac, String drivePath, long startTime, BackupSet backupSet)
		throws WindowsServerBackupException
	{
		this.windowsUtil = (ac != null ? ac.getWindowsUtil() : null);
		this.fsStat      = (ac != null ? ac.getFileSystemStat() : null);

		if (!isOsSupported()) {
		    throw new WindowsServerBackupException(res.getMessage("BS_MSWIN_SYSTEM_OS_NOT_SUPPORTED"));
		}
		// A null AppContext leaves windowsUtil null, so this check fails and construction stops
		// here.
		if (!isBackupModuleAvailable()) {
		    throw new WindowsServerBackupException(res.getMessage("BS_MSWIN_SYSTEM_BACKUP_MODULE_NOT_FOUND"));
		}
		rootPath = drivePath;
		this.startTime = startTime;
		this.backupSet = backupSet;
		// This must come after backupSet is assigned, because validation reads its backup type.
		// rootPath keeps the caller's form, e.g. "E:" stays "E:".
		validateDestination(drivePath);
		TheJFileChooser = null;
		// If the chooser cannot be created, it stays null and buildDriveEntry uses the raw "X:\"
		// path as the drive name.
		try {
			TheJFileChooser = new JFileChooser();
		} catch (Throwable t) {
			// do nothing
		}
	}

	/**
	 * The destination path.
	 */
	public String getPath() {
		return rootPath;
	}	
	
	/**
	 * the path with the last file.separator chopped off.
	 */
	public String getTrimmedPath() {
		if (rootPath.endsWith(File.separator))
			return rootPath.substring(0, rootPath.length() - 1);
		return rootPath;
	}	

	/**
	 * Name of the archive folder we expect the backup software to use.
	 */
	public String getVolumeFolderName()
	{
		String name = null;
		if ("Microsoft Windows System Backup".equals(backupSet.getBackupType()))
		{
			name = "Microsoft_Windows_System_Backup";
		}
		else if ("System State".equals(backupSet.getBackupType()))
		{
			name = "Microsoft_Win2008_Sysstate_Backup";  // sysstate
		}
		return name + "";
	}
	
	/** 
	 * Builds the drive list from the included paths of the backup set.
	 */
	public String buildDriveList() {
		StringWriter sw = new StringWriter();
		BufferedWriter bw = new BufferedWriter(sw, 8192);
		ReportWriter rw = new ReportWriter(bw);
		ArrayList pathList = backupSet.getIncludedPaths();
		for (int i = 0; i < pathList.size(); i++) {
			String p = (String) pathList.get(i);
			// The "[-allCritical]" entry is a wbadmin flag rather than a drive, so it gets no
			// entry.
			if ("[-allCritical]".equals(p))
				continue;
			// For example, "D:\" becomes "D".
			p = stripDriveSuffix(p);
			rw.write(buildDriveEntry(p));
		}
		try {
			rw.flush();
		}
		catch (IOException ex) {
		}
		return sw.getBuffer().toString();
	}
	
	/**
	 * Builds the entry of a single drive letter.
	 */
	private String buildDriveEntry(String p) { 
		StringWriter sw = new StringWriter();
		BufferedWriter bw = new BufferedWriter(sw, 8192);
		ReportWriter rw = new ReportWriter(bw);
		String letter = p;
		
		rw.write(letter);
		
		String fullPath = letter + ":\\";
		String driveName = "";
		if (TheJFileChooser != null)
		{
			File file = new File(fullPath);
			driveName = TheJFileChooser.getName(file);
			// For example, "Local Disk (C:)" has "(" at 11 and ")" at 14, a difference of 3, so
			// the result is "Local Disk". Any other shape gives an empty name.
			int openBracketIndex = driveName.lastIndexOf("(");
			int closeBracketIndex = driveName.lastIndexOf(")");
			
			if (((closeBracketIndex - openBracketIndex) == 3) && openBracketIndex > -1)
			{
				try {
					driveName = driveName.substring(0, openBracketIndex).trim();
				} catch (Exception e)
				{
					driveName = "";
				}
			}
			else
			{
				driveName = "";
			}
		}
		else
		{
			driveName = fullPath;
		}
		
		long free = 0L;
		long quota = 0L;
					
		// Without fsStat, or if either call throws, free and quota both stay 0.
		if (fsStat != null)
		{
		    try {
		        free = fsStat.getFreeSpace(fullPath);
		        quota = fsStat.getTotalSpace(fullPath);
		    }
		    catch (IOException ex) {
		    }
		}
	
		// Order of fields: letter, name, free, quota.
		rw.write(driveName);
		rw.write(Long.toString(free));
		rw.write(Long.toString(quota));
		
		try {
			rw.flush();
		}
		catch (IOException ex) {
		}
		return sw.getBuffer().toString();
	}

	/**
	 * Strips a trailing separator and a trailing colon, so a drive path becomes its drive letter.
	 */
	private String stripDriveSuffix(String drivePath) {
		if (drivePath.endsWith(File.separator))
			drivePath = drivePath.substring(0, drivePath.length() - 1);
		if (drivePath.endsWith(":")) 
			drivePath = drivePath.substring(0, drivePath.length() - 1);
		return drivePath;
	}

	/**
	 * The image backup folder under the destination path.
	 */
	public String getImageBackupPath() {
		return buildImageBackupPath(rootPath);
	}
	
	/**
	 * Build the image backup path
	 */
	private static String buildImageBackupPath(String path) {
		String fs = File.separator;
		if (path.endsWith(File.separator))
			fs = "";
		return path + fs + "WindowsImageBackup";
	}
	
	/**
	 * Get root source of the image backup folder.
	 */
	public static File getImageBackupRoot(File file) {
		// Keeps everything up to and including the first separator, e.g. "D:\a\b" gives
		// "D:\WindowsImageBackup". Returns null if the path has no separator.
		String path = file.getAbsolutePath();
		int index = path.indexOf(File.separator);
		if (index > -1) 
			return new File(path.substring(0, index + 1) + "WindowsImageBackup");
		else
			return null;
	}
	
	/* True if the size of the image backup folder under the output directory is 0. */
	public static boolean isImageFolderEmpty(BackupSet backupSet, BackupSetEvent event)
	{
	    File f = new File(buildImageBackupPath(backupSet.getOutputDir()));
	    return (FileOps.getSize(f) == 0L);
	}

	public boolean isOsSupported()
	{
		if (Platform.IS_WIN2008 || Platform.IS_VISTA || Platform.IS_WIN7)
		{
			return true;
		}
		return false;
	}

	public boolean isBackupModuleAvailable()
    {
        if (windowsUtil != null)
        {
            boolean is64bitWindows = windowsUtil.is64bitWindows();
            boolean isOff = false;
            // Redirection is turned off so the search looks at the native 64-bit system folder. It
            // is turned back on only if the disable call returned true.
            if (is64bitWindows)
                isOff = windowsUtil.win64FsRedirection(false);
            String path = windowsUtil.searchPathFromLibrary("wbadmin.exe");
            if (isOff)
                windowsUtil.win64FsRedirection(true);
            // An empty result means wbadmin.exe was not found.
            if ("".equals(path))
            {
                return false;
            }
            return true; 
        }
        return false;
    }

	/**
	 * Checks that the destination is a valid drive root for the type of the backup set.
	 */
	private void validateDestination(String drivePath)
	{
	    try
	    {
            // Network paths skip every check below, including the drive and source-overlap rules.
            if (com.ixdaria.afc.util.PathUtil.isNetworkPath(drivePath))
            {
                return;
            }
            
            // Accepts "X:", "X:\" and "X:\\", and normalizes each to "X:\" before the later
            // comparisons.
            if (!drivePath.endsWith(":\\") && !drivePath.endsWith(":") && !drivePath.endsWith(":\\\\"))
            {
                throw new Exception(res.getMessage("BS_BSET_DEST_INVALID", drivePath));
            } 
            else if (!drivePath.endsWith(":\\"))
            {
                if (drivePath.endsWith(":\\\\"))
                {
                    drivePath = drivePath.replace(":\\\\", ":\\");
                }
                else if (drivePath.endsWith(":"))
                {
                    drivePath = drivePath + "\\";
                }
            }
            
            // System State may not write to C:. Other types may not write to a drive that is
            // itself a selected source.
            if ("System State".equals(backupSet.getBackupType()))
            {
                if (drivePath.equalsIgnoreCase("C:\\"))
                {
                    throw new Exception(res.getMessage("BS_MSWIN_SYSTEM_STATE_OS_DRIVE", drivePath));
                }
            }
            else
            {
                if (backupSet.isSelectedPath(drivePath))
                {
                    throw new Exception(res.getMessage("BS_MSWIN_SYSTEM_SRC_TMP_SAME_DRIVE", drivePath));
                }
            }
            
            // The destination must equal an existing root after case normalization, so "e:\"
            // matches "E:\".
            String[] rootPaths = com.ixdaria.afc.util.PathUtil.listRootPaths();
            for (int i = 0; i < rootPaths.length; i++)
            {
                String compareStr = com.ixdaria.afc.util.PathUtil.normalizeCase(rootPaths[i]);
                drivePath = com.ixdaria.afc.util.PathUtil.normalizeCase(drivePath);
                
                if (compareStr.equals(drivePath))
                {
                    // This is to solve the mismatch between usage of lower case drive letter and upper case drive letter
                    return;
                }
            }
            throw new Exception(res.getMessage("BS_BSET_DEST_INVALID", drivePath));
	    }
	    catch (Throwable t)
        {
            // Rethrows unchanged, so callers receive the checked Exception created above even
            // though it is not declared.
            throw sneakyThrow(t);
        }
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		throw (T) t;
	}
}
