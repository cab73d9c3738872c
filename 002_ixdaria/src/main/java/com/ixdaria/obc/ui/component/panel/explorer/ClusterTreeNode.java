/*
 * Cluster node of the Hyper-V tree that keeps a reference to the explorer that created it.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MSVMManager;

/**
 *	<p>Node representing a failover cluster</p>
*/
public class ClusterTreeNode extends MSVMManager.ClusterNode
{
	private final JMSVMTreeExplorer explorer;

	public ClusterTreeNode(JMSVMTreeExplorer explorer, String n)
	{
		super(n);
		this.explorer = explorer;
	}
}
