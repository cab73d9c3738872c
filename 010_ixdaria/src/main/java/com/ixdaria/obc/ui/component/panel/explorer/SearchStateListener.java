/*
 * Forwards item selections to the explorer's handleItemChange only while its searchEnabled flag is
 * set; deselection events are dropped.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SearchStateListener implements ItemListener {
	private final JRestoreSearchExplorer parent;

	SearchStateListener(JRestoreSearchExplorer parent)
	{
		this.parent = parent;
	}

	public void itemStateChanged(ItemEvent event)
	{
		if (event.getStateChange() == ItemEvent.SELECTED && parent.searchEnabled)
		{
			parent.handleItemChange(event);
		}
	}
}
