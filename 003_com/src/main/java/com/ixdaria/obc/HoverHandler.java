/*
 * Tracks whether the mouse is over a TextField by setting its hovered flag and repainting; while
 * the field is disabled, enter and exit events are ignored and the flag keeps its last value.
 */
package com.ixdaria.obc;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class HoverHandler extends MouseAdapter
{
	private final TextField component;

	HoverHandler(TextField component)
	{
		this.component = component;
	}

	public final void mouseEntered( MouseEvent me)
	{
		if ( this.component.isEnabled())
		{
			this.component.hovered = true;
			this.component.repaint();
		}
	}

	public final void mouseExited( MouseEvent me)
	{
		if ( this.component.isEnabled())
		{
			this.component.hovered = false;
			this.component.repaint();
		}
	}
}
