package com.ixdaria.afc.util;

/**
 * The string helpers of StringUtil for XML text.
 */
public class XmlUtil extends StringUtil {
    /** s with the five XML special characters as entities. */
    public static String escape(String s) {
        return escapeXml(s);
    }
}
