package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SQLServerMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Filters backup entries under the "Microsoft SQL Server" resource. An entry is kept only if its
 * parent is selected, no DATABASE_<base>.bak exists beside its local backup path, and its parent
 * is an instance or database path.
 */
public class SqlServerDatabaseFilter extends AbstractBackupFilter
{
    private String databaseType = null;
    private SqlServerBackup instanceManager = null;

    public SqlServerDatabaseFilter(BackupSet aBs, BackupSetEvent aEvent, String aDbType, boolean aDontIncDescendants, boolean aIsInexactPurge) throws SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary, ConfigException
    {
        super(aBs, aEvent, aDontIncDescendants, aIsInexactPurge);
        this.databaseType = aDbType;

        this.instanceManager = new SqlServerBackup(aEvent);
    }

    protected final boolean isDatabaseType()
    {
        return "DATABASE".equals(this.databaseType);
    }

    /**
     * Returns the parent path of a path.
     */
    protected final String getParentPath(String aPath)
    {
        File f = new File(aPath);
        return f.getParent();
    }

    protected final boolean isIncludedPath(FileEntry3 aFileEntry)
    {
        // this is the full path
        String path = aFileEntry.getOwner();
        File mirrorFile = new File(path);

        // this is the parent
        String parent = (aFileEntry.isCompressed()) ? path : getParentPath(path);

        // not included
        if (this.backupSet.isSelectedPath(parent) == false) return false;

        // backup destination path + session id + path below the SQL Server resource
        String backupPath = this.backupSet.getBackupDestination() + File.separator + this.backupSet.getSessionId()
                + StringUtil.removePrefix(path, "Microsoft SQL Server");

        // parent of the local backup path
        String parentBackupPath = (new File(backupPath)).getParent();

        // a database type backup file for this folder overrides its other files, so those are ignored
        String basePath = FileUtil.getBaseName(parentBackupPath);
        // The name is "DATABASE_" plus the base name of the local backup folder plus ".bak".
        String dbTypeOverridePath = new StringBuffer().append("DATABASE").append("_").append(basePath).append(".bak").toString();

        // check if there is an override to this database type full path
        File dbTypeOverride = new File(parentBackupPath, dbTypeOverridePath);
        // This checks the local file system under the backup destination and session id, not the
        // server.
        if (dbTypeOverride.exists()) return false;

        // check if the parent path is a valid instance path
        if (!isInstancePath(parent)) return false;

        return true;
    }

    private final boolean isInstancePath(String aPath)
    {
        try
        {
            // the default database instance is always added to the list
            Collection instances = this.instanceManager.listInstances(this.backupSet.getInstanceLoginName(), this.backupSet.getLoginPassword());
            // The collection returned by listInstances is modified in place.
            instances = this.addDefaultInstance(instances);
    
            // iterate the instance names to figure out if the current path is an instance path
            Iterator instanceITR = instances.iterator();
            while (instanceITR.hasNext())
            {
                SQLServerMgr.SQLInstance instance = (SQLServerMgr.SQLInstance) instanceITR.next();
                String instanceName = instance.getInstanceName();
                
                String instancePath = new StringBuffer().append("Microsoft SQL Server").append(File.separator).append(instanceName).toString();
                
                // we found the instance path
                if (aPath.equals(instancePath)) return true;
                
                // the path lies below this instance, so it must be one of its databases
                if (aPath.startsWith(instancePath + File.separator))
                {
                    // list out the databases and verify if the database belongs to the instance
                    ArrayList databasePaths = listDatabasePaths(instanceName);
                    
                    return databasePaths.contains(aPath);
                }
            }

            // could not find the instance path nor the database path
            return false;
        }
        catch (Exception e)
        {
            // on any error with the sql server instance, treat the path as an instance path
            return true;
        }
    }
    
    /**
     * Builds "Microsoft SQL Server<sep><instance><sep><database>" for each listed database, in the
     * same form isInstancePath compares against. Entries that are not SQLServerMgr.SQLDataBase are skipped. If
     * the filter is stopped, the partial list built so far is returned.
     */
    private final ArrayList listDatabasePaths(String aInstanceName)
    {
        ArrayList databasePaths = new ArrayList();

        // get the database resource names
        Collection databaseResources = this.instanceManager.listDatabaseNames(this.backupSet.getDatabaseLoginName(), this.backupSet.getLoginPassword(), aInstanceName);
        Iterator itr = databaseResources.iterator();
        while (itr.hasNext())
        {
            // stop?
            if (this.stopped) break;

            // get the database entry
            Object o = itr.next();

            // this is not a database entry, just move on
            if (!(o instanceof SQLServerMgr.SQLDataBase))
            {
                continue;
            }

            // build the database resource path
            SQLServerMgr.SQLDataBase db = (SQLServerMgr.SQLDataBase) o;
            String databaseName = db.getDataBaseName();

            StringBuffer databasePathBuffer = new StringBuffer();
            databasePathBuffer.append("Microsoft SQL Server").append(File.separator).append(aInstanceName).append(File.separator).append(databaseName);

            databasePaths.add(databasePathBuffer.toString());
        }

        return databasePaths;
    }

    /**
     * The match is a substring test, so any instance name that contains the default name counts as
     * present. Otherwise the default is added with the flag true. The same collection is always
     * returned.
     */
    public final Collection addDefaultInstance(Collection aInstances)
    {
        String defaultPrefix = this.backupSet.getDefaultInstanceName();

        Iterator itr = aInstances.iterator();

        // first check and see if the default instance name is already included
        while (itr.hasNext())
        {
            SQLServerMgr.SQLInstance instance = (SQLServerMgr.SQLInstance) itr.next();
            String instanceName = instance.getInstanceName();
            if (instanceName.indexOf(defaultPrefix) != -1)
            {
                return aInstances;
            }
        }

        // default instance name is not included, add it
        aInstances.add(new SQLServerMgr.SQLInstance(defaultPrefix, true));

        return aInstances;
    }
}
