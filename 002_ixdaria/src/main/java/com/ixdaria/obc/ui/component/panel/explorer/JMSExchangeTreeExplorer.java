/*
 * Builds the tree of Exchange backup sources for a backup set. reloadTree first asks
 * ExchangeBackup for a backup manager that matches the set's application version. Only when one
 * exists does it run the inherited reload and expand the nodes that createRootNode stored in
 * fields. Under a hidden root, createRootNode adds an optional My Computer node holding a system
 * state node, then a Microsoft Exchange Server node seeded with the set's saved selections.
 * Opening the system state node flips the set's system-state flag instead of doing the default
 * open.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MSExchangeBackupEvent;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.encryptedio.ExchangeBackup;
import com.ixdaria.obc.ui.Dialogs;
import com.ixdaria.obc.ui.Messages;

import java.awt.Dialog;
import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.TreePath;

public class JMSExchangeTreeExplorer extends JTreeExplorer
{
	protected static final Icon SystemStateIcon = new ImageIcon(JMSExchangeTreeExplorer.class.getResource("/images/node_ex_ss.gif"));
    protected static final Icon ServersIcon = new ImageIcon(JMSExchangeTreeExplorer.class.getResource("/images/node_ex_svrs.gif"));
    protected static final Icon ServerIcon = new ImageIcon(JMSExchangeTreeExplorer.class.getResource("/images/node_ex_svr.gif"));
    protected static final Icon StorageGroupIcon = new ImageIcon(JMSExchangeTreeExplorer.class.getResource("/images/node_ex_sg.gif"));
	protected static final Icon EndPointAnnotationIcon = new ImageIcon(JMSExchangeTreeExplorer.class.getResource("/images/node_ex_epa.gif"));
	protected static final Icon DatabaseIcon = new ImageIcon(JMSExchangeTreeExplorer.class.getResource("/images/node_ex_db.gif"));

	/**
	 * Assigned only while shouldShowMyComputer holds, so it can stay null; openNode matches
	 * systemStateTreeNode by identity.
	 */
	ExchangeTreeNode myComputerTreeNode = null;
	ExchangeTreeNode systemStateTreeNode = null;
	
	ExchangeTreeNode exchangeServerNode = null;
	
	/**
	 * This one event object is handed to every createBackupManager call across reloads.
	 */
	protected MSExchangeBackupEvent backupEvent = new MSExchangeBackupEvent();
	protected MSExchangeBackupManager backupManager = null;
	
	private Dialog owner = null;	

	public JMSExchangeTreeExplorer(Dialog _sp, boolean inAdvMode)
	{
		super(inAdvMode);
		this.owner = _sp;
	}
	
	public MSExchangeBackupManager getBackupManager()
	{
		return backupManager;
	}
	
	protected void reloadTree()
	{
		// A missing backup set yields an empty version rather than a NullPointerException.
		String version = backupSet == null ? "" : backupSet.getApplicationVersion();
		
		try
		{
			// If creation throws, the message is shown and backupManager is cleared.
			backupManager = ExchangeBackup.createBackupManager(version, backupEvent);
		}
		catch (Exception e)
		{
			backupManager = null;
			Dialogs.showMessage(owner, e.getMessage());
		}
		
		// With no manager, the component is emptied and made transparent, so no tree is shown.
		if (backupManager == null)
		{
			removeAll();
			setOpaque(false);
		}
		else
		{	
			super.reloadTree();
			
			// Hiding the root makes My Computer and Microsoft Exchange Server appear as the
			// top-level entries.
			jExplorerTree.setRootVisible(false);
		  
			if (shouldShowMyComputer())
			{
				jExplorerTree.expandPath(new TreePath(myComputerTreeNode.getPath()));
			}
			
			jExplorerTree.expandPath(new TreePath(exchangeServerNode.getPath()));
		}
	}
	
	protected ExplorerNode2 createRootNode()
	{
		// Same guard as reloadTree, so no nodes are built while no manager exists.
		if (backupManager == null)
		{
			return null;
		}
		
		// root node
		ExchangeTreeNode rootNode = new ExchangeTreeNode(this);
		
		if (shouldShowMyComputer())
		{
		  // my computer node
	    String mycomputer = Messages.bundle.getMessage("MY_COMPUTER");  
	    myComputerTreeNode = new ExchangeLeafTreeNode(this, new File(mycomputer), backupSet,
	        IconFactory.COMPUTER_ICON, mycomputer, true, false, isAdvancedMode(),
	        false, null);
	  
	      // exchange system state node
	      File ss = new File(Messages.bundle.getMessage("BTYPE_SYSSTATE"));
	      systemStateTreeNode = new ExchangeFilteredTreeNode(this, ss, backupSet, SystemStateIcon, ss.getName(), false, true, isAdvancedMode(),
	          false, null);
	      myComputerTreeNode.add(systemStateTreeNode);
	      rootNode.add(myComputerTreeNode);
		}

    // Microsoft Exchange Server node
    ArrayList selectedItmes = new ArrayList(backupSet.getSelectedSources());
    selectedItmes.addAll(backupSet.getDeselectedSources());
    exchangeServerNode = new ExchangeTreeNode(this, new File("Microsoft Exchange Server"), backupSet, ServersIcon,
        "Microsoft Exchange Server", true, false, isAdvancedMode(), false, selectedItmes);    
    
		// Children are loaded before the node is attached to the root.
		exchangeServerNode.loadChildren();
    rootNode.add(exchangeServerNode);
    
		return rootNode;
	}

	private boolean shouldShowMyComputer()
	{
		String version = backupSet == null ? "" : backupSet.getApplicationVersion();
		
		// For version 14 the version check wins over everything else, so My Computer is never
		// shown for that version.
		if (ExchangeBackup.isVersion14(version))
		{
			return false;
		}
		
		if (!AppConfig.systemStateRestricted)
		{
			return true;
		}
	
		// When system state is restricted, the node appears only if the set already has system
		// state selected. For example, restricted with the flag false gives false, and restricted
		// with a null set also gives false.
		return backupSet != null && backupSet.isSystemStateSelected();		
	}
	
	protected void openNode(ExplorerNode2 node)
	{
		if (node == null)
		{
			return;
		}

		// the system state node toggles the backup set's system state flag
		if (node == systemStateTreeNode)
		{
			// The flag is toggled on the backup set itself, and then the node is refreshed so that
			// its display follows.
			backupSet.setSystemStateSelected(!backupSet.isSystemStateSelected());
			refreshNode(node);
		}
		else
		{
			super.openNode(node);		
		}
	}
}
