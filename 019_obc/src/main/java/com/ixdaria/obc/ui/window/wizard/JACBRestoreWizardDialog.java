/*
 * Restore wizard that takes its default source from the first entry of
 * WizardPanels.getBackupParams and opens directly on page 1 instead of page 0.
 */
package com.ixdaria.obc.ui.window.wizard;

import com.ixdaria.obc.BackupParams;
import com.ixdaria.obc.ui.WizardPanels;

import java.awt.Dialog;
import java.awt.Frame;

/**
 * <b>JACBRestoreWizardDialog</b> extends <b>JRestoreWizardDialog</b> and starts at the source page.
 *
 */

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

	protected BackupParams createDefaultSource()
	{
		return WizardPanels.getBackupParams(0);
	}
	
	protected void showFirstPage()
	{
        // start at the source page
        gotoPage(1);
        // Page 1 is the first page shown here, so there is no earlier page for the Previous button
        // to return to.
        jPreviousButton.setVisible(false);
	}

}
