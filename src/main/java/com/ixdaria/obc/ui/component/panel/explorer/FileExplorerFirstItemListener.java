package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Passes a newly chosen items a page to the explorer, except while it rebuilds its combo boxes.
 */
class FileExplorerFirstItemListener implements ItemListener
{
	private final JFileExplorer explorer;

	FileExplorerFirstItemListener(JFileExplorer explorer)
	{
		this.explorer = explorer;
	}

	public void itemStateChanged(ItemEvent e)
	{
		if (e.getStateChange() == ItemEvent.SELECTED && explorer.comboListenersEnabled)
		{
			explorer.onItemNumChanged(e);
		}
	}
}
