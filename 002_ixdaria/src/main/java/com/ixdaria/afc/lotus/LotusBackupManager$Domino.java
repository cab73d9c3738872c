/*
 * Adapts the abstract backup manager to a Domino installation, forwarding each operation to the
 * Domino variant of the inherited native methods. The base constructor loads the native library
 * once per JVM. The listing methods turn flat native string arrays, six strings per entry, into
 * LotusFile objects. The application and data directories are fetched natively once and then
 * cached.
 */
package com.ixdaria.afc.lotus;

import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;

import java.io.File;
import java.util.Calendar;

/**
 *@see com.ixdaria.afc.lotus.LotusBackupManager
 */

public class LotusBackupManager$Domino extends LotusBackupManager
{
	/**
	 * Read once at construction, in milliseconds; their sum is added to each native timestamp, so
	 * a zone offset of 3600000 with no daylight saving shifts every time forward by one hour.
	 */
	private final int zoneOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
	private final int dstOffset = Calendar.getInstance().get(Calendar.DST_OFFSET);

	private String notesIniPath = null;

	private String appDir = null;

	private String dataDir = null;

	public LotusBackupManager$Domino(String notesIniPath) throws LotusExpt
	{
		super("Domino");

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
		if(appDir != null)
		{
			return appDir;
		}

		// Only a non-null result is cached; once it is set, later calls return it and ignore
		// notePathStr.
		appDir = getDominoAppDir(notePathStr);
		return appDir;
	}
	
	@Override
	public String getDataDir()
	{
		if(dataDir != null)
		{
			return dataDir;
		}

		dataDir = getDominoDataDir();
		return dataDir;
	}

	@Override
	public String getVersion()
	{
		return getDominoVersion();
	}

	@Override
	public LotusFile[] listFiles(String encryptions, String path)
	{
		// String literals are interned, so this lock is shared with every other block that locks
		// the same literal, including the listings in the Notes class.
		synchronized("\"\"")
		{
			String[] arr = listDominoFiles(encryptions, path);

			if(arr == null)
			{
				return new LotusFile[0];
			}

			int size = 6;
			// Integer division drops a trailing partial record: 13 strings give two entries.
			LotusFile[] larr = new LotusFile[arr.length / size];

			for(int i = 0;i < larr.length;i++)
			{
				int idx = size * i;
				String fileName = arr[idx];
				// Path "mail" and name "a.nsf" give "mail" + separator + "a.nsf"; an empty path
				// yields the name alone.
				fileName = path + (path.equals("") || path.endsWith(File.separator) ? "" : File.separator) + FileOps.toSystemPath(fileName);

				String type = arr[idx + 1];
				String species = arr[idx + 2];

				// The absolute path is rebuilt under the data directory instead of being taken
				// from the fourth field, e.g. "/data/mail/a.nsf", and any trailing separator is
				// removed.
				String sFile = getDataDir();

				if(!sFile.endsWith(File.separator))
				{
					sFile += File.separator;
				}

				sFile += fileName;

				if(sFile.endsWith(File.separator))
				{
					sFile = StringUtil.trimTrailing(sFile, File.separator);
				}

				// Note files take their time from the fifth field via DateFormatter.toDate, plus
				// the sixth field as milliseconds, plus the local offsets. Other entries use
				// File.lastModified, which gives 0 for a missing file.
				if("$NOTEFILE".equals(type))
				{
					long lastMod = DateFormatter.toDate(Long.parseLong(arr[idx + 4])).getTime();
					lastMod += Long.parseLong(arr[idx + 5]);
					lastMod += (zoneOffset + dstOffset);
					larr[i] = new LotusFile(fileName, type, species, lastMod, sFile);
				}
				else
				{
					long lastMod = new File(sFile).lastModified();
					larr[i] = new LotusFile(fileName, type, species, lastMod, sFile);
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
			String[] arr = listDominoDBFiles(encryptions, path);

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
		String errMsg = backupDominoDB(dbFile, destName);

		// The timestamp is set after the native backup, and only for the default encryptions
		// literal that the base overloads pass. It is set whether or not an error message was
		// returned.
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
		return spoolDominoArchiveLogs(snapshotDir, filterText);
	}

	@Override
	public String copyFile(String encryptions, String srcFile, String destFile, long lastModTime)
	{
		String errMsg = copyDominoFile(encryptions, srcFile, destFile);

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
		return getDominoEnvironmentString(envVar);
	}

	@Override
	public String checkBackupFile(String nabFile)
	{
		return checkDominoBackupFile(nabFile);
	}	
	
	@Override
	public String recoverBackupFile(String nabFile, String destDir, boolean replBackupName)
	{
		return recoverDominoBackupFile(nabFile, destDir, replBackupName);
	}
	
	@Override
	public String restoreDB(String restoreFile, String password, String destDir)
	{
		return restoreDominoDB(restoreFile, password, destDir);
	}
	
	@Override
	public String getTransLogStyle()
	{
		return getNotesTransLogStyle();
	}
}
