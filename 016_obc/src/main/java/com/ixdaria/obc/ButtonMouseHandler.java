/*
 * Drives a ToggleButton's hovered and armed flags from mouse events and calls updateUI after each
 * change; every handler ignores events while the button is non-interactive or disabled.
 */
package com.ixdaria.obc;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ButtonMouseHandler extends MouseAdapter
{
	
	private final ToggleButton button;

	ButtonMouseHandler(ToggleButton toggleButton)
	{
		this.button = toggleButton;
	}

	public final void mouseEntered(MouseEvent e)
	{
		if ((!this.button.isInteractive()) || (!this.button.isEnabled()))
		{
			return;
		}

		//	Mouse is hovering over the button.
		this.button.hovered = true;
		this.button.updateUI();
	}

	public final void mouseExited(MouseEvent e)
	{
		if ((!this.button.isInteractive()) || (!this.button.isEnabled()))
		{
			return;
		}

		//	Mouse has left the button.
		this.button.hovered = false;
		this.button.updateUI();
	}

	public final void mousePressed(MouseEvent e)
	{
		if ((!this.button.isInteractive()) || (!this.button.isEnabled()))
		{
			return;
		}

		this.button.armed = true;
		this.button.hovered = true;
		this.button.updateUI();
	}

	public final void mouseReleased(MouseEvent e)
	{
		if ((!this.button.isInteractive()) || (!this.button.isEnabled()))
		{
			return;
		}

		this.button.armed = false;
		this.button.updateUI();

		// The release action fires only if the pointer is still over the button; a press dragged
		// off and released outside cleared hovered in mouseExited, so nothing triggers.
		if (this.button.hovered)
		{
			this.button.handleRelease(e);
		}
	}
}
