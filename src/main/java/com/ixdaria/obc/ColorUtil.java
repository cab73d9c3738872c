package com.ixdaria.obc;

import java.awt.Color;

/**
 * The colors of this package's screens, given as RRGGBB hex; it is the ColorUtil of afc.util.
 */
public class ColorUtil extends com.ixdaria.afc.util.ColorUtil
{
	public static Color hexToColor(String hex) { return parseHex(hex); }
	public static Color getColor(String hex) { return parseHex(hex); }
}
