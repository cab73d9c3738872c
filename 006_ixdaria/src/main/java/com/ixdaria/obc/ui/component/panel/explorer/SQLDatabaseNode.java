/*
 * A Microsoft SQL Server database node in the explorer tree. It carries an optional database name
 * and SQLDataBase record, set by callers through its accessors. The node never loads children. A
 * File-backed node named "tempdb", matched without case, is treated specially: its check state
 * reads as 0 and hasFile returns true.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.SQLServerMgr;
import com.ixdaria.backup.BackupSet;

import java.io.File;

import javax.swing.Icon;

public class SQLDatabaseNode extends ExplorerTreeNode
{
    /**
     * Null until setDatabaseName is called.
     */
    String databaseName = null;
    /**
     * Null until setSqlDatabase is called.
     */
    SQLServerMgr.SQLDataBase sqlDatabase = null;
    private final JMSSQLTreeExplorer explorer;

    public SQLDatabaseNode(JMSSQLTreeExplorer explorer, Object object)
    {
        super(object);
        this.explorer = explorer;
    }

    public SQLDatabaseNode(JMSSQLTreeExplorer explorer, File file,
        BackupSet fileOps, boolean isRestoreEnabled, boolean isVisible)
    {
        super(file, fileOps, isRestoreEnabled, isVisible);
        this.explorer = explorer;
    }

    public SQLDatabaseNode(JMSSQLTreeExplorer explorer, Object object,
        BackupSet fileOps, Icon icon, String label, boolean isRestoreEnabled,
        boolean isLeafNode, boolean isVisible)
    {
        super(object, fileOps, icon, label, isRestoreEnabled, isLeafNode, isVisible, false); // not symbolic node for non-virtual node
        this.explorer = explorer;
    }

    public SQLServerMgr.SQLDataBase getSqlDatabase()
    {
        return sqlDatabase;
    }

    public void setSqlDatabase(SQLServerMgr.SQLDataBase sqlDatabase)
    {
        this.sqlDatabase = sqlDatabase;
    }

    public String getDatabaseName()
    {
        return databaseName;
    }

    public void setDatabaseName(String databaseName)
    {
        this.databaseName = databaseName;
    }

    /**
     * Returns the check status of this node.
     *
     * @return The selection status.
     */
    public int getCheckState()
    {
        if (isTempDatabase())
            return 0;
        else
            return super.getCheckState();
    }

    /**
     * Returns true only for the tempdb node and false for every other database.
     */
    public boolean hasFile()
    {
        if (isTempDatabase()) return true;
        return false;
    }

    /**
     * Only a File user object can match. The name is lower-cased, so "TempDB" counts, while a
     * non-File object never does.
     */
    public boolean isTempDatabase()
    {
        if (userObject != null && userObject instanceof File)
        {
            if ("tempdb".equals(((File)userObject).getName().toLowerCase()))
                return true;
            return false;
        }

        return false;
    }

    /**
     * Always returns false without loading, so no children are added on expand.
     */
    public boolean loadChildren()
    {
        return false;
    }

    protected void populateChildren()
    {
    }

    /**
     * A File object is given the File constructor with this node's visibility and the restorable
     * flag passed in; other objects get the plain constructor.
     */
    protected ExplorerTreeNode createChild(Object aUserObject, boolean isRestorable)
    {
        if (aUserObject instanceof File)
            return new SQLDatabaseNode(explorer, (File)aUserObject, fileOps, isRestorable, this.isVisible());
        else
            return new SQLDatabaseNode(explorer, aUserObject);
    }

}
