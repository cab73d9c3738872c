/*
 * Builds a check tree of Oracle tablespaces for a backup set. loadModel connects through a
 * ClassCheck using the set's connection details and stores the tablespace names in databases.
 * createRootNode puts one OracleExplorerNode per tablespace under an "Oracle Database Server"
 * root. Stored sources under that root that were not listed are added as extra children.
 * getDatabases exposes the last successfully loaded list.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.ClassCheck;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.Dialogs;

import java.awt.Dialog;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class JOracleTreeExplorer extends JTreeExplorer 
{
	protected static final Icon OracleDBIcon = new ImageIcon(JOracleTreeExplorer.class.getResource("/images/node_ex_db.gif"));
	protected static final Icon TablespaceIcon = new ImageIcon(JOracleTreeExplorer.class.getResource("/images/tablespace.gif"));
	
	Collection databases = null;

	Dialog owner = null;
	
	public JOracleTreeExplorer(Dialog owner, boolean allowMultipleCheck)
	{
		super(allowMultipleCheck);

		this.owner = owner;
		
      // The root stays visible so the server node is shown above its tablespaces.
      jExplorerTree.setRootVisible(true);
	}
	
	protected void loadModel()
	{	
		// Without a backup set nothing is loaded, and databases keeps its previous value.
		if (backupSet == null)
		{
			return;
		}

		ClassCheck oracleBackup = null;
		String dbInfo = backupSet.getDbInfo();
		String dbHost = backupSet.getHost();
		
		String driver = backupSet.getDriver();
		String username = backupSet.getDbUsername();
		String password = backupSet.getDbPassword();
		// The temp path is the set ID under the set's temp directory.
		String tempPath = new File(new File(backupSet.getTempDirectory()), backupSet.getId()).getAbsolutePath();

		try
		{
			oracleBackup = new ClassCheck(AppContext.getInstance(), dbInfo, dbHost, driver, username, password, tempPath);
			
			databases = oracleBackup.getTablespaces();
		}
		catch(Exception e)
		{
			// The error is shown and the panel emptied, leaving databases unchanged.
			Dialogs.showError(owner, e.getMessage());
			removeAll();
			setOpaque(false);
			return;
		}
	}
	
	/**
	 * Returns null until a load has succeeded.
	 */
	public Collection getDatabases()
	{
		return databases;
	}
	
	protected ExplorerNode2 createRootNode()
	{
		loadModel();
		
		String name = "Oracle Database Server";
		
		File root = new File(name);
		
		OracleExplorerNode rootNode = new OracleExplorerNode(this, root, backupSet, OracleDBIcon, name, true, true, isMultiCheck());
		// With no list the root is returned without children, and the stored sources are not
		// scanned.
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
			rootNode.add(new OracleExplorerNode(this, dbFile, backupSet, TablespaceIcon, db, false, true, isMultiCheck()));
			
			// Concatenating the File uses its path, so keys read "Oracle Database Server" plus the
			// separator plus the tablespace name, the same form as stored sources.
			backupItemList.add(root + File.separator + db);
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
			if (bkpInfo.startsWith(root + File.separator) == true && backupItemList.contains(bkpInfo) == false)
			{
				DirectoryAwareFile adoptedFile = new DirectoryAwareFile(bkpInfo, false);
				// The substring drops the root name and separator, so a stored "Oracle Database
				// Server/USERS" is labelled "USERS".
				rootNode.add(new OracleExplorerNode(this, adoptedFile, backupSet, TablespaceIcon, bkpInfo.substring(name.length() + 1), false, true, isMultiCheck()));
				
				// Recording the key stops a source listed as both selected and deselected from
				// being added twice.
				backupItemList.add(bkpInfo);
			}										
		}		
		
		return rootNode;
	}
	
}
