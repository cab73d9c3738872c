/*
 * Decides whether a recorded MS SQL Server entry counts as missing. It checks the set's selection,
 * then a local DATABASE dump file, then the instances and databases that SqlServerBackup lists for
 * the set's logins. The default instance is always added to the list before matching. Deletion is
 * enabled only for the DATABASE backup type.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SQLServerMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Checks MS SQL Server file entries against the local database dump
 * and the installed SQL Server instances.
 */
public class SqlServerBackupChecker
	extends BackupSetChangeGenerator
{
    private String backupType;
    private SqlServerBackup instanceLister;
    
	public SqlServerBackupChecker(BackupSet s, BackupSetEvent e, String backupType)
	    throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary, BackupException
	{
		super(s, e);
		this.backupType = backupType;
		instanceLister = new SqlServerBackup(e);
	}

	protected final boolean isDeletionEnabled()
	{
	    return "DATABASE".equals(backupType);
	}
		
	protected final String getParentPath(String restorePath)
    {
        return new File(restorePath).getParent();
    }
	
    /**
     * Compressed entries are matched by their own path, others by their parent folder. An entry
     * counts as missing only if that path is selected, no DATABASE_<instance>.bak exists beside
     * the mapped local file, and the path still lies under a listed instance.
     */
    protected final boolean isBackupFileMissing(BackupFileEntry e)
    {
        String path = e.getOwner();
        File f = new File(path);
        String s = e.isCompressed() ? path : getParentPath(path);
        if (!backupSet.isSelected(s)) // eliminate selection. Here selection is based on raw mssql path
            return false;

        // Maps the entry under the local destination: destination, separator and session id,
        // followed by what StringUtil.getRelativePath returns for the path and the "Microsoft SQL
        // Server" root.
        String tmp = backupSet.getBackupDestination() + File.separator + backupSet.getSessionId() + StringUtil.getRelativePath(path, "Microsoft SQL Server");
        File local = new File(tmp);

        // The instance name is the name of the local file's parent folder, so the dump is looked
        // for as DATABASE_<that name>.bak in that same folder.
        String instanceName = FileUtil.getBaseName(local.getParent());
        File backupFile = new File(local.getParent(),
                "DATABASE" + "_" + instanceName + ".bak");

        if (backupFile.exists()) // backup file exist 
           return false;
        
        return isUnderSqlInstance(s) ? true : false;
    }
    
    /**
     * True for an instance folder itself; a deeper path is true only if it equals one of that
     * instance's database paths. The first instance whose folder prefixes the path decides, and
     * any exception is treated as true.
     */
    private final boolean isUnderSqlInstance(String restorePath)
    {
        try
        {
            Iterator iterator = ensureDefaultInstance(instanceLister.listInstances(backupSet.getInstanceLoginName(), backupSet.getLoginPassword())).iterator();
            while(iterator.hasNext())
            {
                String instanceName = ((SQLServerMgr.SQLInstance)iterator.next()).getInstanceName();
                String instanceDir = "Microsoft SQL Server" + File.separator + instanceName;
                if (restorePath.equals(instanceDir))
                    return true;

                if (restorePath.startsWith(instanceDir + File.separator)) // instance sub-folder should start with instance name
                    return listDatabasePaths(instanceName).contains(restorePath);
            }
            return false;
        }
        catch(Exception ex)
        { 
            return true; 
        }
    }
    /**
     * Builds "Microsoft SQL Server/<instance>/<database>" paths for comparison. Items that are not
     * SQLDataBase objects are skipped, and cancellation stops the loop and returns the paths built
     * so far.
     */
    private final ArrayList listDatabasePaths(String instanceName)
    {
        ArrayList list = new ArrayList();
        Iterator iterator = instanceLister.listDatabaseNames(backupSet.getDatabaseLoginName(), backupSet.getLoginPassword(), instanceName).iterator();
        while(iterator.hasNext())
        {
            if (cancelled)
                break;

            Object obj = iterator.next();
            if (obj instanceof SQLServerMgr.SQLDataBase) {
                SQLServerMgr.SQLDataBase dataBase = (SQLServerMgr.SQLDataBase)obj;
                String dataBaseName = dataBase.getDataBaseName();
                list.add("Microsoft SQL Server" + File.separator + instanceName + File.separator + dataBaseName);
            }
        }
        return list;
    }
	
    /**
     * Adds the default instance as a new SQLInstance when no listed name contains it as a
     * substring, then returns the same, now modified, collection. For example, default name "A" is
     * found in "HOST\A", so nothing is added.
     */
    public final Collection ensureDefaultInstance(Collection instances)
    {
        String name = backupSet.getDefaultInstanceName();
        for (Iterator iterator = instances.iterator(); iterator.hasNext();)
        {
            String instanceName = ((SQLServerMgr.SQLInstance)iterator.next()).getInstanceName();
            if (instanceName.indexOf(name) != -1)
                return instances;
        }

        instances.add(new SQLServerMgr.SQLInstance(name, true));
        return instances;
    }
}
