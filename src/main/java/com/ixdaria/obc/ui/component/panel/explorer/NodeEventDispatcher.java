package com.ixdaria.obc.ui.component.panel.explorer;

import java.util.ArrayList;

/**
 * Tells a tree explorer's selection listeners of a selected node, or that a refresh left no
 * node selected.
 */
public class NodeEventDispatcher
{
	protected ArrayList listeners = new ArrayList();

	public synchronized void addListener(NodeSelectionListener l)
	{
		if (l != null && !listeners.contains(l))
		{
			listeners.add(l);
		}
	}

	protected synchronized NodeSelectionListener[] getListeners()
	{
		return (NodeSelectionListener[]) listeners.toArray(new NodeSelectionListener[listeners.size()]);
	}

	public void notifyNodeSelected(ExplorerNode2 node)
	{
		NodeSelectionListener[] list = getListeners();
		for (int i = 0; i < list.length; i++)
		{
			list[i].onNodeSelected(node);
		}
	}

	public void notifyRefresh()
	{
		NodeSelectionListener[] list = getListeners();
		for (int i = 0; i < list.length; i++)
		{
			list[i].onSelectionCleared();
		}
	}
}
