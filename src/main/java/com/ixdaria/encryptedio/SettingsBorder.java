package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.ColorUtil;

import javax.swing.border.LineBorder;

/**
 * The line round the settings part of a wizard page.
 */
public class SettingsBorder extends LineBorder
{
	public SettingsBorder()
	{
		super(ColorUtil.fromHex("CECECE"));
	}
}
