package com.ixdaria.obc.ui.window;

import com.ixdaria.backup.ChoiceItem;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Shows the settings of the backup set chosen in the settings dialog's combo box. Changes the
 * dialog makes itself while isUpdating is false are ignored.
 */
class JOBMSettingDialogBSetComboListener implements ItemListener
{
	private final JOBMSettingDialog dialog;

	JOBMSettingDialogBSetComboListener(JOBMSettingDialog dialog)
	{
		this.dialog = dialog;
	}

	public void itemStateChanged(ItemEvent e)
	{
		if (e.getStateChange() != ItemEvent.SELECTED || !dialog.isUpdating)
			return;
		Object item = e.getItem();
		if (item instanceof ChoiceItem)
			dialog.selectBackupSet(((ChoiceItem) item).getText());
	}
}
