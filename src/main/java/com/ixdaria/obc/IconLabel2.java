package com.ixdaria.obc;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * The head of an IconTextButton (its owner): its icon, then its text.
 */
public class IconLabel2 extends JLabel
{
	public IconLabel2(IconTextButton owner, String text, Icon icon)
	{
		super(text, icon, LEADING);
	}
}
