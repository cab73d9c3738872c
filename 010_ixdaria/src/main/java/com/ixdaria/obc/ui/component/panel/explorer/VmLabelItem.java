package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.obc.VmFileList;

/**
 * Placeholder entry for a VM that is known only by its label.
 * Loading does nothing; the label is used as both name and description.
 */
public class VmLabelItem extends VmFileList
{
	/**
	 * Both fields come straight from the constructor; VmTreeNode passes the same label for each.
	 */
	protected String name;
	protected String description;

	private final JVMwareTreeExplorer parent;

	public VmLabelItem(JVMwareTreeExplorer parent, String name, String description)
	{
		// parent must not be null, because its vmAccessor is read before anything else.
		super("", parent.vmAccessor);
		this.parent = parent;
		this.name = name;
		this.description = description;
	}

	public void loadInfo() {}
	public void loadFilePaths() {}

	public String getDisplayName() {return name;}
	/**
	 * Returns the description, which VmTreeNode.getDisplayName shows as the node's name.
	 */
	public String getUuidIfLoaded() {return description;}
}
