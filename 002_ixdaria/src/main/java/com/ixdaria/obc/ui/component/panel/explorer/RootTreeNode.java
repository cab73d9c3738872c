/*
 * Root of the Hyper-V tree, built with node type ROOT_TYPE and the root text for both of the last
 * two arguments; getLabel returns its name.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MSVMManager;

/**
 *	<p>Root of the tree node</p>
 * 
*/
public class RootTreeNode extends MSVMManager.Node
{
	private final JMSVMTreeExplorer explorer;

	public RootTreeNode(JMSVMTreeExplorer explorer, String root)
	{
		super("", "ROOT_TYPE", root, root);
		this.explorer = explorer;
	}

	public String getLabel()
	{
		return getName();
	}
}
