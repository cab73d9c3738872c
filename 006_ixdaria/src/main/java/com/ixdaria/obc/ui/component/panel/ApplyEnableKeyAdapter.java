/*
 * Re-enables the restore filter panel's Apply button on each typed key, so any text edit can then
 * be applied.
 */
package com.ixdaria.obc.ui.component.panel;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ApplyEnableKeyAdapter extends KeyAdapter
{
	private final JRestoreFilterPanel panel;

	ApplyEnableKeyAdapter(JRestoreFilterPanel iadapter)
	{
		panel = iadapter;
	}

	public void keyTyped(KeyEvent e)
	{
		panel.jApplyButton.setEnabled(true);
	}
}
