package com.ixdaria.afc.util;

/**
 * The string helpers under the name these callers use; see StringUtil.
 */
public class StringByteUtil extends StringUtil {
}
