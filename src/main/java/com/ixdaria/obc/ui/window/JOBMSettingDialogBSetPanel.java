package com.ixdaria.obc.ui.window;

import javax.swing.JPanel;

/**
 * The settings dialog's row with the backup set combo box and its add and remove buttons;
 * the dialog lays it out.
 */
class JOBMSettingDialogBSetPanel extends JPanel
{
	JOBMSettingDialogBSetPanel(JOBMSettingDialog dialog)
	{
		super();
	}
}
