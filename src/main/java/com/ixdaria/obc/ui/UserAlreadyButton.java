package com.ixdaria.obc.ui;

import com.ixdaria.afc.ui.JHoverButton;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * The registration wizard's "already a user?" link: a click goes back to the login.
 */
class UserAlreadyButton extends JHoverButton
{
	private final JRegistrationWizard wizard;

	UserAlreadyButton(JRegistrationWizard wizard, String text, Icon icon)
	{
		super(text, icon);
		this.wizard = wizard;
	}

	public void handleMouse(MouseEvent e)
	{
		JRegistrationWizard.handleUserAlreadyClick(wizard, e);
	}

	/**
	 * Shows its text in the messages the windows now speak; the language is switched through the
	 * wizard's language panel.
	 */
	public void setLanguage(String language)
	{
		setLabelText(UIResources.resources.getMessage("ALREADY_A_USER_QUESTION"));
	}
}
