package com.ixdaria.obc.ui.window;

import com.ixdaria.obc.ui.component.JSettingCtrlButton;

import javax.swing.Icon;

/**
 * The settings dialog's button of its backup filter page.
 */
class JOBMSettingDialogFilterButton extends JSettingCtrlButton
{
	private final JOBMSettingDialog dialog;

	JOBMSettingDialogFilterButton(JOBMSettingDialog dialog, String text, Icon icon)
	{
		super(text, icon);
		this.dialog = dialog;
	}

	protected void performButtonAction()
	{
		dialog.showFilterPanel();
	}
}
