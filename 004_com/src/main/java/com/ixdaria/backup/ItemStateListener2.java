/*
 * Forwards every item state change to the static EncryptionSettingsPanel.handleNoEncryptionEvent,
 * passing along the panel given at construction together with the event.
 */
package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemStateListener2
	implements ItemListener
{

	ItemStateListener2( final EncryptionSettingsPanel encryptionsettingspanel )
	{
		panel = encryptionsettingspanel;
	}

	public final void itemStateChanged( final ItemEvent itemevent )
	{
		EncryptionSettingsPanel.handleNoEncryptionEvent( panel, itemevent );
	}

	private final EncryptionSettingsPanel panel;
}
