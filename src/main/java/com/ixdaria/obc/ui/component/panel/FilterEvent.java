package com.ixdaria.obc.ui.component.panel;

import java.util.ArrayList;

/**
 * Keeps the FilterListeners of a filter panel and tells each of them when the filter changes.
 */
public class FilterEvent
{
	private ArrayList listeners = new ArrayList();

	public synchronized void addFilterListener(FilterListener listener)
	{
		listeners.add(listener);
	}

	public synchronized void fireFilterChanged()
	{
		for (int i = 0; i < listeners.size(); i++)
			((FilterListener) listeners.get(i)).filterChanged();
	}
}
