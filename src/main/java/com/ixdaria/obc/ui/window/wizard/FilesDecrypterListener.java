package com.ixdaria.obc.ui.window.wizard;

/**
 * Told the folder chosen in the decrypter of the decrypt files wizard; the permission box is
 * enabled as in the restore wizard.
 */
class FilesDecrypterListener extends RestorePathListener
{
	FilesDecrypterListener(JDecryptFilesWizardDialog owner)
	{
		super(owner);
	}
}
