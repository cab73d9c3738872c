package com.ixdaria.backup;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * The mouse handling of an AbstractClickablePanel: keeps its hover and press state and calls its
 * onClick when the left button is released over the pressed panel.
 */
class PanelMouseListener extends MouseAdapter
{
	private final AbstractClickablePanel panel;

	/** Whether the mouse is over the panel, whatever its enabled state. */
	private boolean inside = false;

	PanelMouseListener(AbstractClickablePanel panel)
	{
		this.panel = panel;
	}

	public final void mouseEntered(MouseEvent e)
	{
		inside = true;
		if (!panel.isEnabled()) return;
		panel.hovered = true;
		panel.repaint();
	}

	public final void mouseExited(MouseEvent e)
	{
		inside = false;
		panel.hovered = false;
		panel.repaint();
	}

	public final void mousePressed(MouseEvent e)
	{
		if (!panel.isEnabled() || e.getButton() != MouseEvent.BUTTON1) return;
		panel.pressed = true;
		panel.repaint();
	}

	public final void mouseReleased(MouseEvent e)
	{
		boolean click = panel.pressed && inside && panel.isEnabled() && panel.clickable && panel.isClickable();
		panel.pressed = false;
		panel.repaint();
		if (click) panel.onClick(e);
	}
}
