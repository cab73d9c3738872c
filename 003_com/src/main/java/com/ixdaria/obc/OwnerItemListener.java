/*
 * Forwards every item state change, together with the panel given at construction, to
 * EncryptionPanel2.customKeyToggled.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class OwnerItemListener implements ItemListener
{
	private final EncryptionPanel2 owner;

	OwnerItemListener(EncryptionPanel2 o)
	{
		owner = o;
	}

	public final void itemStateChanged(ItemEvent e)
	{
		EncryptionPanel2.customKeyToggled(owner, e);
	}
}
