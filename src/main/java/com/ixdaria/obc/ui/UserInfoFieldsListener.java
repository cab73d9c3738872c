package com.ixdaria.obc.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Any edit of the registration wizard's fields checks again whether its OK can be pressed.
 */
class UserInfoFieldsListener implements DocumentListener
{
	private final JRegistrationWizard wizard;

	UserInfoFieldsListener(JRegistrationWizard wizard)
	{
		this.wizard = wizard;
	}

	public void insertUpdate(DocumentEvent e)
	{
		JRegistrationWizard.refreshOkButtonState(wizard);
	}

	public void removeUpdate(DocumentEvent e)
	{
		JRegistrationWizard.refreshOkButtonState(wizard);
	}

	public void changedUpdate(DocumentEvent e)
	{
		JRegistrationWizard.refreshOkButtonState(wizard);
	}
}
