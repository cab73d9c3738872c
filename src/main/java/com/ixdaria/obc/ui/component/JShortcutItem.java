package com.ixdaria.obc.ui.component;

import java.awt.FlowLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A shortcut to a well-known folder in a backup source panel: its icon and name.
 */
public class JShortcutItem extends JPanel
{
	protected JLabel jItemLabel = new JLabel();

	public JShortcutItem(Icon icon, String displayName)
	{
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		jItemLabel.setIcon(icon);
		jItemLabel.setText(displayName);
		add(jItemLabel);
	}

	/**
	 * Enables or disables the item together with its label.
	 */
	public void setItemEnabled(boolean enabled)
	{
		setEnabled(enabled);
		jItemLabel.setEnabled(enabled);
	}
}
