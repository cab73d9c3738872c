package com.ixdaria.obc.ui.window.wizard;

/**
 * Told the folder chosen in the decrypter of the local copy wizard; the permission box is enabled
 * as in the restore wizard.
 */
class LocalCopyDecrypterListener extends RestorePathListener
{
	LocalCopyDecrypterListener(JDecryptLocalCopyWizardDialog owner)
	{
		super(owner);
	}
}
