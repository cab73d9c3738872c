package com.ixdaria.afc.util;

import java.awt.Color;

/**
 * Colors given as six hex digits, RRGGBB, as in "B1B1B1".
 */
public class ColorUtil {
    public static Color parseHex(String hex) {
        return new Color(Integer.parseInt(hex, 16));
    }

    public static Color fromHex(String hex) { return parseHex(hex); }
    public static Color parseColor(String hex) { return parseHex(hex); }
    public static Color toColor(String hex) { return parseHex(hex); }
}
