/*
 * Tree explorer for VMware backup sources, with icons for each VMware product and node kind. The
 * constructor stores the host, then sets up the tree with a root that is shown and a renderer that
 * colours labels. createRootNode builds one VmTreeNode2 root whose label and icon come from the
 * backup set's app version. getVmNode and getSelectedVmNode map a tree path to its host node.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.GuestVm;
import com.ixdaria.encryptedio.VmDisk;
import com.ixdaria.encryptedio.VmHost;
import com.ixdaria.encryptedio.VmType;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.TreePath;

public class JVMwareTreeExplorer extends JTreeExplorer {
	/**
	 * Icons are loaded once per class from classpath images.
	 */
	protected final static Icon vmwareEsxIcon = new ImageIcon(JVMwareTreeExplorer.class.getResource("/images/node_vmwareESX-i.gif"));
	protected final static Icon vmwareFusionIcon = new ImageIcon(JVMwareTreeExplorer.class.getResource("/images/node_vmwareFusion.gif"));
	protected final static Icon vmwarePlayerIcon = new ImageIcon(JVMwareTreeExplorer.class.getResource("/images/node_vmwarePlayer.gif"));
	protected final static Icon vmwareServerIcon = new ImageIcon(JVMwareTreeExplorer.class.getResource("/images/node_vmwareServer.gif"));
	protected final static Icon vmwareWorkstationIcon = new ImageIcon(JVMwareTreeExplorer.class.getResource("/images/node_vmwareWorkstation.gif"));

	protected final static Icon serverIcon = new ImageIcon(JVMwareTreeExplorer.class.getResource("/images/node_vmware_svr.gif"));
	protected final static Icon vmIcon = new ImageIcon(JVMwareTreeExplorer.class.getResource("/images/node_vmware_vm.gif"));
	protected final static Icon vmOnIcon = new ImageIcon(JVMwareTreeExplorer.class.getResource("/images/node_vmware_vm-on.gif"));
	protected final static Icon vmdkIcon = new ImageIcon(JVMwareTreeExplorer.class.getResource("/images/node_vmware_vmdk.gif"));

	protected VmHost vmHost;

	public JVMwareTreeExplorer(VmHost vmHost, boolean isSortingTree) {
		super(isSortingTree);
		this.vmHost = vmHost;
		// Any failure while setting up the tree is printed and swallowed, so construction still
		// completes.
		try {
			initTree();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initTree() {
		jExplorerTree.setRootVisible(true);
		jExplorerTree.setCellRenderer(new VMwareExplorerTreeCellRenderer());
		setBorder(null);
	}

	protected ExplorerNode2 createRootNode() {
		String label = "VMware Virtualization";
		Icon icon = vmwareEsxIcon;
		boolean expanded = true;
		boolean selected = false;
		if (backupSet != null) {
			String versionString = backupSet.getAppVersion();
			try {
				// If parsing throws, the catch below keeps the default label and ESX icon; the ESX
				// and ESXi types share an icon, as do the two server types.
				VmType vmType = VmType.fromAppVersion(versionString);
				label = vmType.toString();
				if (vmType == VmType.VM_ESX) {
					icon = vmwareEsxIcon;
				} else if (vmType == VmType.VM_ESXI) {
					icon = vmwareEsxIcon;
				} else if (vmType == VmType.VM_FUSION) {
					icon = vmwareFusionIcon;
				} else if (vmType == VmType.VM_PLAYER) {
					icon = vmwarePlayerIcon;
				} else if (vmType == VmType.VM_SERVER1) {
					icon = vmwareServerIcon;
				} else if (vmType == VmType.VM_SERVER2) {
					icon = vmwareServerIcon;
				} else if (vmType == VmType.VM_WORKSTATION) {
					icon = vmwareWorkstationIcon;
				}
			} catch (Exception e) {
				// do nothing
			}
		}
		// Without a backup set the list stays null; otherwise it holds the selected sources
		// followed by the deselected ones.
		ArrayList guestVmList = null;
		if (backupSet != null) {
			guestVmList = new ArrayList(backupSet.getSelectedSources());
			guestVmList.addAll(backupSet.getDeselectedSources());
		}

		// The root can be expanded only in multi-check mode.
		boolean expandable = isMultiCheck();
		VmTreeNode2 vmNode = new VmTreeNode2(JVMwareTreeExplorer.this, vmHost, backupSet, icon, label, true, selected, expandable, expanded,
				guestVmList);

		// With no host the root is returned with no children expanded.
		if (vmHost == null)
			return vmNode;

		vmNode.expandChildren();
		return vmNode;
	}

	/**
	 * Returns the host node for the given path. For a guest VM node the parent path is looked up instead; any other path gives null.
	 *
	 * @return VmTreeNode2
	 */
	public VmTreeNode2 getVmNode(TreePath path) {
		Object lastPathComponent = path != null ? path.getLastPathComponent() : null;
		if (lastPathComponent instanceof VmTreeNode2) {
			VmTreeNode2 vmNode = (VmTreeNode2) lastPathComponent;
			Object userObject = vmNode.getUserObject();
			if (userObject instanceof VmHost) {
				return vmNode;
			} else if (userObject instanceof GuestVm) {
				// A guest VM resolves to its parent, which repeats until a host node is found; a
				// root without a parent path ends with null.
				return getVmNode(path.getParentPath());
			}
		}
		return null;
	}

	/**
	 * Selected vmNode
	 * @return VmTreeNode2
	 */
	public VmTreeNode2 getSelectedVmNode() {
		// Returns null when the tree is missing or nothing is selected.
		return jExplorerTree != null ? getVmNode(jExplorerTree.getSelectionPath()) : null;
	}

	protected class VMwareExplorerTreeCellRenderer extends ExplorerTreeCellRenderer {
		protected VMwareExplorerTreeCellRenderer() {
		}

		protected ExplorerTreeCellRenderer updateCell(ExplorerNode2 node, Font defaultFont, boolean treeHasFocus) {
			super.updateCell(node, defaultFont, treeHasFocus);
			Object selectedObject = node == null ? null : node.getUserObject();
			// Red marks PathTreeNode and VmdkFileNode user objects; every other node is drawn
			// black.
			if (selectedObject != null && (selectedObject instanceof PathTreeNode || selectedObject instanceof VmdkFileNode)) {
				jTextLabel.setForeground(Color.RED);
			} else {
				jTextLabel.setForeground(Color.BLACK);
			}

			// Display the disk path as tool tip text
			if (selectedObject != null && selectedObject instanceof VmDisk) {
				String path = ((VmDisk) selectedObject).getPath();
				if (path != null && path.length() > 0) {
					this.setToolTipText(path);
				}
			}

			return this;
		}
	}
}
