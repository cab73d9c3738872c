/*
 * Lists an Oracle database server directory for backup. The constructor reads a map of data-file
 * path to owner from the DataSession, and loadRoot stores the root directory as one entry flagged
 * "T". getVolumeType rewrites local paths under the "Oracle Database Server" volume. Outside full
 * mode, acceptFile keeps only files whose owner in that map is "SYSTEM".
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OracleFileLister extends DirectoryBackupLister
{
	private Map systemAccounts;

	public OracleFileLister(ObcRes res, BackupSet backupSet, BackupSetEvent event, long volumeSize, boolean force, DataSession ds) throws IOException, SQLException
	{
		super(res, backupSet, event, volumeSize, force);

		if(systemAccounts == null)
		{	
			try
			{
				systemAccounts = ds.getDataFileOwners();
			}
			catch(Exception e)
			{
				// On any lookup failure the map is empty, so isSystemUser is false for every file
				// and, outside full mode, acceptFile rejects them all.
				systemAccounts = new HashMap();
			}
			finally
			{
				// In finally, so the session is closed whether the owner lookup succeeded or
				// threw.
				ds.close();
			}
		}
	}

	protected void loadRoot(SelectionEvaluator se, TempStore store)
	{
		BackupFileLocal bfLocal = convertFileToBackupFile(new File(rootPath), "Oracle Database Server");
		bfLocal.setFlag("T");
		BackupFileKey bfKey = new BackupFileKey("Current", bfLocal);
		store.put(bfKey, bfLocal);
	}

	/**
	 * Prefixes the path relative to the root with the Oracle volume name.
	 */
	protected String getVolumeType(String absolutePath)
	{
		StringBuffer volumeName = new StringBuffer();
		volumeName.append("Oracle Database Server");
		volumeName.append(File.separator);
		// The +1 skips the separator after the root, so absolutePath must lie under rootPath.
		// Example: root "/u01/data" and path "/u01/data/ORCL/sys01.dbf" give "Oracle Database
		// Server/ORCL/sys01.dbf".
		volumeName.append(absolutePath.substring(rootPath.length() + 1));
		return volumeName.toString();
	}
	
	protected boolean acceptFile(File file)
	{
		if(!fullMode && !isSystemUser(backupSet, file.getName()))
		{
			String message = resources.getMessage("BS_ORACLE_NOT_ENABLED", file.getAbsolutePath());
			event.fireLogWarnEvent(message);
			return false;
		}
		return true;
	}
	
	private boolean isSystemUser(BackupSet set, String file)
	{
		boolean success = false;
		String key;
		String value;
		Iterator iterator;
		Map.Entry entry;
		String systemOwner = "SYSTEM";
		
		iterator = systemAccounts.entrySet().iterator();
		while(iterator.hasNext())
		{
			entry = (Map.Entry)iterator.next();
			key = (String)entry.getKey();
			value = (String)entry.getValue();
			// Only the name that FileOps.getFileName takes from the key is compared, so equal
			// names in different directories match; the owner must equal "SYSTEM" exactly.
			if(FileOps.getFileName(key).equals(file) && systemOwner.equals(value))
			{
				success = true;
				break;
			}
		}

		return success;
	}

}
