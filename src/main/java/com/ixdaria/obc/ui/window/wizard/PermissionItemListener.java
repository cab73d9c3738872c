package com.ixdaria.obc.ui.window.wizard;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Passes the changes of the restore wizard's permission check box to the wizard.
 */
class PermissionItemListener implements ItemListener
{
	private final JRestoreWizardDialog owner;

	PermissionItemListener(JRestoreWizardDialog owner)
	{
		this.owner = owner;
	}

	public void itemStateChanged(ItemEvent e)
	{
		JRestoreWizardDialog.handlePermissionItemChanged(owner, e);
	}
}
