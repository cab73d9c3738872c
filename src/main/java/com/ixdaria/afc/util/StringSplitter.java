package com.ixdaria.afc.util;

/**
 * The string helpers under the name its callers use; they are those of StringUtil.
 */
public class StringSplitter extends StringUtil {
}
