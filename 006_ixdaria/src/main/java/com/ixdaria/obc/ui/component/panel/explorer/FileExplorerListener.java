/*
 * Relays node selection to the file explorer's handleNodeSelected and relays refresh requests to
 * its refresh method.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

class FileExplorerListener extends ExplorerListenerAdapter
{
	private final JFileExplorer explorer;

	FileExplorerListener(JFileExplorer explorer)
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
