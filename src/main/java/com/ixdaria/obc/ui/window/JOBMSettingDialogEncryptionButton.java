/*
 * Keeps the settings dialog it was built with and, when its button action runs, switches that
 * dialog to the encryption page; text and icon go unchanged to the base button.
 */
package com.ixdaria.obc.ui.window;

import com.ixdaria.obc.ui.component.JSettingCtrlButton;

import javax.swing.Icon;

/**
 * The settings dialog's button of its encryption page.
 */
class JOBMSettingDialogEncryptionButton extends JSettingCtrlButton
{
	private final JOBMSettingDialog dialog;

	JOBMSettingDialogEncryptionButton(JOBMSettingDialog dialog, String text, Icon icon)
	{
		super(text, icon);
		this.dialog = dialog;
	}

	protected void performButtonAction()
	{
		dialog.showEncryptionPanel();
	}
}
