/*
 * Forwards the deselection of an item to BackupOptionsPanel.onItemDeselected. It does so only
 * while the panel's selector is enabled; selections, and any event on a disabled selector, are
 * ignored.
 */
package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemSelectionListener implements ItemListener {

	private final BackupOptionsPanel panel;

	ItemSelectionListener(BackupOptionsPanel panel) {
		this.panel = panel;
	}

	public final void itemStateChanged( ItemEvent event) {
		if (!this.panel.selector.isEnabled()) {
			return;
		}
		if (event.getStateChange() == ItemEvent.DESELECTED) {
			BackupOptionsPanel.onItemDeselected(this.panel);
		}
	}
}
