/*
 * Button for the restore wizard's advanced options; it keeps its owning wizard and, on each click,
 * asks that wizard to open the advanced options dialog.
 */
package com.ixdaria.obc.ui.window.wizard;

import com.ixdaria.obc.ui.component.JTextIconButton;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class JRestoreWizardDialog$11
	extends JTextIconButton
{
	private final JRestoreWizardDialog owner;

	JRestoreWizardDialog$11(JRestoreWizardDialog owner, String text, Icon icon)
	{
		super(text, icon);
		this.owner = owner;
	}

	public void onClick(MouseEvent e)
	{
		owner.showAdvancedOptions();
	}
}
