package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.obc.ui.component.JTextIconButton;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * The Advanced button of the Mac file panel: opens the full file explorer.
 */
class AdvancedButton extends JTextIconButton
{
	private final JMacFileBuSrcPanel panel;

	AdvancedButton(JMacFileBuSrcPanel panel, String text, Icon icon)
	{
		super(text, icon);
		this.panel = panel;
	}

	protected void processActionPerformed(ActionEvent e)
	{
		panel.browseFiles();
	}
}
