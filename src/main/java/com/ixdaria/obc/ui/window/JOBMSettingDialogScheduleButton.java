/*
 * Keeps the settings dialog it was built with and, when its button action runs, switches that
 * dialog to the schedule page; text and icon go unchanged to the base button.
 */
package com.ixdaria.obc.ui.window;

import com.ixdaria.obc.ui.component.JSettingCtrlButton;

import javax.swing.Icon;

/**
 * The settings dialog's button of its backup schedule page.
 */
class JOBMSettingDialogScheduleButton extends JSettingCtrlButton
{
	private final JOBMSettingDialog dialog;

	JOBMSettingDialogScheduleButton(JOBMSettingDialog dialog, String text, Icon icon)
	{
		super(text, icon);
		this.dialog = dialog;
	}

	protected void performButtonAction()
	{
		dialog.showSchedulePanel();
	}
}
