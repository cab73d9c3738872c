package com.ixdaria.afc.ui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * Tells a JIxdariaPasswordField when it gains and loses the focus, so it can show or mask its
 * text.
 */
public class PasswordFieldFocusListener implements FocusListener
{
	private final JIxdariaPasswordField field;

	public PasswordFieldFocusListener(JIxdariaPasswordField field)
	{
		this.field = field;
	}

	public void focusGained(FocusEvent e)
	{
		field.onFocusGained(e);
	}

	public void focusLost(FocusEvent e)
	{
		field.onFocusLost(e);
	}
}
