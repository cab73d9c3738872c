package com.ixdaria.afc.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Tells a JIxdariaPasswordField when the user changes its text. Changes the field makes itself
 * to show or mask the text (while updatingText is off) are not passed on, so the password is kept.
 */
public class PasswordFieldDocumentListener implements DocumentListener
{
	private final JIxdariaPasswordField field;

	public PasswordFieldDocumentListener(JIxdariaPasswordField field)
	{
		this.field = field;
	}

	public void insertUpdate(DocumentEvent e)
	{
		changed(e);
	}

	public void removeUpdate(DocumentEvent e)
	{
		changed(e);
	}

	public void changedUpdate(DocumentEvent e)
	{
		changed(e);
	}

	private void changed(DocumentEvent e)
	{
		if (field.updatingText)
			field.onDocumentChanged(e);
	}
}
