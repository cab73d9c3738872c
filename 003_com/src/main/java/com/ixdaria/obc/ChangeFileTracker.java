/*
 * Checks backup-file records of a set against the database server's live instances and databases.
 * The constructor keeps the backup type and builds the ProgressTask that runs every server query.
 * isSourceMissing first filters a record through the set configuration and the local copy, then
 * hands the path to containsPath. containsPath lists instances, with the configured default added
 * by ensureDefaultInstance, and for paths below an instance folder compares against that
 * instance's databases from listDatabasePaths.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SQLServerMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ChangeFileTracker extends BackupParams
{
	private String backupType;

	private ProgressTask sqlManager;

	public ChangeFileTracker(BackupSet backupSet, BackupSetEvent event, String type) throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary, BackupException
	{
		super(backupSet, event);
		backupType = type;
		sqlManager = new ProgressTask(event);
	}

	protected final boolean shouldTrackDeletes()
	{
		return "DATABASE".equals(backupType);
	}

	protected final String getParentPath(String path)
	{
		return new File(path).getParent();
	}

	protected final boolean isSourceMissing(BackupFile record)
	{
		String path = record.getPath();
		new File(path);
		// A locked record is checked by its own path and any other record by its parent folder, so
		// a file entry is judged by the database folder that holds it.
		String checkPath = record.isLocked() ? path : getParentPath(path);
		if (!backupSetConfig.isPathExists(checkPath))
		{
			return false;
		}
		// Maps the server path into the set's local copy as root dir, separator, set name, then
		// the part relative to the server folder prefix; with a relative part of /INST1/db1/f the
		// file looked for is <root>/<set>/INST1/db1/DATABASE_db1.bak.
		String localPath = backupSetConfig.getRootDir() + File.separator + backupSetConfig.getName() + StringUtil.getRelativePath(path, "Microsoft SQL Server");
		String parentDir = new File(localPath).getParent();
		String dirName = FileUtil.getFileName(parentDir);
		// A full database backup file already exists in the local copy
		File backupFile = new File(parentDir, "DATABASE" + "_" + dirName + ".bak");
		if (backupFile.exists())
		{
			return false;
		}
		return containsPath(checkPath);
	}

	private final boolean containsPath(String path)
	{
		try
		{
			// For <prefix>/INST1 the loop returns true on an exact instance match. For
			// <prefix>/INST1/db1 it returns whether db1 is among INST1's listed databases. A path
			// under no instance gives false.
			Object items = ensureDefaultInstance(sqlManager.listInstances(backupSetConfig.getServerName(), backupSetConfig.getUserName())).iterator();
			while (((Iterator) items).hasNext())
			{
				SQLServerMgr.SQLInstance instance = (SQLServerMgr.SQLInstance) ((Iterator) items).next();
				String instanceName = instance.getInstanceName();
				String instancePath = "Microsoft SQL Server" + File.separator + instanceName;
				if (path.equals(instancePath))
				{
					return true;
				}
				// Only the first instance whose folder holds the path decides the result; later
				// instances are not examined.
				if (path.startsWith(instancePath + File.separator))
				{
					items = listDatabasePaths(instanceName);
					return ((ArrayList) items).contains(path);
				}
			}
			return false;
		}
		catch (Exception ex)
		{
		}
		// Any exception during the lookup ends here, so a failed query yields true.
		return true;
	}

	private final ArrayList listDatabasePaths(String instanceName)
	{
		ArrayList paths = new ArrayList();
		Collection databases = sqlManager.listDatabases(backupSetConfig.getServerAddress(), backupSetConfig.getUserName(), instanceName);
		Iterator iterator = databases.iterator();
		while (iterator.hasNext())
		{
			if (cancelled)
			{
				return paths;
			}
			Object item = iterator.next();
			if (item instanceof SQLServerMgr.SQLDataBase)
			{
				SQLServerMgr.SQLDataBase database = (SQLServerMgr.SQLDataBase) item;
				String databaseName = database.getDataBaseName();
				Object databasePath = "Microsoft SQL Server" + File.separator + instanceName + File.separator + databaseName;
				paths.add(databasePath);
			}
		}
		return paths;
	}

	/**
	 * Adds the configured default instance, flagged true, unless some listed name contains it as a
	 * substring. The passed collection itself is changed and returned, so it must accept add.
	 */
	public final Collection ensureDefaultInstance(Collection instances)
	{
		String defaultName = backupSetConfig.getDefaultInstanceName();
		Iterator iterator = instances.iterator();
		while (iterator.hasNext())
		{
			SQLServerMgr.SQLInstance instance = (SQLServerMgr.SQLInstance) iterator.next();
			if (instance.getInstanceName().indexOf(defaultName) != -1)
			{
				return instances;
			}
		}
		instances.add(new SQLServerMgr.SQLInstance(defaultName, true));
		return instances;
	}
}
