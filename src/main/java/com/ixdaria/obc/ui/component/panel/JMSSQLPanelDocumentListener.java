package com.ixdaria.obc.ui.component.panel;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Passes edits of the password field to the panel, but not the text the panel sets itself (the
 * mask or the shown password) while it swaps them.
 */
class JMSSQLPanelDocumentListener implements DocumentListener
{
	private final JMSSQLPanel panel;

	JMSSQLPanelDocumentListener(JMSSQLPanel panel)
	{
		this.panel = panel;
	}

	public void insertUpdate(DocumentEvent e)
	{
		if (panel.updatingPassword)
			panel.onPasswordChanged(e);
	}

	public void removeUpdate(DocumentEvent e)
	{
		if (panel.updatingPassword)
			panel.onPasswordChanged(e);
	}

	public void changedUpdate(DocumentEvent e)
	{
	}
}
