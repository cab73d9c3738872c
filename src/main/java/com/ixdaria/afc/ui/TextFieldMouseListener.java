package com.ixdaria.afc.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Marks a JIxdariaTextField as interactive while the mouse is over it, so its border shows the
 * rollover line; a disabled field is left alone.
 */
public class TextFieldMouseListener extends MouseAdapter
{
	private final JIxdariaTextField field;

	public TextFieldMouseListener(JIxdariaTextField field)
	{
		this.field = field;
	}

	public void mouseEntered(MouseEvent e)
	{
		if (!field.isEnabled())
			return;
		field.interactive = true;
		field.repaint();
	}

	public void mouseExited(MouseEvent e)
	{
		field.interactive = false;
		field.repaint();
	}
}
