/*
 * Explorer tree for an Oracle backup set under a fixed, visible root labelled Oracle Database
 * Server. Building the root first opens a DataSession and lists the tablespaces. The session uses
 * the set's host, user, service id, password and key, plus the Oracle home under its base
 * directory. Each tablespace becomes a child node. The set's included and excluded items under the
 * root that are not already listed then get their own nodes. A failed listing shows an error and
 * empties the panel.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.DataSession;
import com.ixdaria.obc.ui.ClientContext;
import com.ixdaria.obc.ui.Dialogs;

import java.awt.Dialog;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/*~JOracleTree~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
to create a tree with OracleDB Data Node
~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
public class JOracleTreeExplorer extends JTreeExplorer
{

    // properties
    protected final static Icon OracleDBIcon = new ImageIcon(com.ixdaria.obc.ui.component.panel.explorer.JOracleTreeExplorer.class
        .getResource("/images/node_ex_db.gif"));
    protected final static Icon TablespaceIcon = new ImageIcon(com.ixdaria.obc.ui.component.panel.explorer.JOracleTreeExplorer.class
        .getResource("/images/tablespace.gif"));

    Collection tablespaceNames = null;
    Dialog owner = null;

    public JOracleTreeExplorer(Dialog owner, boolean languageRefresh)
    {
        super(languageRefresh);
        this.owner = owner;
        jExplorerTree.setRootVisible(true);
    }

    protected void loadData()
    {
        if (backupSet == null)
        {
            return;
        }

        String oracleHome = new File(new File(backupSet.getBaseDirectory()), backupSet.getRelativePath()).getAbsolutePath();

        try
        {
            tablespaceNames = new DataSession(ClientContext.getInstance(), backupSet.getHostName(), backupSet.getUserName(), backupSet.getServiceId(),
                backupSet.getEncryptedPassword(), backupSet.getEncryptionKey(), oracleHome).listTablespaces();
        }
        catch (Exception ex)
        {
            // On failure the panel drops its child components and turns non-opaque, so nothing is
            // drawn.
            Dialogs.showError(owner, ex.getMessage());
            removeAll();
            setOpaque(false);
        }
    }

    /**
     * This value is null until a listing succeeds, and a later failed load keeps the earlier list.
     */
    public Collection getTablespaceNames()
    {
        return tablespaceNames;
    }

    protected ExplorerTreeNode createRootNode()
    {
        loadData();

        String serverName = "Oracle Database Server";

        File rootName = new File(serverName);
        ExplorerTreeNode rootNode = new OracleNode(this, rootName, backupSet, OracleDBIcon, serverName, true, true, isLanguageRefresh());
        // If no listing has ever succeeded, the root is returned without children.
        if (tablespaceNames == null)
        {
            return rootNode;
        }

        ArrayList<String> itemRef = new ArrayList<String>();
        for (String tablespace : (Collection<String>) tablespaceNames)
        {
            File tablespaceName = new File(rootName, tablespace);
            ExplorerTreeNode tablespaceNode = new OracleNode(this, tablespaceName, backupSet, TablespaceIcon, tablespace, false, true, isLanguageRefresh());
            rootNode.add(tablespaceNode);
            // rootName prints as its path text, so tablespace USERS gives the key Oracle Database
            // Server/USERS when the separator is /.
            itemRef.add(rootName + File.separator + tablespace);
        }

        // Add the backup set's items that are not among the loaded tablespaces
        ArrayList<String> itemList = new ArrayList<String>(backupSet.getIncludedItems());
        itemList.addAll(backupSet.getExcludedItems());
        for (int i = 0; i < itemList.size(); i++)
        {
            Object obj = itemList.get(i);
            // Items that are not strings are skipped.
            if ((obj instanceof String))
            {
                String s = (String) obj;
                // Adding the item to itemRef below also stops an item from being added twice when
                // it is in both the included and excluded lists.
                if (s.startsWith(rootName + File.separator) && !itemRef.contains(s))
                {
                    ExplorerItem item = new ExplorerItem(s, false);
                    // serverName and rootName have the same text, so cutting its length plus one
                    // turns Oracle Database Server/USERS into the label USERS.
                    ExplorerTreeNode node = new OracleNode(this, item, backupSet, TablespaceIcon, s.substring(serverName.length() + 1), false, true, isLanguageRefresh());

                    rootNode.add(node);
                    itemRef.add(s);
                }
            }
        }

        return rootNode;
    }

}
