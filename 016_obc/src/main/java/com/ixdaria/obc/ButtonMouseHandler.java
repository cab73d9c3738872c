package com.ixdaria.obc;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ButtonMouseHandler extends MouseAdapter
{
	
	private final ToggleButton b;

	ButtonMouseHandler(ToggleButton toggleButton)
	{
		this.b = toggleButton;
	}

	public final void mouseEntered(MouseEvent e)
	{
		// While the button is non-interactive or disabled, events are ignored and the hover and
		// armed state stays unchanged.
		if ((!this.b.isInteractive()) || (!this.b.isEnabled()))
		{
			return;
		}

		//	Mouse is hovering over the button.
		this.b.hovered = true;
		this.b.updateUI();
	}

	public final void mouseExited(MouseEvent e)
	{
		if ((!this.b.isInteractive()) || (!this.b.isEnabled()))
		{
			return;
		}

		//	Mouse has left the button.
		this.b.hovered = false;
		this.b.updateUI();
	}

	public final void mousePressed(MouseEvent e)
	{
		if ((!this.b.isInteractive()) || (!this.b.isEnabled()))
		{
			return;
		}

		this.b.armed = true;
		this.b.hovered = true;
		this.b.updateUI();
	}

	public final void mouseReleased(MouseEvent e)
	{
		if ((!this.b.isInteractive()) || (!this.b.isEnabled()))
		{
			return;
		}

		this.b.armed = false;
		this.b.updateUI();

		// The action fires only if the pointer is still over the button at release. Dragging off
		// before releasing cancels it.
		if (this.b.hovered)
		{
			this.b.handleRelease(e);
		}
	}
}
