package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.ColorUtil;

import javax.swing.border.LineBorder;

/**
 * The line round a group of fields inside a settings page (the login of a database source).
 */
public class PanelBorder extends LineBorder
{
	public PanelBorder()
	{
		super(ColorUtil.fromHex("CECECE"));
	}
}
