/*
 * Forwards only selection events, not deselections, from the component it listens to, to the
 * owning FormField's onItemSelected.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SelectionListener2 implements ItemListener
{
	private final FormField owner;

	SelectionListener2(FormField owner)
	{
		this.owner = owner;
	}

	public final void itemStateChanged(ItemEvent event)
	{
		if(event.getStateChange() == ItemEvent.SELECTED)
			owner.onItemSelected();
	}
}
