package com.ixdaria.obc.ui.component.panel.explorer;

/**
 * Forwards node events to a {@link JLotusExplorer}.
 */
class LotusExplorerCallback extends NodeEventAdapter
{
	private final JLotusExplorer explorer;

	/**
	 *
	 * @param explorer a {@link JLotusExplorer} instance.
	 */
	LotusExplorerCallback(JLotusExplorer explorer)
	{
		// Every callback forwards to this one explorer.
		this.explorer = explorer;
	}

	/**
	 * To be called when a node is selected.
	 *
	 * @param node the selected node.
	 */
	public void onNodeSelected(ExplorerNode2 node)
	{
		explorer.onNodeSelected(node);
	}

	/**
	 * To be called from the callback when selection is cleared.
	 */
	public void onSelectionCleared()
	{
		// Clearing the selection refreshes the whole view. No node is passed on.
		explorer.refreshView();
	}
}
