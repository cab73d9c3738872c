package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemChangeListener4 implements ItemListener 
{
	private final ProxySettingsPanel owner;

	ItemChangeListener4 (ProxySettingsPanel panel)
	{
		owner = panel;
	}

	public final void itemStateChanged (ItemEvent ie)
	{
		// Only selections made while the owner is listening resync the protocol field.
		if (ie.getStateChange () == ItemEvent.SELECTED && owner.listening) 
		{
                ProxySettingsPanel.onHostSelected (owner);
		}
	}
}
