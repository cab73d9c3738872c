/*
 * A restore wizard that takes its restore set from UploadBase index 0 instead of from a list
 * selection. When asked to return to the backup set step, it shows source step 1 and hides Back.
 */
package com.ixdaria.obc.ui.window.wizard;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.ui.UploadBase;

import java.awt.Dialog;
import java.awt.Frame;

public class JACBRestoreWizardDialog extends JRestoreWizardDialog
{
	public JACBRestoreWizardDialog()
	{
		super();
	}

	public JACBRestoreWizardDialog(Frame owner)
	{
		super(owner);
	}

	public JACBRestoreWizardDialog(Dialog owner)
	{
		super(owner);
	}

	protected BackupSet getSelectedRestoreSet()
	{
		return UploadBase.getBackupSet(0);
	}
	
	protected void returnToBackupSetStep()
	{
		// Return to source page
		showSourceStep(1);
		// Hide Back button
		jPreviousButton.setVisible(false);
	}
}
