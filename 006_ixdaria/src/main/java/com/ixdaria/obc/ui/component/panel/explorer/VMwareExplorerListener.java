/*
 * Relays node selection to the VMware explorer's handleNodeSelected and relays refresh requests to
 * its refresh method.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

class VMwareExplorerListener extends ExplorerListenerAdapter
{
	private final JVMwareExplorer explorer;

	VMwareExplorerListener(JVMwareExplorer explorer)
	{
		this.explorer = explorer;
	}

	public void onNodeSelected(ExplorerTreeNode node)
	{
		explorer.handleNodeSelected(node);
	}

	public void onRefresh()
	{
		explorer.refresh();
	}
}
