/*
 * Forwards each item state change from the component it listens to into the static
 * handleCustomToggled method of the encryption settings panel it was created with.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemStateListener implements ItemListener {
	private final EncryptionSettingsPanel panel;

	ItemStateListener(EncryptionSettingsPanel mypanel) {
		panel = mypanel;
	}

	public final void itemStateChanged(ItemEvent itemevent) {
		EncryptionSettingsPanel.handleCustomToggled(panel, itemevent);
	}
}
