package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.obc.RestoreSet;

import javax.swing.Icon;

/**
 * This class is used to provide VM node customized method for restoring
 */
public class JVMwareRestorerNode extends RestoreNodeBase
{

	public JVMwareRestorerNode(com.ixdaria.obc.ItemNodeConfig config, RestoreSet src, String data, boolean canSel)
	{
		// fileNode must be set before applyIconForType, which reads it to decide whether file
		// nodes are hidden.
		super(config, src, data);
		fileNode = canSel;
		applyIconForType(config);
	}

	public JVMwareRestorerNode(com.ixdaria.obc.ItemNodeConfig config, RestoreSet src, Icon newIcon, String name, boolean isNode, boolean isEnabled, boolean isHidden, boolean canOpen, boolean canSel)
	{
		super(config, src, newIcon, name, isNode, isEnabled, isHidden, canOpen);
		fileNode = canSel;
		applyIconForType(config);
	}

	/**
	 * Applies appropriate icon based on node type
	 *
	 * @param config The ItemNodeConfig containing node information
	 */
	private void applyIconForType(com.ixdaria.obc.ItemNodeConfig config)
	{
		// There is no ready check here, so the type icon always replaces the one from the base
		// class when a config is given.
		if(config == null)
			return;

		// Determine appropriate icon based on extType
		String extType = config.getExtType();
		// Unknown extType values keep the icon already set.
		if ("HYPERVISOR_NODE".equals(extType))
		{
			icon = JVMwareTreeRestorer.serverIcon;
		}
		else if ("VMFOLDER_NODE".equals(extType))
		{
			icon = JVMwareTreeRestorer.vmIcon;
		}
		else if ("VMFILE_NODE".equals(extType))
		{
			icon = com.ixdaria.afc.ui.FileSystemIcons.FILE_ICON;
			// File entries are hidden unless this node was created with canSel true.
			hidden = !fileNode;
		}
	}

	/**
	 * Creates a child node for this node
	 *
	 * @param config The configuration for the child node
	 * @return The created child node
	 */
	protected RestoreNodeBase createChild(com.ixdaria.obc.ItemNodeConfig config)
	{
		String path = "";
		if(userObject instanceof com.ixdaria.obc.ItemNodeConfig)
			path = ((com.ixdaria.obc.ItemNodeConfig)userObject).getFullPath();

		// Passing fileNode on means every descendant keeps this node's file-selection setting; a
		// parent without an ItemNodeConfig gives an empty path.
		return new JVMwareRestorerNode(config, nodeObject, path, fileNode);
	}
}
