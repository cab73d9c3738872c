/*
 * VM node of the Hyper-V tree; HyperVTreeNode builds it from the third segment of a path under a
 * cluster or server node.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MSVMManager;

/**
 *	<p>Node representing a VM</p>
 * 
*/
public class VmTreeNode extends MSVMManager.VMNode
{
	private final JMSVMTreeExplorer explorer;

	public VmTreeNode(JMSVMTreeExplorer explorer, String np, String n)
	{
		super(np, n, n);
		this.explorer = explorer;
	}

}
