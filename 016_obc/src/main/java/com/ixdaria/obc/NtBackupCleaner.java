package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.SystemStateExpt;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;

/**
 * For ntBackup, clean old ntBackuped files.
 */
public class NtBackupCleaner 
{
	private static final ObcRes res = AppContext.getObcRes();
	
	private SuffixGenerator store = new SuffixGenerator();
	private int counter = 0;
	
	private String path; //-	path holding ntBackuped files.
	/**
	 * Milliseconds; for example, 7 days is 604,800,000.
	 */
	protected long maxAge; //-	maximum ages for keeping files, in mSecond.
	
	/**
	 * Determine whether ntBackup is available or not.
	 */  
	public NtBackupCleaner() throws SystemStateExpt.SystemStateNotAvailable
	{
		// This form leaves path null and maxAge 0.
		if (!this.isNtBackupAvailable())
		{
			throw new SystemStateExpt.SystemStateNotAvailable();
		}
	}
	
	/**
	 *
	 * Determine whether ntBackup is available or not; specify path and max ages for ntBackuped files.
	 */  
	public NtBackupCleaner(String path, long maxAge) throws SystemStateExpt.SystemStateNotAvailable
	{
		// The fields are set before the availability check, but the instance is unusable if the
		// check throws.
		this.path = path;
		this.maxAge = maxAge;
		if (!this.isNtBackupAvailable())
		{
			throw new SystemStateExpt.SystemStateNotAvailable();
		}
	}
	
	/**
	 * Clean old files.  A maxAge of 0 uses the max age of this instance.
	 */  
	public final void cleanOldFiles(long maxAge)
	{
		// Only exactly 0 falls back to the instance age; other values pass through unchanged.
		if (maxAge == 0) maxAge = this.maxAge;
		File f = new File(this.path);
		// Only two levels are walked: path/<folder>/<backup dir>. Plain files at either level are
		// untouched, and a missing or unreadable directory gives a null list and is skipped.
		File[] folder = f.listFiles();
		for (int i = 0; folder != null && i < folder.length; i++)
		{
			File subFolder = folder[i];
			if (subFolder.isDirectory())
			{
				File[] subFolderFiles = subFolder.listFiles();
				for (int j = 0; subFolderFiles != null && j < subFolderFiles.length; j++)
				{
					File backupFile = subFolderFiles[j];
					if (backupFile.isDirectory())
					{	
						FileUtil.deleteOlder(backupFile, maxAge, true);
					}
				}
			}
		}		
	}
	
	/**
	 * Microsoft NT backup is only supported in Windows 2000/XP/2003.
	 * In order to determine whether support Windows Native Backup or not:
	 * 1. check the operation system is Windows 2000/XP/2003 or not.
	 * 2. check ntbackup.exe can be found and exists.
	 * 3. If both of the above conditions match, return true, else false.
	 */
	public final boolean isNtBackupAvailable()
	{
		String ntBackupPath = "";
		// Any other Windows version returns false without searching.
		if ((WindowsVersion.IS_WIN2000) || (WindowsVersion.IS_WINXP) || (WindowsVersion.IS_WIN2003))
		{
			ntBackupPath = new WindowsUtil().searchPathFromLibrary("ntbackup.exe");
			// An empty result means ntbackup.exe was not found.
			if ("".equals(ntBackupPath))
			{
				return false;
			}
			if (new File(ntBackupPath).exists())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}
	/** 
	 * Append a suffix generated from the max age to the backup name.
	 */
	public final String buildNameWithSuffix(String name)
	{
		// The suffix always comes from the instance maxAge, never from the age passed to
		// cleanOldFiles.
		String defaultSuffix = this.store.generate(this.maxAge);
		name = name + defaultSuffix;
		return name;
	}
}
