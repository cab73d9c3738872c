package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Passes the state changes of the mask check box to its encryption key panel.
 */
class MaskToggleListener implements ItemListener
{
	private final EncryptionKeyPanel panel;

	MaskToggleListener(EncryptionKeyPanel panel)
	{
		this.panel = panel;
	}

	public final void itemStateChanged(ItemEvent event)
	{
		EncryptionKeyPanel.handleMaskToggle(panel, event);
	}
}
