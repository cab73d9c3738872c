package com.ixdaria.obc.ui.component.panel.explorer;

/**
 * <code>NodeEventAdapter</code> implements the <code>NodeSelectionListener</code> for the
 * convenience of use.
 */
public abstract class NodeEventAdapter implements NodeSelectionListener
{
	public void onNodeSelected(ExplorerNode2 node)
	{
	}

	public void onSelectionCleared()
	{
	}
}
