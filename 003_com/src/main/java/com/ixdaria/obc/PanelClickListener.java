/*
 * An IconButton3 whose mouse handler calls removeCustomPath on the CdpSettingsPanel it was built
 * with.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class PanelClickListener extends IconButton3
{
	private final CdpSettingsPanel owner;

	PanelClickListener(CdpSettingsPanel panel, String text, Icon icon)
	{
		super(text,icon);
		this.owner = panel;
	}

	public final void handleMouse(MouseEvent event)
	{
		this.owner.removeCustomPath();
	}
}
