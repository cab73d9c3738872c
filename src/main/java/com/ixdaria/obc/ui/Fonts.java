package com.ixdaria.obc.ui;

import java.awt.Font;

/**
 * The font the windows write their texts in.
 */
public class Fonts
{
	public static final Font DEFAULT = new Font("Dialog", Font.PLAIN, 12);

	public static Font getDefaultFont()
	{
		return DEFAULT;
	}
}
