package com.ixdaria.afc.util;

/**
 * The date helpers under the name its callers use; they are those of DateFormatter.
 */
public class DateUtil extends DateFormatter {
}
