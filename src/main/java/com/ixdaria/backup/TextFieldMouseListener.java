package com.ixdaria.backup;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Keeps the hover state of a GradientTextField, which paints its inner line while hovered.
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
		if (!field.isEnabled()) return;
		field.hovered = true;
		field.repaint();
	}

	public final void mouseExited(MouseEvent e)
	{
		field.hovered = false;
		field.repaint();
	}
}
