/*
 * Leaf node for a SQL Server database in the SQL Server tree. It holds an instance name and a
 * database object set by callers, which menu actions read when they change the recovery model.
 * Only a node whose user object is a File named tempdb, in any letter case, reports state 0 and
 * reports accessible. The node never populates children of its own, though createChild can still
 * build database nodes of either form.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.SQLServerMgr;
import com.ixdaria.encryptedio.BackupSet;

import java.io.File;

import javax.swing.Icon;

public class SqlDatabaseNode extends ExplorerNode2 {

    /**
     * Null until setInstanceName is called; menu actions pass it on as it is.
     */
    String instanceName = null;
    SQLServerMgr.SQLDataBase database = null;
    private final JMSSQLTreeExplorer explorer;

    public SqlDatabaseNode(JMSSQLTreeExplorer explorer, Object userObject) {
        super(userObject);
        this.explorer = explorer;
    }

    public SqlDatabaseNode(JMSSQLTreeExplorer explorer, File file, BackupSet bs,
            boolean leafNode, boolean visible) {
        super(file, bs, leafNode, visible);
        this.explorer = explorer;
    }

    public SqlDatabaseNode(JMSSQLTreeExplorer explorer, Object userObject, BackupSet bs,
            Icon icon, String nodeName, boolean filesLoaded, boolean first, boolean activatedTheLeafNode) {
        super(userObject, bs, icon, nodeName, filesLoaded, first, activatedTheLeafNode, false);
        this.explorer = explorer;
    }

    public SQLServerMgr.SQLDataBase getDatabase() {
        return database;
    }

    public void setDatabase(SQLServerMgr.SQLDataBase database) {
        this.database = database;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String s) {
        instanceName = s;
    }

    /**
     * Returns the state of the node; the tempdb node always has state 0.
     * 
     * @return State of a node.
     */
    public int getState() {
        // tempdb's state stays fixed at 0 whatever the superclass tracks.
        if (isTempDb()) {
            return 0;
        }
        return super.getState();
    }

    /**
     * @return true only if the database is tempdb.
     */
    public boolean isAccessible() {
        if (isTempDb()) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the node is temporary database or not.
     * 
     * @return true if the database is tempdb.
     */
    public boolean isTempDb() {
        if (userObject == null || !(userObject instanceof File)) {
            return false;
        }

        // Letter case is ignored, so a file named TempDB matches; a user object that is not a File
        // never does.
        if ("tempdb".equals(((File) userObject).getName().toLowerCase())) {
            return true;
        }
        return false;
    }

    public boolean expandChildren() {
        return false; // No Children for DataBase Node
    }

    protected void populate() {
    }

    /**
     * A File yields a node with this node's provider, the parameter as its leaf flag and this
     * node's leaf-enabled setting as its visibility; any other object yields a plain node with no
     * backup set.
     */
    protected ExplorerNode2 createChild(Object userObject, boolean leafEnabled) {
        if (userObject instanceof File) {
            return new SqlDatabaseNode(explorer, (File) userObject, provider, leafEnabled,
                    getLeafEnabled());
        } else {
            return new SqlDatabaseNode(explorer, userObject);
        }
    }

}
