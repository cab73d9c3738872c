package com.ixdaria.backup;

import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;

import javax.swing.Icon;

/**
 * A settings section under its icon and title (see JDefaultTitledLineBorderPanel), under the name
 * the backup dialogs use.
 */
public class IconTabPanel extends JDefaultTitledLineBorderPanel
{
	public IconTabPanel(String title)
	{
		super(title, null);
	}

	public IconTabPanel(String title, Icon icon)
	{
		super(title, icon);
	}

	public IconTabPanel(String title, Icon icon, int gap)
	{
		super(title, icon, gap);
	}
}
