/*
 * Explorer tree for a MySQL backup set under a fixed root labelled MySQL. Building the root first
 * asks a MySqlDumper for the database names, using the set's login details and the MySQL path
 * under its base directory. Each name becomes a child node. The set's included and excluded items
 * under the root that are not already listed then get their own nodes, so saved selections still
 * appear. A failed listing shows an error and empties the panel.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.backup.MySqlDumper;
import com.ixdaria.obc.ui.Dialogs;

import java.awt.Dialog;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class JMySQLTreeExplorer extends JTreeExplorer
{

    protected final static Icon MySQLIcon = new ImageIcon(com.ixdaria.obc.ui.component.panel.explorer.JMySQLTreeExplorer.class
        .getResource("/images/node_ex_svr.gif"));
    protected final static Icon DatabaseIcon = new ImageIcon(com.ixdaria.obc.ui.component.panel.explorer.JMySQLTreeExplorer.class
        .getResource("/images/node_ex_db.gif"));

    Dialog owner = null;
    Collection databaseNames = null;

    public JMySQLTreeExplorer(Dialog owner, boolean languageRefresh)
    {
        super(languageRefresh);
        this.owner = owner;
    }

    protected void loadData()
    {
        // backupSet must be non-null here, because this method does not check it.
        String userName = backupSet.getUserName();
        String encryptedPassword = backupSet.getEncryptedPassword();
        String encryptionKey = backupSet.getEncryptionKey();
        // For example, base directory /opt/mysql and relative path bin give /opt/mysql/bin.
        String mysqlPath = new File(new File(backupSet.getBaseDirectory()), backupSet.getRelativePath()).getAbsolutePath();
        try
        {
            databaseNames = new MySqlDumper(userName, encryptedPassword, encryptionKey, mysqlPath,
                System.currentTimeMillis(), backupSet, new BackupSetEvent()).listDatabases();
        }
        catch (Exception ex)
        {
            // On failure the panel drops its child components and turns non-opaque, and
            // databaseNames keeps its earlier value.
            Dialogs.showError(owner, ex.getMessage());
            removeAll();
            setOpaque(false);
        }
    }

    protected ExplorerTreeNode createRootNode()
    {
        loadData();

        String serverName = "MySQL";
        File rootName = new File(serverName);
        MySQLNode rootNode = new MySQLNode(this, rootName, backupSet, MySQLIcon, serverName, true, isLanguageRefresh());
        // If no listing has ever succeeded, the root is returned without children.
        if (databaseNames == null)
        {
            return rootNode;
        }

        ArrayList<String> databaseRef = new ArrayList<String>();
        for (String database : (Collection<String>) databaseNames)
        {
            File databaseName = new File(rootName, database);
            MySQLNode databaseNode = new MySQLNode(this, databaseName, backupSet, DatabaseIcon, database, false, isLanguageRefresh());
            rootNode.add(databaseNode);
            // Records each database's item key, for example MySQL/shop when the separator is /, so
            // set items with that key are not added twice.
            databaseRef.add(serverName + File.separator + database);
        }

        // Add the backup set's items that are not among the loaded databases
        ArrayList<String> itemRef = new ArrayList<String>(backupSet.getIncludedItems());
        itemRef.addAll(backupSet.getExcludedItems());
        for (int i = 0; i < itemRef.size(); i++)
        {
            Object obj = itemRef.get(i);
            // Items that are not strings are skipped.
            if ((obj instanceof String))
            {
                String name = (String) obj;
                // Adding the name to databaseRef below also stops an item from being added twice
                // when it is in both the included and excluded lists.
                if (name.startsWith(serverName + File.separator) && !databaseRef.contains(name))
                {
                    ExplorerItem item = new ExplorerItem(name, false);

                    // The label drops the root prefix: MySQL/shop gives shop, cutting the length
                    // of MySQL plus one for the separator.
                    MySQLNode databaseNode = new MySQLNode(this, item, backupSet, DatabaseIcon, name.substring(serverName.length() + 1), false, isLanguageRefresh());
                    rootNode.add(databaseNode);
                    databaseRef.add(name);
                }
            }
        }

        return rootNode;
    }

}
