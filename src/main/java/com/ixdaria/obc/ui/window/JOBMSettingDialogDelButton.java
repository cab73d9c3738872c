package com.ixdaria.obc.ui.window;

import com.ixdaria.obc.ui.component.JDelFunctionButton;

/**
 * The settings dialog's button that removes the selected backup set.
 */
class JOBMSettingDialogDelButton extends JDelFunctionButton
{
	private final JOBMSettingDialog dialog;

	JOBMSettingDialogDelButton(JOBMSettingDialog dialog)
	{
		super();
		this.dialog = dialog;
	}

	protected void performButtonAction()
	{
		dialog.removeBackupSet();
	}
}
