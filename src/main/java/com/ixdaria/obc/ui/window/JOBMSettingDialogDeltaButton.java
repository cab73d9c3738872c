package com.ixdaria.obc.ui.window;

import com.ixdaria.obc.ui.component.JSettingCtrlButton;

import javax.swing.Icon;

/**
 * The settings dialog's button of its in-file delta page.
 */
class JOBMSettingDialogDeltaButton extends JSettingCtrlButton
{
	private final JOBMSettingDialog dialog;

	JOBMSettingDialogDeltaButton(JOBMSettingDialog dialog, String text, Icon icon)
	{
		super(text, icon);
		this.dialog = dialog;
	}

	protected void performButtonAction()
	{
		dialog.showDeltaPanel();
	}
}
