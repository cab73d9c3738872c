package com.ixdaria.afc.util;

/**
 * The colors of ColorUtil under the name these callers use.
 */
public class ColorUtils extends ColorUtil {
}
