/*
 * A system-state helper that can only be constructed when the OS is one of the three flagged
 * Windows versions and ntbackup.exe is found; otherwise the constructor throws
 * SystemStateNotAvailable with a localized message. Once built, it purges expired content from
 * directories two levels below its base path. It also appends a suffix, derived from the stored
 * cutoff time, to a given path.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.SystemStateExpt;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;

public class SystemStateBackup
{
	private static final ObcRes messages = BackupContext.getObcRes();
	private DirectoryCleaner helper = new DirectoryCleaner();
	private String path;
	protected long cutoffTime;

	private int retryCount = 0;

	public SystemStateBackup(String  path, long cutoffTime) throws SystemStateExpt.SystemStateNotAvailable
	{
		this.path = path;
		this.cutoffTime = cutoffTime;

		// The OS check runs first, so an unsupported OS reports
		// BS_SYSTEMSTATE_SYSTEM_OS_NOT_SUPPORTED even if the executable is also missing.
		if (!isOsSupported())
		{
			throw new SystemStateExpt.SystemStateNotAvailable(messages.getMessage("BS_SYSTEMSTATE_SYSTEM_OS_NOT_SUPPORTED"));
		}

		if (!isNtBackupAvailable())
		{
			throw new SystemStateExpt.SystemStateNotAvailable(messages.getMessage("BS_SYSTEMSTATE_MODULE_NOT_FOUND"));
		}
	}

	public final void purgeOldFiles(long luCutoffTime)
	{
		// A cutoff of 0 means "use the cutoff given to the constructor".
		if (luCutoffTime == 0)
		{
			luCutoffTime = cutoffTime;
		}

		File lfBase;
		int x;

		lfBase = new File(path);

		File[] lfDir = lfBase.listFiles();

		// listFiles returns null for a path that is not a readable directory, so the null guard
		// leaves the loop without error. Only second-level directories are purged. Example:
		// base/A/B is passed to purgeExpired, while base/x.txt and base/A/y.txt are ignored.
		for (x = 0; lfDir != null && x < lfDir.length; x++)
		{
			File lcFile = lfDir[x] ;

			if (lcFile.isDirectory())
			{
				File[] lfWinDir = lcFile.listFiles();

				for (int y = 0; lfWinDir != null && y < lfWinDir.length; y++)
				{
					File lfFile = lfWinDir[y];

					if (lfFile.isDirectory())
					{
						FileUtil.purgeExpired(lfFile, luCutoffTime, true);
					}
				}
			}
		}
	}

	/**
	 * Checks whether ntbackup.exe can be found on this computer.
	 *
	 * @return true if the the exe file exists; <br>
	 *         false if the exe file does not exists.
	 */
	private final boolean isNtBackupAvailable()
	{
		WindowsUtil lcWinUtil = new WindowsUtil();

		boolean lbRedirect = false;

		// On 64-bit Windows, file system redirection is turned off for the search. It is turned
		// back on only when the disable call returned true.
		if (lcWinUtil.is64bitWindows())
		{
			lbRedirect = lcWinUtil.win64FsRedirection(false);
		}

		String lsExe = lcWinUtil.searchPathFromLibrary("ntbackup.exe");

		if (lbRedirect)
		{
			lcWinUtil.win64FsRedirection(true);
		}

		// An empty result means the library search found nothing; a non-empty path still has to
		// exist on disk.
		if ("".equals(lsExe))
		{
			return false;
		}
		else
		{
			File file = new File(lsExe);

			if (file.exists())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	public final String buildPathWithSuffix(String psBase)
	{
		// The suffix comes from the stored cutoffTime, not from any argument, so every call on the
		// same instance appends the same suffix.
		String lsSuffix = helper.getAddSuffix(cutoffTime);

		StringBuffer lsBuf = new StringBuffer();
		lsBuf.append(psBase);
		lsBuf.append(lsSuffix);

		return lsBuf.toString();
	}

	/**
	 * Checks if the current OS is supported by OBC.
	 *
	 * @return true if the OS is supported<br>
	 *         false otherwise
	 */
	private final boolean isOsSupported()
	{

		if (SystemEnvironment.IS_WINDOWS_2000
		 || SystemEnvironment.IS_WINDOWS_XP
		 || SystemEnvironment.IS_WINDOWS_2003)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
