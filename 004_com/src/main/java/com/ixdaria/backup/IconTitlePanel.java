/*
 * Title panel that replaces its parent's layout with the icon in grid column 0 and the title label
 * in column 1, which takes the spare width. Layout failures are printed, and the icon is set
 * afterwards either way.
 */
package com.ixdaria.backup;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.Icon;

public abstract class IconTitlePanel extends TitlePanel
{
	public IconTitlePanel(String title, Icon icon)
	{
		super(title);

		try
		{
			layoutComponents();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		setIcon(icon);
	}

	private final void layoutComponents()
	{
		removeAll();

		add(iconLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(2, 5, 0, 0), 0, 0));
		add(titleLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 9, 0, 12), 0, 0));
	}
}
