package com.ixdaria.obc.ui.window;

import com.ixdaria.obc.ui.component.JSettingCtrlButton;

import javax.swing.Icon;

/**
 * The settings dialog's button of its backup source page.
 */
class JOBMSettingDialogSourceButton extends JSettingCtrlButton
{
	private final JOBMSettingDialog dialog;

	JOBMSettingDialogSourceButton(JOBMSettingDialog dialog, String text, Icon icon)
	{
		super(text, icon);
		this.dialog = dialog;
	}

	protected void performButtonAction()
	{
		dialog.showSourcePanel();
	}
}
