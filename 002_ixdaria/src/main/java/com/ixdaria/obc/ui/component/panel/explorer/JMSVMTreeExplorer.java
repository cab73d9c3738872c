/*
 * Builds the explorer tree for a virtualization backup set. createRootNode first loads a
 * HyperVBackupSession into explorerModel, gathers the set's selected and deselected sources, and
 * wraps them in a HyperVTreeNode labelled with the set's virtualization type. Children load only
 * when a session exists; a failed load shows an error dialog and empties the panel. getIcon maps
 * type strings to icons for this tree and for JMSVMTreeRestorer. The nested renderer draws
 * cluster, server, VM and VM file nodes in red and shows node IDs as tooltips.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.encryptedio.HyperVBackupSession;
import com.ixdaria.obc.ui.Dialogs;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.tree.TreePath;
import com.ixdaria.afc.microsoft.MSVMManager;
import java.awt.Color;
import java.awt.Font;

public class JMSVMTreeExplorer extends JTreeExplorer implements ExplorerIcons
{
	/**
	 * One event object per explorer, handed to every session loadModel creates.
	 */
	protected BackupSetEvent backupSetEvent = new BackupSetEvent();
	/**
	 * Assigned only when the session constructor succeeds; createRootNode checks it before loading
	 * children.
	 */
	protected HyperVBackupSession explorerModel = null;
	/**
	 * Parent for error dialogs, reachable from package code through the static getOwner.
	 */
	private Window owner = null;

	public JMSVMTreeExplorer(Window owner, boolean multi)
	{
		super(multi);

		this.owner = owner;

		// Renderer setup failures are printed and swallowed so construction does not fail.
		try
		{
			initTree();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void initTree()
	{
		// The root stays visible so the virtualization type label shows as the top node.
		jExplorerTree.setRootVisible(true);
		jExplorerTree.setCellRenderer(new MSVMExplorerTreeCellRenderer());
	}

	protected void loadModel()
	{
		// With no backup set no session is made, and explorerModel keeps whatever it held before.
		if (backupSet == null)
		{
			return;
		}
		try
		{
			explorerModel = new HyperVBackupSession(backupSet, backupSetEvent);
		}
		catch (Exception e)
		{
			// The error text is shown, every child component is removed, and opacity is turned off
			// so the parent shows through the empty panel.
			Dialogs.showError(owner, e.getMessage());
			removeAll();
			setOpaque(false);
		}
	}
	
	protected void selectNode(ExplorerNode2 node)
	{
		// The first child is expanded before the node is selected.
		expandFirstChild(node);
		jExplorerTree.setSelectionPath(new TreePath(node));
	}

	protected ExplorerNode2 createRootNode()
	{
		loadModel();

		// Stays null when there is no backup set, and HyperVTreeNode receives it as is.
		ArrayList bsItems = null;
		if (backupSet != null)
		{
			bsItems = new ArrayList(backupSet.getSelectedSources());
			bsItems.addAll(backupSet.getDeselectedSources());
		}

		// This fallback label is used only when there is no backup set.
		String root = backupSet != null ? backupSet.getVirtualizationType() : "Microsoft Windows Virtualization";

		RootTreeNode rootNode = new RootTreeNode(this, root);
		// Only the label "Microsoft Hyper-V Server R2 (Failover Cluster)" gives clusterMgrIcon;
		// the fallback label gives hyperVMgrIcon.
		Icon rootIcon = getIcon("ROOT_TYPE", root);

		HyperVTreeNode hv = new HyperVTreeNode(this, rootNode, backupSet, rootIcon, root, true, false, isMultiCheck(), true, bsItems);
		// A null session means the root is returned without children.
		if (explorerModel != null)
		{
			hv.loadChildren();
		}

		return hv;
	}

	/**
	 * Matches type by exact, case-sensitive equality, and path is read only for ROOT_TYPE. For
	 * example, ("F", anything) gives vhdIcon and ("T", anything) gives the shared directory icon.
	 * Unknown types, and a null type, return null.
	 */
	public static Icon getIcon(String type, String path)
	{
		if ("ROOT_TYPE".equals(type))
		{
			return "Microsoft Hyper-V Server R2 (Failover Cluster)".equals(path)?clusterMgrIcon:hyperVMgrIcon;
		}
		else if ("CLUSTER_TYPE".equals(type))
		{
			return clusterIcon;
		}
		else if ("SERVER_TYPE".equals(type))
		{
			return virtualizationSvrIcon;
		}
		else if ("VM_TYPE".equals(type))
		{
			return vmIcon;
		}
		else if ("T".equals(type))
		{
			return IconFactory.DIR_ICON;
		}
		else if ("F".equals(type))
		{
			return vhdIcon;
		}
		else if ("VM_RESOURCE_TYPE".equals(type))
		{
			return resFolderIcon;
		}
		else if ("DHCP Service".equals(type))
		{
			return dhcpSvcResIcon;
		}
		else if ("Distributed Transaction Coordinator".equals(type))
		{
			return dtcResIcon;
		}
		else if ("NFS Share".equals(type))
		{
			return nfsShareResIcon;
		}
		else if ("Generic Application".equals(type))
		{
			return genericAppResIcon;
		}
		else if ("Generic Script".equals(type))
		{
			return genericScriptResIcon;
		}
		else if ("Generic Service".equals(type))
		{
			return genericSvcResIcon;
		}
		else if ("IP Address".equals(type) || "IPv6 Address".equals(type) || "IPv6 Tunnel Address".equals(type))
		{
			return ipAddressResIcon;
		}
		else if ("iSNS Cluster Resource".equals(type) || "Microsoft iSNS".equals(type))
		{
			return iSNSResIcon;
		}
		else if ("Message Queue Triggers".equals(type) || "MSMQTriggers".equals(type))
		{
			return msgQueueTriggerResIcon;
		}
		else if ("Message Queuing".equals(type) || "MSMQ".equals(type))
		{
			return msgQueuingResIcon;
		}
		else if ("Network Name".equals(type))
		{
			return cliAccessPointResIcon;
		}
		else if ("Print Spooler".equals(type))
		{
			return printSpoolerResIcon;
		}
		else if ("Physical Disk".equals(type))
		{
			return diskResIcon;
		}
		else if ("Virtual Machine".equals(type))
		{
			return vmResIcon;
		}
		else if ("Virtual Machine Configuration".equals(type))
		{
			return vmConfigResIcon;
		}
		else if ("WINS Service".equals(type))
		{
			return winsSvcResIcon;
		}
		else if ("VIRTUAL_HARD_DISK_DIR_TYPE".equals(type))
		{
			return vhdFolderIcon;
		}
		else if ("VM_DIR_TYPE".equals(type))
		{
			return vmFolderIcon;
		}
		else if ("VM_SNAPSHOT_DIR_TYPE".equals(type))
		{
			return snapshotFolderIcon;
		}
		else
		{
			return null;
		}
	}

	// Node types that the cell renderer draws in red
	protected static boolean isNodeType(Object userObject)
	{
		// The test is on the node's user object, so a node is coloured only when one of these node
		// types is stored as its user object.
		if (userObject instanceof ClusterTreeNode || userObject instanceof ServerTreeNode 
			|| userObject instanceof VmTreeNode || userObject instanceof VmFileTreeNode)
			return true;

		return false;
	}

	/**
	 * Static accessor for the private owner field.
	 */
	static Window getOwner(JMSVMTreeExplorer explorer)
	{
		return explorer.owner;
	}

	public static class MSVMExplorerTreeCellRenderer extends ExplorerTreeCellRenderer
		{
			protected MSVMExplorerTreeCellRenderer()
			{
				super();
			}

			protected ExplorerTreeCellRenderer updateCell(ExplorerNode2 node, Font font, boolean isVisible)
			{
				// The superclass runs first, so the colour and tooltip set below are the last
				// values applied.
				super.updateCell(node, font, isVisible);

				Object userObj = node != null ? node.getUserObject() : null;

				// Node types listed in JMSVMTreeExplorer.isNodeType are shown in red, all others in black
				jTextLabel.setForeground(userObj != null && JMSVMTreeExplorer.isNodeType(userObj) ? Color.RED : Color.BLACK);

				String tip = null;
				// Only MSVMManager.Node user objects supply a tooltip, taken from their ID.
				if (userObj != null && userObj instanceof MSVMManager.Node)
				{
					tip = ((MSVMManager.Node)userObj).getID();
				}

				// A blank ID such as "  " becomes null, and a null tip removes the tooltip.
				setToolTipText(tip == null || tip.trim().length() > 0 ? tip : null);

				return this;
			}
		}
}
