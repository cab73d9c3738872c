package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ComboItemListener implements ItemListener
{
	private final FormField owner;
	
	ComboItemListener(FormField owner)
	{
		this.owner = owner;
	}
	
	public final void itemStateChanged(ItemEvent ie)
	{
		// Deselect events are skipped, so each change of selection acts once.
		if(ie.getStateChange() != ItemEvent.SELECTED) return;
		
		// An item has been selected. Publish this item
		NamedValue nv = (NamedValue )ie.getItem();
		// The value is published before the dependent field is reset.
		owner.set(nv.getName());
		
		// Reset the dependent form field
		FormField.getDependentField(owner).reset(null);
	}
}
