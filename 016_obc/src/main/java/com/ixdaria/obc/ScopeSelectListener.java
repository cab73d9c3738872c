package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

//refreshes the owner's option panel when an option becomes selected
class ScopeSelectListener implements ItemListener
{
	private final ScopeSettingsPanel owner;

	ScopeSelectListener(ScopeSettingsPanel owner)
	{
		this.owner = owner;
	}

	public final void itemStateChanged(ItemEvent event)
	{
		if (event.getStateChange() == ItemEvent.SELECTED)
		{
			owner.updateOptionPanel();
		}
	}
}
