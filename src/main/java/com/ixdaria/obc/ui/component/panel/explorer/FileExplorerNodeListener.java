package com.ixdaria.obc.ui.component.panel.explorer;

/**
 * Shows the folder selected in the explorer's tree in its table.
 */
class FileExplorerNodeListener extends NodeEventAdapter
{
	private final JFileExplorer explorer;

	FileExplorerNodeListener(JFileExplorer explorer)
	{
		this.explorer = explorer;
	}

	public void onNodeSelected(ExplorerNode2 node)
	{
		explorer.setNode(node);
	}

	public void onSelectionCleared()
	{
		explorer.refreshView();
	}
}
