/*
 * Recomputes retention via updateRetention on every item event, both selection and deselection, of
 * the component it is attached to.
 */
package com.ixdaria.obc.ui.component.panel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class RetentionRefreshListener implements ItemListener
{
	private final JOBMRetentionSettingPanel panel;

	RetentionRefreshListener(JOBMRetentionSettingPanel panel)
	{
		this.panel = panel;
	}

	public void itemStateChanged(ItemEvent e)
	{
		panel.updateRetention();
	}
}
