package com.ixdaria.encryptedio;

import com.ixdaria.obc.core.BackupContext;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A backup set found in a local copy, to decrypt: the files chosen from it are the included files
 * of the restore set, the ones left out its excluded files.
 */
public class BackupSet2 extends RestoreFileSet
{
	private final String platform;
	private final String encryptKey;
	private boolean restorePermission;
	private FileSelectionFilter filter = new FileSelectionFilter();

	/**
	 * @param jobInfo	the set, with the folder of the local copy as its path
	 * @param platform	the operating system the files were backed up from
	 * @param encryptKey	the key the copy is encrypted with
	 */
	public BackupSet2(BackupContext context, BackupSetEntry2 jobInfo, String platform, String encryptKey)
	{
		super(context, jobInfo);
		this.platform = platform;
		this.encryptKey = encryptKey;
	}

	public String getId()
	{
		return jobInfo.getId();
	}

	/** The folder of the local copy. */
	public String getSrcPath()
	{
		return jobInfo.getJobPath();
	}

	/** The folder of the local copy: its jobs are in the set's folder there, its index beside it. */
	protected String getKey()
	{
		return getSrcPath();
	}

	public String getPlatform()
	{
		return platform;
	}

	/** The application the set backs up, named by the set's type (e.g. "VMware Virtualization"). */
	public ApplicationInfo getApplicationInfo()
	{
		return new ApplicationInfo(getType());
	}

	public String getEncryptKey()
	{
		return encryptKey;
	}

	public ArrayList getSelectedFiles()
	{
		return getIncludedFiles();
	}

	public void setSelectedFiles(ArrayList files)
	{
		setIncludedFiles(files);
	}

	public void setDeselectedFiles(ArrayList files)
	{
		setExcludedFiles(files);
	}

	/** Whether the decrypted files get their backed-up permissions. */
	public void setRestorePermission(boolean restorePermission)
	{
		this.restorePermission = restorePermission;
	}

	/** The filter the files and folders under a chosen folder pass to be decrypted; null for all. */
	public void setFilter(DecryptOptions options)
	{
		filter = options == null ? new FileSelectionFilter()
			: new FileSelectionFilter(true, options.getMatchPattern(), options.getMatchType(), options.getMatchTarget(), Locale.US, platform);
	}

	public boolean accepts(FileEntry entry)
	{
		return filter.accepts(entry);
	}

	public static class ApplicationInfo
	{
		private final String name;

		public ApplicationInfo(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}
	}
}
