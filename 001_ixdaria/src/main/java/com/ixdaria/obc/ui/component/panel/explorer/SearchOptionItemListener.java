/*
 * Passes an option change to the explorer only when an item became selected while a search is
 * active; deselection events are ignored.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SearchOptionItemListener implements ItemListener {

	private final JRestoreSearchExplorer explorer;

	SearchOptionItemListener(JRestoreSearchExplorer explorer) {
		this.explorer = explorer;
	}

	public void itemStateChanged(ItemEvent event) {
		if (event.getStateChange() == ItemEvent.SELECTED && this.explorer.searchActive) {
			this.explorer.onSearchOptionChanged(event);
		}
	}

}
