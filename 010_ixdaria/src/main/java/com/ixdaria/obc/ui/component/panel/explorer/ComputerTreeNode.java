package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.obc.ItemSource;

import javax.swing.Icon;

/**
 * Tree node that shows machine entries with the computer icon
 */
public class ComputerTreeNode extends ItemNodeBase {
	public ComputerTreeNode(com.ixdaria.obc.ItemNodeConfig config) {
		super(config);
		// Every constructor applies the type icon after the base class has set its own icon, so
		// the machine icon wins.
		applyIconForType(config);
	}

	public ComputerTreeNode(com.ixdaria.obc.ItemNodeConfig config, ItemSource src, String data) {
		super(config, src, data);
		applyIconForType(config);
	}

	public ComputerTreeNode(com.ixdaria.obc.ItemNodeConfig config, ItemSource src, Icon newIcon, String name, boolean isAllowedChildren, boolean canOpen, boolean hidden) {
		super(config, src, newIcon, name, isAllowedChildren, canOpen, hidden);
		applyIconForType(config);
	}

	public ComputerTreeNode(com.ixdaria.obc.ItemNodeConfig config, ItemSource src, Icon newIcon, String name, boolean isAllowedChildren, boolean canOpen, boolean hidden, boolean checkbox) {
		super(config, src, newIcon, name, isAllowedChildren, canOpen, hidden, checkbox);
		applyIconForType(config);
	}

	/**
	 * Applies appropriate icon based on node type
	 *
	 * @param config The ItemNodeConfig containing node information
	 */
	private void applyIconForType(com.ixdaria.obc.ItemNodeConfig config) {
		if(config == null)
			return;

		// Determine appropriate icon based on extType
		String extType = config.getExtType();
		// Only machine entries get the computer icon; all other types keep the icon given to the
		// constructor.
		if(extType != null && "MSSVR08_NODE_MACHINE".equals(extType)) {
			icon = com.ixdaria.afc.ui.FileSystemIcons.COMPUTER_ICON;
		}
	}

	/**
	 * Creates a child node for this node
	 * @param config The configuration for the child node
	 * @return The created child node, or null if the source is not an ItemSource
	 */
	protected RestoreNodeBase createChild(com.ixdaria.obc.ItemNodeConfig config) {
		// Returns null when the source is not an ItemSource, so callers must handle a missing
		// child.
		String path = "";
		if(!(nodeObject instanceof ItemSource))
			return null;

		if(userObject instanceof com.ixdaria.obc.ItemNodeConfig) {
			path = ((com.ixdaria.obc.ItemNodeConfig)userObject).getFullPath();
		}
		// Children inherit the node's ItemSource; a parent without an ItemNodeConfig gives an
		// empty path.
		return new ComputerTreeNode(config, (ItemSource)nodeObject, path);
	}
}
