/*
 * Holds explorer listeners and notifies them of node selection and refresh requests. Listeners are
 * called in the order they were added. A listener added twice is called twice.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.ChangeNotifier;

import java.util.EventListener;
import java.util.LinkedList;

public class ExplorerListenerList implements ChangeNotifier
{
	private LinkedList listeners = new LinkedList();

	public void fireNodeSelected(ExplorerTreeNode node)
	{
		for (int i = 0; i < listeners.size(); i++)
		{
			((ExplorerListener)listeners.get(i)).onNodeSelected(node);
		}
	}

	public void fireRefresh()
	{
		for (int i = 0; i < listeners.size(); i++)
		{
			((ExplorerListener)listeners.get(i)).onRefresh();
		}
	}

	/**
	 * Any EventListener is accepted here, but each one must implement ExplorerListener, because
	 * both fire methods cast every entry to that type.
	 */
	public void addListener(EventListener listener)
	{
		listeners.add(listener);
	}
}
