/*
 * Builds a check tree of MySQL databases for a backup set. loadModel lists the databases through a
 * DbHandler using the set's host and credentials. createRootNode puts one MySqlLeafNode per
 * database under a "MySQL" root. Sources already in the set under "MySQL" plus a separator that
 * the server did not list are added as extra children.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.DbHandler;
import com.ixdaria.obc.ui.Dialogs;

import java.awt.Dialog;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class JMySQLTreeExplorer extends JTreeExplorer 
{
	protected static final Icon MySQLIcon = new ImageIcon(JMySQLTreeExplorer.class.getResource("/images/node_ex_svr.gif"));
	protected static final Icon DatabaseIcon = new ImageIcon(JMySQLTreeExplorer.class.getResource("/images/node_ex_db.gif"));
	
	Dialog owner = null;
	Collection databases = null;

	public JMySQLTreeExplorer(Dialog owner, boolean allowMultipleCheck)
	{
		super(allowMultipleCheck);
		
		this.owner = owner;	
	}
	
	protected void loadModel()
	{
		String host = backupSet.getHost();
		String dbUsername = backupSet.getDbUsername();
		String dbPassword = backupSet.getDbPassword();
		// The working directory is the set ID under the set's temp directory, for example "/tmp"
		// and "42" give "/tmp/42".
		String tmpDirPath = new File(new File(backupSet.getTempDirectory()), backupSet.getId()).getAbsolutePath();
		
		try
		{
			DbHandler dbHandler = new DbHandler(host, dbUsername, dbPassword, tmpDirPath, System.currentTimeMillis(), backupSet, new BackupSetEvent());
			databases = dbHandler.listDatabases();
		}
		catch(Exception e)
		{
			// On failure databases keeps its previous value, so the panel is emptied but the tree
			// may still be built from an earlier list.
			Dialogs.showError(owner, e.getMessage());
			removeAll();
			setOpaque(false);
			return;
		}
	}	
		
	protected ExplorerNode2 createRootNode()
	{
		loadModel();
		
		String name = "MySQL";
		
		File root = new File(name);
		
		MySqlLeafNode rootNode = new MySqlLeafNode(this, root, backupSet, MySQLIcon, name, true, isMultiCheck());
		// With no list at all the root has no children, and the stored sources are not scanned.
		if (databases == null)
		{
			return rootNode;
		}
		
		ArrayList backupItemList = new ArrayList();
		Iterator dbIterator = databases.iterator();
    	while (dbIterator.hasNext())
    	{
    		String db = (String)dbIterator.next();
    	
			File dbFile = new File(root, db);  // Convert to File type in order to display icons
			rootNode.add(new MySqlLeafNode(this, dbFile, backupSet, DatabaseIcon, db, false, isMultiCheck()));
			
			// Keys use the same "MySQL" plus separator plus name form as stored sources, so the
			// contains test below matches them.
			backupItemList.add("MySQL" + File.separator + db);
    	}
    	
		ArrayList backupItems = new ArrayList(backupSet.getSelectedSources());
		backupItems.addAll(backupSet.getDeselectedSources());
	
		for (int idx = 0; idx < backupItems.size(); idx++)
		{
			Object bkpInfoObj = backupItems.get(idx);
			
			// Non-String sources are skipped.
			if (!(bkpInfoObj instanceof String))
			{
				continue;
			}
			
			String bkpInfo = (String)bkpInfoObj;
			// For example, a stored "MySQL/sales" that the server did not list is added with the
			// label "sales", since the substring drops the six characters of "MySQL/".
			if (bkpInfo.startsWith("MySQL" + File.separator) == true && backupItemList.contains(bkpInfo) == false)
			{
				DirectoryAwareFile adoptedFile = new DirectoryAwareFile(bkpInfo, false);
				rootNode.add(new MySqlLeafNode(this, adoptedFile, backupSet, DatabaseIcon, bkpInfo.substring(name.length() + 1), false, isMultiCheck()));
				
				// Recording the key stops a source that appears in both the selected and
				// deselected lists from being added twice.
				backupItemList.add(bkpInfo);
			}										
		}		
		
		return rootNode;
	}
	
}
