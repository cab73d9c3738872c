package com.ixdaria.obc.ui.window;

import javax.swing.JPanel;

/**
 * The settings dialog's left-hand column holding the backup set chooser and the page
 * buttons; the dialog lays it out.
 */
class JOBMSettingDialogCtrlPanel extends JPanel
{
	JOBMSettingDialogCtrlPanel(JOBMSettingDialog dialog)
	{
		super();
	}
}
