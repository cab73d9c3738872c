package com.ixdaria.obc;

import javax.swing.Icon;

import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;

/**
 * A settings section: an icon and a title over a line, then its content.
 */
public class TitledPanel extends JDefaultTitledLineBorderPanel
{
	public TitledPanel(String title, Icon icon)
	{
		super(title, icon);
	}
}
