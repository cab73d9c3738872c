/*
 * Sets and clears the highlighted flag of a GradientTextField as the mouse enters and leaves it,
 * and repaints the field each time.
 */
package com.ixdaria.obc;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Highlights a GradientTextField while the mouse is over it.
 */
class TextFieldMouseListener extends MouseAdapter
{
	private final GradientTextField field;

	TextFieldMouseListener(GradientTextField field)
	{
		this.field = field;
	}

	public final void mouseEntered(MouseEvent e)
	{
		// A disabled field is never highlighted, but mouseExited still clears the flag.
		if (!field.isEnabled()) return;
		field.highlighted = true;
		field.repaint();
	}

	public final void mouseExited(MouseEvent e)
	{
		field.highlighted = false;
		field.repaint();
	}
}
