package com.ixdaria.backup;

import java.awt.Color;

/**
 * The colors of com.ixdaria.afc.util.ColorUtil (six hex digits, RRGGBB) under the name these
 * callers use.
 */
public class ColorUtil extends com.ixdaria.afc.util.ColorUtil
{
	public static Color parseHexColor(String hex)
	{
		return parseHex(hex);
	}
}
