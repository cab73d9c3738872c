package com.ixdaria.obc.ui.window;

import com.ixdaria.obc.ui.component.JAddFunctionButton;

/**
 * The settings dialog's button that opens the new backup set wizard.
 */
class JOBMSettingDialogAddButton extends JAddFunctionButton
{
	private final JOBMSettingDialog dialog;

	JOBMSettingDialogAddButton(JOBMSettingDialog dialog)
	{
		super();
		this.dialog = dialog;
	}

	protected void performButtonAction()
	{
		dialog.showNewBackupSetWizard();
	}
}
