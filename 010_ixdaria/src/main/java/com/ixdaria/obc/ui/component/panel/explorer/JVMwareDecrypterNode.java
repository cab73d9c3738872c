package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.obc.ItemSource;

import javax.swing.Icon;

/**
 * This class is used to provide VM node customized method for decryption
 */
public class JVMwareDecrypterNode extends ItemNodeBase
{
	public JVMwareDecrypterNode(com.ixdaria.obc.ItemNodeConfig config, ItemSource src, String data, boolean canSel)
	{
		// fileNode must be set before applyIconForType, which reads it to decide whether file
		// nodes are hidden.
		super(config, src, data);
		fileNode = canSel;
		applyIconForType(config);
	}

	public JVMwareDecrypterNode(com.ixdaria.obc.ItemNodeConfig config, ItemSource src, Icon newIcon, String name, boolean isNode, boolean isEnabled, boolean isHidden, boolean canOpen, boolean canSel)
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
		// Once the node is ready, its icon is left as it is; a missing config keeps the icon
		// chosen by the base class.
		if(ready || config == null)
			return;

		// Determine appropriate icon based on extType
		String extType = config.getExtType();
		// Unknown extType values keep the icon already set.
		if ("HYPERVISOR_NODE".equals(extType))
		{
			icon = JVMwareTreeDecrypter.serverIcon;
		}
		else if ("VMFOLDER_NODE".equals(extType))
		{
			icon = JVMwareTreeDecrypter.vmIcon;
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
		// Children without an ItemNodeConfig user object get an empty path.
		String path = "";
		if(userObject instanceof com.ixdaria.obc.ItemNodeConfig)
			path = ((com.ixdaria.obc.ItemNodeConfig)userObject).getFullPath();

		// Passing fileNode on means every descendant keeps this node's file-selection setting.
		return new JVMwareDecrypterNode(config, (ItemSource)nodeObject, path, fileNode);
	}
}
