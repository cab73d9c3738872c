package com.ixdaria.obc.ui.component.panel;

/**
 * The backup filter page: the set's filters, which can be added, changed and removed.
 */
public class JOBMFilterSettingPanel extends JOBMAttributeSettingPanel
{
	public JOBMFilterSettingPanel()
	{
		super();
		addList("FILTER", "BACKUP_FILTER", true);
	}

	public static JOBMSettingPanel create()
	{
		return new JOBMFilterSettingPanel();
	}
}
