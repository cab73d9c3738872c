/*
 * Adapts the abstract backup manager to a Notes client installation by forwarding each operation
 * to the Notes variant of the inherited native methods. Listings convert native string arrays of
 * six strings per entry into LotusFile objects. The application and data directories are looked up
 * natively once and then cached per instance.
 */
package com.ixdaria.afc.lotus;

import com.ixdaria.afc.util.DateFormatter;

import java.io.File;
import java.util.Calendar;

public class LotusBackupManager$Notes extends LotusBackupManager
{
	/**
	 * Both offsets are fixed at construction, so every timestamp this instance converts gets the
	 * same shift.
	 */
	private final int zoneOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
	private final int dstOffset = Calendar.getInstance().get(Calendar.DST_OFFSET);

	private String notesIniPath = null;

	private String appDir = null;
	
	private String dataDir = null;

	public LotusBackupManager$Notes(String notesIniPath) throws LotusExpt
	{
		super("Notes");

		this.notesIniPath = notesIniPath;
	}

	@Override
	public String getNotesIniPath()
	{
		return notesIniPath;
	}
	
	@Override
	public String getAppDir(String notePathStr)
	{	
		// Returns the cached directory when it is set; a null native result is not kept, so the
		// next call queries again.
		if(appDir != null)
		{
			return appDir;
		}

		appDir = getNotesAppDir(notePathStr);
		return appDir;
	}

	@Override
	public String getDataDir()
	{
		if(dataDir != null)
		{
			return dataDir;
		}

		dataDir = getNotesDataDir();
		return dataDir;
	}

	@Override
	public String getVersion()
	{
		return getNotesVersion();
	}

	@Override
	public LotusFile[] listFiles(String encryptions, String path)
	{
		// The lock is an interned string literal shared by both listing methods here and in the
		// Domino class, so native listings run one at a time.
		synchronized("\"\"")
		{
			String[] arr = listNotesFiles(encryptions, path);

			if(arr == null)
			{
				return new LotusFile[0];
			}

			int size = 6;
			// Each entry spans six strings: name, type, species, absolute path and two time
			// fields. Strings beyond a multiple of six are ignored.
			LotusFile[] larr = new LotusFile[arr.length / size];

			for(int i = 0;i < larr.length;i++)
			{
				int idx = size * i;
				String name = arr[idx];
				String type = arr[idx + 1];
				String species = arr[idx + 2];
				String fullName = arr[idx + 3];

				// For note files, a sixth field of 500 and a local offset of 3600000 add 3600500
				// ms to the DateFormatter result. Other types read the file system time, which is
				// 0 if the file is missing.
				if("$NOTEFILE".equals(type))
				{
					long lastMod = DateFormatter.toDate(Long.parseLong(arr[idx + 4])).getTime();
					lastMod += Long.parseLong(arr[idx + 5]);
					lastMod += (zoneOffset + dstOffset);

					larr[i] = new LotusFile(name, type, species, lastMod, fullName);
				}
				else
				{
					long lastMod = new File(fullName).lastModified();
					larr[i] = new LotusFile(name, type, species, lastMod, fullName);
				}
			}

			return larr;
		}
	}
	
	@Override
	public LotusFile[] listDBFiles(String encryptions, String path)
	{
		synchronized("\"\"")
		{
			String[] arr = listNotesDBFiles(encryptions, path);

			if(arr == null)
			{
				return new LotusFile[0];
			}

			int size = 6;
			LotusFile[] larr = new LotusFile[arr.length / size];

			for(int i = 0;i < larr.length;i++)
			{
				int idx = size * i;
				String name = arr[idx];
				String type = arr[idx + 1];
				String species = arr[idx + 2];
				String fullName = arr[idx + 3];

				if("$NOTEFILE".equals(type))
				{
					long lastMod = DateFormatter.toDate(Long.parseLong(arr[idx + 4])).getTime();
					lastMod += Long.parseLong(arr[idx + 5]);
					lastMod += (zoneOffset + dstOffset);

					larr[i] = new LotusFile(name, type, species, lastMod, fullName);
				}
				else
				{
					long lastMod = new File(fullName).lastModified();
					larr[i] = new LotusFile(name, type, species, lastMod, fullName);
				}
			}

			return larr;
		}
	}

	@Override
	public String backupDB(String encryptions, String dbFile, String destName, long lastModTime)
	{
		// The timestamp has to follow the native backup, which writes the destination file. It is
		// applied only when encryptions equals the default literal.
		String errMsg = backupNotesDB(dbFile, destName);

		if("\"\"".equals(encryptions))
		{
			File destNameHandle = new File(destName);
			destNameHandle.setLastModified(lastModTime);
		}
		
		return errMsg;
	}

	@Override
	public String spoolArchiveLogs(String snapshotDir, String filterText)
	{
		return spoolNotesArchiveLogs(snapshotDir, filterText);
	}

	@Override
	public String copyFile(String encryptions, String srcFile, String destFile, long lastModTime)
	{
		// Same order as backupDB: the file is copied natively first, then given the caller's time
		// for the default encryptions value.
		String errMsg = copyNotesFile(encryptions, srcFile, destFile);

		if("\"\"".equals(encryptions))
		{
			File destFileHandle = new File(destFile);
			destFileHandle.setLastModified(lastModTime);
		}

		return errMsg;
	}

	@Override
	public String getEnvironmentString(String envVar)
	{
		return getNotesEnvironmentString(envVar);
	}

	@Override
	public String checkBackupFile(String nabFile)
	{
		return checkNotesBackupFile(nabFile);
	}

	@Override
	public String recoverBackupFile(String nabFile, String destDir, boolean replBackupName)
	{
		return recoverNotesBackupFile(nabFile, destDir, replBackupName);
	}
	
	@Override
	public String restoreDB(String restoreFile, String password, String destDir)
	{
		return restoreNotesDB(restoreFile, password, destDir);
	}
	
	@Override
	public String getTransLogStyle()
	{
		return getNotesTransLogStyle();
	}
}
