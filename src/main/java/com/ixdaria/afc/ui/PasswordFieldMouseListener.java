package com.ixdaria.afc.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Tells a JIxdariaPasswordField when the mouse enters and leaves it.
 */
public class PasswordFieldMouseListener extends MouseAdapter
{
	private final JIxdariaPasswordField field;

	public PasswordFieldMouseListener(JIxdariaPasswordField field)
	{
		this.field = field;
	}

	public void mouseEntered(MouseEvent e)
	{
		field.onMouseEnter(e);
	}

	public void mouseExited(MouseEvent e)
	{
		field.onMouseExit(e);
	}
}
