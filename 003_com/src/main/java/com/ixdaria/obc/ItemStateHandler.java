/*
 * Forwards every item state change to the owning options panel's static notifyModeChanged.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemStateHandler implements ItemListener{
	private final BackupOptionsPanel owner;
	
	ItemStateHandler(BackupOptionsPanel owner)
	{
		this.owner = owner;
	}
	
	public final void itemStateChanged(ItemEvent ie)
	{
		BackupOptionsPanel.notifyModeChanged(this.owner, ie);
	}		
}
