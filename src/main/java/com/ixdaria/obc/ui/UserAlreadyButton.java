package com.ixdaria.obc.ui;

import com.ixdaria.afc.ui.JHoverButton;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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
		// The hover label asks for no height of its own (it takes the row's), and this link has no
		// icon to give the row one: the link is a line of its text high, the label filling it.
		preferredHeight = jTextLabel.getFontMetrics(jTextLabel.getFont()).getHeight();
		GridBagLayout layout = (GridBagLayout) getLayout();
		GridBagConstraints constraints = layout.getConstraints(jTextLabel);
		constraints.fill = GridBagConstraints.VERTICAL;
		constraints.weighty = 1.0;
		layout.setConstraints(jTextLabel, constraints);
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
