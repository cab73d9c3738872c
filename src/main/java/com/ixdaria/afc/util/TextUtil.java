package com.ixdaria.afc.util;

/**
 * The string helpers of StringUtil under the name these callers use.
 */
public class TextUtil extends StringUtil {
}
