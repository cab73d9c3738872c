/*
 * Document listener that forwards text insertions and removals to
 * PreBackupPanel.handleDocumentEvent, but only while PreBackupPanel.isSuppressEvents returns true
 * for its panel; attribute changes are ignored.
 */
package com.ixdaria.obc;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class ProxyDocumentListener implements DocumentListener {
	ProxyDocumentListener(PreBackupPanel inPanel) {
		panel = inPanel;
	}

	public final void insertUpdate(DocumentEvent e) {
		if (PreBackupPanel.isSuppressEvents(panel)) {
			PreBackupPanel.handleDocumentEvent(panel, e);
		}
	}

	public final void removeUpdate(DocumentEvent e) {
		if (PreBackupPanel.isSuppressEvents(panel)) {
			PreBackupPanel.handleDocumentEvent(panel, e);
		}
	}

	public final void changedUpdate(DocumentEvent e) {
	}

	private final PreBackupPanel panel;
}
