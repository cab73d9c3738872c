package com.ixdaria.afc.util;

/**
 * Formats sizes under the name these callers use; see SizeFormatter.
 */
public class FileSizeUtil extends SizeFormatter {
}
