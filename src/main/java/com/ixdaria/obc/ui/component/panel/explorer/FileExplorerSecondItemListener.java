package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Passes a newly chosen page to the explorer, except while it rebuilds its combo boxes.
 */
class FileExplorerSecondItemListener implements ItemListener
{
	private final JFileExplorer explorer;

	FileExplorerSecondItemListener(JFileExplorer explorer)
	{
		this.explorer = explorer;
	}

	public void itemStateChanged(ItemEvent e)
	{
		if (e.getStateChange() == ItemEvent.SELECTED && explorer.comboListenersEnabled)
		{
			explorer.onPageNumChanged(e);
		}
	}
}
