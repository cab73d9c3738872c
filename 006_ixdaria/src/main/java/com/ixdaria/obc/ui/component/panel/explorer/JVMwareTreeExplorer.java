package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.vmware.VMwareBackupManager;
import com.ixdaria.backup.Hypervisor;
import com.ixdaria.backup.Vm;

import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * JTreeExplorer implementation for VMware Backup Source
 *
 */
public class JVMwareTreeExplorer extends JTreeExplorer
{
	protected static final Icon vmwareEsxIcon = new ImageIcon(JVMwareTreeExplorer.class.getResource("/images/node_vmwareESX-i.gif"));
	protected static final Icon vmwareServerIcon = new ImageIcon(JVMwareTreeExplorer.class.getResource("/images/node_vmwareServer.gif"));
	protected static final Icon serverIcon = new ImageIcon(JVMwareTreeExplorer.class.getResource("/images/node_vmware_svr.gif"));
	protected static final Icon vmIcon = new ImageIcon(JVMwareTreeExplorer.class.getResource("/images/node_vmware_vm.gif"));
	protected static final Icon vmOnIcon = new ImageIcon(JVMwareTreeExplorer.class.getResource("/images/node_vmware_vm-on.gif"));

	protected Hypervisor backupSource;

	/**
	 * Creates a new instance of JVMwareTreeExplorer
	 */
	public JVMwareTreeExplorer(Hypervisor hypervisor, boolean isReadOnly)
	{
		// The superclass constructor runs before backupSource is set. The tree is configured only
		// after both are in place.
		super(isReadOnly);
		this.backupSource = hypervisor;

		try
		{
			initTree();
		}
		catch (Exception e)
		{
			// A failure here is only printed. The explorer is still built, without the VMware
			// renderer or root settings.
			e.printStackTrace();
		}
	}


	//- initialiser methods...................................................................................................................

	private void initTree()
	{
		// change the root visibility to true, and add a root node for the vm ware server
		jExplorerTree.setRootVisible(true);

		jExplorerTree.setCellRenderer(new JVMwareTreeExplorer$VMwareExplorerTreeCellRenderer());

		// remove the border from the explorer panel
		setBorder(null);
	}

	protected ExplorerTreeNode createRootNode()
	{
		// the root node is the top most node  viz. VMware Virtualization Server-level node.
		// create the root node, set the name as its name and set the icon
		String nodeName = "VMware Virtualization";
		Icon nodeIcon = vmwareEsxIcon;

		// Without a backup item, the fixed name and ESX icon are used. If the lookup throws,
		// whatever was assigned before the exception is kept.
		if (backupItem != null)
		{
			String appVersion = backupItem.getAppVersion();

			try
			{
				VMwareBackupManager vmwareBackupManager = VMwareBackupManager.getInstance();
				nodeName = VMwareBackupManager.getDisplayNameFromAppVersion(appVersion);
				nodeIcon = vmwareBackupManager.isAppVersionVmserver(appVersion) ? vmwareServerIcon : vmwareEsxIcon;
			}
			catch (Exception e)
			{
			}
		}

		BaseExplorerNode rootElectronicNode = new BaseExplorerNode(this, new File("VMware Virtualization"), backupItem, nodeIcon, nodeName, true, false, isShowHidden(), false, null);

		// if there is no backup source, return the root node
		if (backupSource == null)
		{
			// With no hypervisor, the tree holds only the root.
			return rootElectronicNode;
		}

		// load the server level node
		ArrayList<String> existingNames = new ArrayList<String>();
		// From here backupItem must be non-null. Included and excluded sources are merged into one
		// list, and each server node receives that list.
		ArrayList backupSourceList = new ArrayList(backupItem.getIncludedSources());
		backupSourceList.addAll(backupItem.getExcludedSources());

		String serverPath = backupSource.getAddress();
		ExplorerTreeNode serverNode = new BaseExplorerNode(this, backupSource, backupItem, serverIcon, serverPath, true, false, isShowHidden(), true, backupSourceList);

		// load the group of virtual machines
		serverNode.loadChildren();
		rootElectronicNode.add((serverNode));
		// Names already added are tracked so each server appears once. The check is
		// case-sensitive.
		existingNames.add(serverPath);

		// add a NamedNode for every other server found at the start of a source path
		for (int ctr = 0; ctr < backupSourceList.size(); ctr++)
		{
			Object childNode = backupSourceList.get(ctr);
			// Only String sources are considered. Other entries, such as Vm objects, are skipped.
			if (childNode instanceof String)
			{
				String childPath = (String)childNode;
				String[] pathParts = StringUtil.split(childPath, java.io.File.separator);

				// The first path segment is taken as the server name. For example, with "/" as
				// separator, "esx02/vmA/disk" gives "esx02".
				childPath = (pathParts.length > 0 ? pathParts[0] : childPath);
				if (!existingNames.contains(childPath))
				{
					// Servers that appear only in source paths get a NamedNode, which the
					// renderers draw in red.
					serverNode = new BaseExplorerNode(this, new NamedNode(childPath), backupItem, serverIcon, childPath, true, false, isShowHidden(), true, backupSourceList);
					serverNode.loadChildren();

					rootElectronicNode.add(serverNode);
					existingNames.add(childPath);
				}
			}
		}

		return rootElectronicNode;
	}

	/**
	 * Check whether the list contains a Vm with the given host name, ignoring case
	 */
	public static boolean containsName(ArrayList backupSourceList, String childName)
	{
		for (int ctr = 0; ctr < backupSourceList.size(); ctr++)
		{
			Object childNode = backupSourceList.get(ctr);
			// The host name is compared ignoring case, so "ESX01" matches "esx01". Entries that
			// are not Vm are ignored.
			if (childNode instanceof Vm && ((Vm)childNode).getHostName().compareToIgnoreCase(childName) == 0)
			{
				return true;
			}
		}

		return false;
	}
}
