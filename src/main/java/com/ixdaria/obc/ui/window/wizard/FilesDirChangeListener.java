package com.ixdaria.obc.ui.window.wizard;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Enables the wizard's Next button while a path to the files is entered.
 */
class FilesDirChangeListener implements DocumentListener
{
	private final JDecryptFilesWizardDialog owner;

	FilesDirChangeListener(JDecryptFilesWizardDialog owner)
	{
		this.owner = owner;
	}

	public void insertUpdate(DocumentEvent e)
	{
		JDecryptFilesWizardDialog.refreshNextButton(owner);
	}

	public void removeUpdate(DocumentEvent e)
	{
		JDecryptFilesWizardDialog.refreshNextButton(owner);
	}

	public void changedUpdate(DocumentEvent e)
	{
		JDecryptFilesWizardDialog.refreshNextButton(owner);
	}
}
